/*
 * Builds the rows of a list view that shows detailed weather for either hourly or daily forecast
 * entries. The dataType string decides which of the two lists backs the row count, the item lookup
 * and the binding. The unit flags, clock flag, timezone offset and zone id are all fixed at
 * construction and decide how each value is converted and formatted. getView inflates a row once,
 * caches its child views in a ViewHolder kept as the view's tag, then casts the item to DataHour
 * or DataDay and fills the texts, icon and visibilities. Temperatures are converted to Celsius
 * only when fahrenheit is false; precipitation and wind speed are converted only when metricUnits
 * is true.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.google.android.gms.ads.NativeExpressAdView;
import com.tntstudio.weather.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Compared with equals against WeatherConstants.dailyType and hourlyType in every adapter
     * call, so it must be non-null or a NullPointerException is thrown.
     */
    private String dataType;

    /**
     * Both lists are stored by reference, not copied, and getView casts their elements to DataHour
     * and DataDay, so any other element type fails with a ClassCastException when its row is
     * bound.
     */
    private ArrayList<Object> hourlyData;
    private ArrayList<Object> dailyData;

    /**
     * When true, temperatures from the model are shown as they are with an "F" label; when false,
     * each one goes through convertFahrenheitToCelsius before rounding and gets a "C" label.
     */
    private boolean fahrenheit;
    private boolean twelveHourClock;
    private boolean metricUnits;
    /**
     * Passed to DateFormatHelper with millisecond times for the hour and time labels, while
     * timeZoneId is used only for the daily date text.
     */
    private int timeZoneOffset = 0;
    private String timeZoneId = "";

    /**
     * Only assigns fields; no value is checked here, so a null list or dataType surfaces later in
     * getCount or getView.
     */
    public WeatherDetailsAdapter(Context context, ArrayList<Object> hourlyData, ArrayList<Object> dailyData,
                                 String timeZoneId, int timeZoneOffset,
                                 String dataType, boolean fahrenheit, boolean metricUnits, boolean twelveHourClock) {
        this.context = context;
        this.hourlyData = hourlyData;
        this.dailyData = dailyData;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneId = timeZoneId;
        this.dataType = dataType;
        this.fahrenheit = fahrenheit;
        this.metricUnits = metricUnits;
        this.twelveHourClock = twelveHourClock;
    }

    @Override
    public int getCount() {
        // Any dataType other than dailyType counts the hourly list, so an unknown type still
        // yields hourlyData.size() rows.
        return dataType.equals(WeatherConstants.dailyType) ? dailyData.size() : hourlyData.size();
    }

    @Override
    public Object getItem(int position) {
        return dataType.equals(WeatherConstants.dailyType) ? dailyData.get(position) : hourlyData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once the lists change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is rendered as a weather row; the ad row type is never selected.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (getItemViewType(position) == 1){
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                holder.adsContainer.removeAllViews();
                NativeExpressAdView nativeExpressAdView = (NativeExpressAdView) getItem(position);
                AdHelper.attachNativeAd(holder.adsContainer, nativeExpressAdView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.adsContainer.setBackgroundDrawable(null);
        } else {
            // Inflation and the findViewById calls happen only for a fresh row; every later bind
            // reuses the references stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_details_wethear, null);

                holder.timeHour = (TextView) convertView.findViewById(R.id.tvTimeHour);
                holder.dateHourly = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidity = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.precipitation = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeed = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.precipProbability = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
                holder.uvIndex = (TextView) convertView.findViewById(R.id.tvUvIndex);
                holder.windChill = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPoint = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCover = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.pressure = (TextView) convertView.findViewById(R.id.tvPressure);

                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);

                holder.temperature = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperature = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperature = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirection = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.day = (TextView) convertView.findViewById(R.id.tvDay);
                holder.typeTemperature = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
                holder.blurImage = convertView.findViewById(R.id.img_blur);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Visibilities are set on every bind, not at inflate time, so a recycled row always
            // shows the layout of the current mode.
            holder.blurImage.setVisibility(View.GONE);
            holder.dateHourly.setVisibility(View.VISIBLE);
            if (dataType.equals(WeatherConstants.hourlyType)) {
                // Hourly rows show one temperature and hide the day label and the min/max block.
                DataHour dataHour = (DataHour) hourlyData.get(position);
                holder.day.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);
                // Math.round on a double returns a long and rounds half up, so a reading of 71.5
                // is shown as 72.
                if (fahrenheit) {
                    holder.dewPoint.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math
                            .round(dataHour.getDewPoint())));
                    holder.windChill.setText(context.getText(R.string.details_weather_wind_chill) + " " + String
                            .valueOf(Math.round(dataHour.getApparentTemperature())));
                    holder.temperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    holder.typeTemperature.setText("F");
                } else {
                    holder.dewPoint.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math
                            .round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getDewPoint()))));
                    holder.windChill.setText(context.getText(R.string.details_weather_wind_chill) + " " + String
                            .valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getApparentTemperature()))));
                    holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getTemperature()))));
                    holder.typeTemperature.setText("C");
                }
                if (metricUnits) {
                    // The pattern keeps up to six fraction digits and drops trailing zeros, so 2.0
                    // is shown as "2" and 0.254 as "0.254".
                    DecimalFormat numberFormat = new DecimalFormat("#.######");
                    holder.precipitation.setText(context.getString(R.string.details_weather_precipitation) + " " + numberFormat
                            .format(WeatherUtils.inchesToMillimeters
                                    (dataHour.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));

                    // In metric mode the wind unit is a separate user setting read through the
                    // context: metres per second or kilometres per hour.
                    if (WeatherUtils.isWindSpeedInMetersPerSecond(context)) {
                        holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                                (WeatherUtils.milesPerHourToMetersPerSecond(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    } else {
                        holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                                (WeatherUtils.milesPerHourToKilometersPerHour(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    }
                } else {
                    // The imperial precipitation value is appended as the raw double, without
                    // rounding or a DecimalFormat.
                    holder.precipitation.setText(context.getString(R.string.details_weather_precipitation) + " " + dataHour
                            .getPrecipIntensity() + " in");
                    holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                            (dataHour.getWindSpeed()) + " mi/h");
                }
                if (!twelveHourClock) {
                    // Multiplying by 1000L treats the timestamp as seconds and does the product in
                    // long arithmetic, so 1,500,000,000 seconds becomes 1,500,000,000,000 ms
                    // without int overflow.
                    holder.timeHour.setText(DateFormatHelper.formatTimeWithPattern(dataHour.getTime() * 1000L,
                            timeZoneOffset, "HH:mm"));
                } else {
                    // Dots are stripped from the formatted text, so a marker rendered as "p.m." is
                    // shown as "pm".
                    holder.timeHour.setText(
                            DateFormatHelper.formatTimeWithPattern(dataHour.getTime() * 1000L, timeZoneOffset, "hh:mm a")
                                    .replaceAll("\\.", ""));
                }

                holder.dateHourly.setText(DateFormatHelper.formatTimeLocalized(dataHour.getTime() * 1000L, timeZoneOffset, context));
                // Cloud cover, humidity and precipitation probability are fractions scaled to
                // percent and rounded: 0.456 becomes 46%.
                holder.cloudCover.setText(context.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataHour
                        .getCloudCover() * 100.0) + "%");
                holder.humidity.setText(context.getString(R.string.details_weather_humidity) + " " + Math.round
                        (dataHour.getHumidity() * 100.0) + "%");
                holder.precipProbability.setText(context.getText(R.string.precip_probability_str) + " " + Math.round
                        (dataHour.getPrecipProbability() * 100.0) +
                        "%");
                // The UV index is appended as it is returned by the model, without rounding.
                holder.uvIndex.setText(context.getString(R.string.uv_index_str) + " " + dataHour.getUvIndex());
                // Only the hPa branch rounds the pressure; the mmHg branch shows whatever
                // hectopascalToMmHg returns.
                if (WeatherUtils.isPressureInMmHg(context)) {
                    holder.pressure.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hectopascalToMmHg
                            (dataHour.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
                    holder.pressure.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round
                            (dataHour.getPressure()) + " " + context.getString(R.string.hpa_str));
                }

                holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(dataHour.getIcon()));
                holder.windDirection.setText(context.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils
                        .getWindDirection
                                (dataHour.getWindBearing(), context));
            }
            // A separate check rather than an else: rows are bound only when dataType equals
            // hourlyType or dailyType.
            if (dataType.equals(WeatherConstants.dailyType)) {
                DataDay dataDay = (DataDay) dailyData.get(position);

                // Daily rows show the min/max block and hide the single temperature layout.
                holder.day.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
                if (fahrenheit) {
                    // The wind-chill label takes the daily maximum apparent temperature, converted
                    // like the other temperatures when fahrenheit is false.
                    holder.windChill.setText(context.getText(R.string.details_weather_wind_chill) + " " + String
                            .valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                    holder.dewPoint.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math
                            .round(dataDay.getDewPoint())));
                    holder.maxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    holder.minTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                } else {
                    holder.windChill.setText(context.getText(R.string.details_weather_wind_chill) + " " + String
                            .valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay
                                    .getApparentTemperatureMax()))));
                    holder.dewPoint.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math
                            .round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getDewPoint()))));
                    holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax()))));
                    holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin()))));
                }

                if (metricUnits) {
                    DecimalFormat numberFormat = new DecimalFormat("#.######");
                    holder.precipitation.setText(context.getString(R.string.details_weather_precipitation) + " " + numberFormat
                            .format(WeatherUtils
                                    .inchesToMillimeters(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
                    if (WeatherUtils.isWindSpeedInMetersPerSecond(context)) {
                        holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                                (WeatherUtils.milesPerHourToMetersPerSecond(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    } else {
                        holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                                (WeatherUtils.milesPerHourToKilometersPerHour(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    }
                } else {
                    holder.precipitation.setText(context.getString(R.string.details_weather_precipitation) + " " + dataDay
                            .getPrecipIntensity() + " in");
                    holder.windSpeed.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round
                            (dataDay.getWindSpeed()) + " mi/h");
                }
                holder.cloudCover.setText(context.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataDay.getCloudCover() *
                        100.0) + "%");

                // formatDate receives the raw time value with the zone id, while the time label
                // below receives the value times 1000 with the numeric offset.
                String date = WeatherUtils.formatDate(dataDay.getTime(), timeZoneId, context);
                // The day label is made visible above but cleared here, so the date appears in
                // dateHourly instead.
                holder.day.setText("");
                holder.dateHourly.setText(date);
                holder.timeHour.setText(DateFormatHelper.formatTimeLocalized(dataDay.getTime() * 1000L, timeZoneOffset, context));
                holder.humidity.setText(context.getString(R.string.details_weather_humidity) + " " + Math.round
                        (dataDay.getHumidity() * 100.0) + "%");
                holder.precipProbability.setText(context.getText(R.string.precip_probability_str) + " " + Math.round
                        (dataDay.getPrecipProbability() * 100.0) +
                        "%");
                holder.uvIndex.setText(context.getString(R.string.uv_index_str) + " " + dataDay.getUvIndex());
                if (WeatherUtils.isPressureInMmHg(context)) {
                    holder.pressure.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hectopascalToMmHg
                            (dataDay.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
                    holder.pressure.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round
                            (dataDay.getPressure()) + " " + context.getString(R.string.hpa_str));
                }
                // The single temperature field is hidden in daily mode; only the min and max
                // fields carry temperatures.
                holder.temperature.setVisibility(View.GONE);
                holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(dataDay.getIcon()));
                holder.windDirection.setText(context.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils
                        .getWindDirection
                                (dataDay.getWindBearing(), context));
            }
        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row and is stored as that row's tag; adsContainer is
     * set only for ad rows, and every other field only for weather rows.
     */
    public class ViewHolder {
        TextView timeHour;
        TextView day;
        TextView dateHourly;
        TextView precipitation;
        TextView humidity;
        TextView windSpeed;
        TextView precipProbability;
        TextView uvIndex;
        TextView pressure;
        TextView cloudCover;
        TextView windChill;
        TextView dewPoint;
        ImageView weatherIcon;
        TextView temperature;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        TextView maxTemperature;
        TextView minTemperature;
        TextView windDirection;
        TextView typeTemperature;
        View blurImage;
        ViewGroup adsContainer;
    }
}
