package com.torvavel.weather.forecast.app.util.radar;

import com.torvavel.weather.forecast.app.models.radar.RadarModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the radar temperature legend, coldest first: 31 bands of 2 °C from -20 °C to 42 °C.
 */
public class RadarModelRepository {

    private static final int LOWEST_CELSIUS = -20;
    private static final int BAND_CELSIUS = 2;
    private static final int ROWS = 31;

    public static List<RadarModel> getRadarModels() {
        List<RadarModel> models = new ArrayList<>();
        for (int row = 0; row < ROWS; row++) {
            // Row 0 covers -20 to -18 and row 30 covers 40 to 42; each band's max equals the next
            // band's min.
            int min = LOWEST_CELSIUS + row * BAND_CELSIUS;
            models.add(new RadarModel(min, min + BAND_CELSIUS));
        }
        return models;
    }
}
