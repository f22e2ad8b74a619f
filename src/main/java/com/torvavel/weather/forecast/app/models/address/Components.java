/*
 * Holds long and short name strings and a list of type strings, all starting empty.
 */
package com.torvavel.weather.forecast.app.models.address;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();

}
