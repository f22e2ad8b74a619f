/*
 * Serializable address entry with an id, formatted address text, a Geometry, public country and
 * city strings, and two flags: isAdView, reached through isAdView() and setAdView(), and the
 * public isCurrentAddress.
 */
package com.torvavel.weather.forecast.app.models.location;

import java.io.Serializable;

public class Address implements Serializable{
    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    private String formatted_address;
    private Geometry geometry;

    public Address(){}

    /**
     * Only the text and isAdView are set here, so id stays 0 and geometry null until their setters
     * run; the no-argument constructor also leaves formatted_address null.
     */
    public Address(String formatted_address, boolean isAdView){
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
