/*
 * Describes a radar option with a title, a type string and two icon ints, one for the normal and
 * one for the active state.
 */
package com.torvavel.weather.forecast.app.models.radar;

public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int iconRes, int iconActiveRes){
        this.title = title;
        this.type = type;
        this.icon = iconRes;
        this.iconActive = iconActiveRes;
    }
}
