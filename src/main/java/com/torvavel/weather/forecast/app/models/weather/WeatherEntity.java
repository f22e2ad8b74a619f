package com.torvavel.weather.forecast.app.models.weather;

import java.io.Serializable;

/**
 * One forecast.io (Dark Sky) forecast reply. {@code offset} is the location's UTC offset in hours,
 * kept as text because callers parse it themselves. {@code updatedTime} is not part of the reply:
 * it is the time (millis) the entity was fetched, kept with the cached copy.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * A parsed reply leaves this at 0 until the caller stamps the fetch time.
     */
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Keeps the place's display name with the entity, so the serialized cached copy carries it.
     */
    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
