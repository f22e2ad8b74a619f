/*
 * Serializable holder for a list of AddressLocation results behind a getter and setter; the list
 * stays null until setResults is called.
 */
package com.torvavel.weather.forecast.app.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
