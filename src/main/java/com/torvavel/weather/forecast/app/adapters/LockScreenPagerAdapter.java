/*
 * Runs a two-page lock screen pager from a Service context. Page 0 shows a live clock, current
 * conditions, an hourly strip, an unlock bar and settings and camera buttons. Page 1 shows
 * detailed conditions, hourly and daily lists and a shared banner ad. The constructor works out a
 * time offset for forecast timestamps and registers a per-minute time-tick receiver that calls
 * updateTime. updateTime rewrites the clock views, which are captured only once page 0 has been
 * bound. The owner must call unregisterTimeReceiver to release that receiver; the settings dialog
 * from page 0 turns the lock-screen service and the daily alarms on and off.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.torvavel.weather.forecast.app.models.weather.Currently;
import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.service.AlarmService;
import com.torvavel.weather.forecast.app.service.ServiceLockScreen;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.NotificationChecker;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ClockListener;
import com.torvavel.weather.forecast.app.weather.ItemClickHandler;
import com.torvavel.weather.forecast.app.weather.UnlockBar;
import com.torvavel.weather.forecast.app.weather.UnlockCallback;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.torvavel.weather.forecast.app.weather.state.forecast.ForecastStateListener;
import com.torvavel.weather.forecast.app.weather.state.current.CurrentStateListener;
import com.torvavel.weather.forecast.app.weather.state.hourly.HourlyStateListener;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Bound by a ViewPager, with the views returned from instantiateItem used directly as page keys.
 * It is registered with three WeatherConstants settings, but their change callbacks are empty, so
 * units and time format are read from preferences only when a page is bound.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements ForecastStateListener, CurrentStateListener, HourlyStateListener, ClockListener {
    /**
     * Asked both when the settings dialog opens and when its notification toggle changes, so a
     * permission change between the two is still seen.
     */
    private NotificationChecker notificationChecker;

    /**
     * Null until page 0 has been bound; updateTime does nothing while either clock view is null.
     */
    private TextView hourTimeView;
    private TextView ampmView;
    /**
     * Milliseconds added to UTC timestamps when sunrise, sunset and hourly times are formatted; it
     * is replaced in the constructor by either the forecast offset or the device offset.
     */
    private int offsetMillis = 0;
    private WeatherEntity weather;

    /**
     * The system delivers ACTION_TIME_TICK once a minute, so the clock on page 0 moves forward
     * without polling.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LockScreenPagerAdapter.this.updateTime();
        }
    };
    /**
     * Notified when the unlock bar reports an unlock and whenever the bar is touched.
     */
    private UnlockCallback unlockCallback;
    private Context context;
    private ViewPager pager;
    /**
     * Receives clicks from share, rate, banner, settings, camera and Done; every view passes true
     * as the second argument except Done, which passes false.
     */
    private ItemClickHandler clickHandler;
    private String locationName;


    /**
     * Order matters: collaborators are stored first, then listeners and the receiver are
     * registered, and the offset is worked out last. The tick receiver is live from here on even
     * though no page exists yet.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String locationName,
                                  ItemClickHandler clickHandler, PageHost pageHost, UnlockCallback unlockCallback,
                                  NotificationChecker notificationChecker,
                                  ViewPager pager) {
        this.context = context;
        this.weather = weather;
        this.clickHandler = clickHandler;
        this.host = pageHost;
        this.unlockCallback = unlockCallback;
        this.locationName = locationName;

        WeatherConstants.TemperatureSetting.addListener(this);
        WeatherConstants.DistanceSetting.addListener(this);
        WeatherConstants.TimeFormatSetting.addListener(this);

        this.notificationChecker = notificationChecker;
        this.pager = pager;

        // Registered against the service context, so it stays active until unregisterTimeReceiver
        // is called, whether or not any page is shown.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Stays false when there is no forecast or the offset string fails to parse, which selects
        // the device offset below.
        boolean hasOffset = false;
        if (weather != null)
            try {
                // The forecast offset is in hours and may be fractional. For example, "5.5"
                // becomes 5.5 * 3,600,000 = 19,800,000 ms.
                this.offsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                hasOffset = true;
            } catch (NumberFormatException ignored) {
            }

        // Raw zone offset plus DST savings when daylight time is in effect now. For example, a raw
        // offset of 3,600,000 ms during DST with 3,600,000 ms of savings gives 7,200,000 ms.
        int deviceOffsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffsetMillis += TimeZone.getDefault().getDSTSavings();
        }
        // The device offset stands in only when there is no forecast or its offset does not
        // parse; otherwise sunrise, sunset and the hourly rows are shown in the location's time.
        if (!hasOffset)
            offsetMillis = deviceOffsetMillis;
    }

    /**
     * Android throws when a receiver that is not registered is unregistered, for example on a
     * second call. That exception is logged here instead of reaching the caller.
     */
    public void unregisterTimeReceiver() {
        try {
            this.context.unregisterReceiver(this.timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Fixed at two pages, matching the two cases handled in instantiateItem.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Left empty, so pages that are already bound keep their old units until the ViewPager
     * instantiates them again.
     */
    @Override
    public void onDistanceUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * Setting the disallow flag on the pager stops it from intercepting the rest of the current
     * gesture. A horizontal drag on an hour item then scrolls the strip instead of turning the
     * page.
     */
    @Override
    public void onItemTouch(View view, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Inflates the page's layout and adds it at an index equal to its position. It then fills the
     * page through a new WeatherViews holder and returns the view itself as the key. The
     * placeholder View is returned only for positions other than 0 and 1, which getCount never
     * produces.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflating with a null parent drops the layout_ attributes on the layout root, so
                // addView gives the page default layout params.
                layout = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert layout != null;
                container.addView(layout, 0);

                bindBannerViews(layout, new WeatherViews());

                break;
            case 1:
                layout = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert layout != null;
                container.addView(layout, 1);

                bindDetailsViews(layout, new WeatherViews());

                break;

            default:
                break;
        }
        return layout;
    }

    /**
     * Does nothing when weather is null. Otherwise it expects currently, hourly and daily data
     * with at least one daily entry, because entry 0 is read as today. Boolean.parseBoolean
     * returns false for anything but "true" in any letter case, including null, so a missing
     * preference means Celsius, miles and 24-hour time.
     */
    private void bindDetailsViews(View rootView, WeatherViews ui) {
        if (weather != null) {
            // update UI
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean isKilometers = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context));
            boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            ui.bannerAdContainer = (LinearLayout) rootView.findViewById(R.id.ll_ads_banner_lock_screen);
            ui.topAdContainer = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_top);
            ui.bottomAdContainer = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_botton);

            // The banner view is a static on WeatherConstants that adapter instances share. It is
            // created only once, and its listener hides it on a failed load and shows it on
            // success.
            if (WeatherConstants.bannerAdView == null) {
                WeatherConstants.bannerAdView = AdHelper.createBannerAd(context, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        WeatherConstants.bannerAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        WeatherConstants.bannerAdView.setVisibility(View.VISIBLE);
                    }
                });
            }
            // The same shared banner is placed into this page's container every time page 1 is
            // bound.
            AdHelper.attachBannerAd(ui.bannerAdContainer, WeatherConstants.bannerAdView);
            // Clicks on the banner go to clickHandler in the same way as share and rate.
            if (WeatherConstants.bannerAdView != null) {
                WeatherConstants.bannerAdView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LockScreenPagerAdapter.this.clickHandler.handleItemClick(view, true);
                    }
                });
            }

            ui.temperatureDetailsView = (TextView) rootView.findViewById(R.id.tv_temperature_lock_details);
            ui.temperatureTypeView = (TextView) rootView.findViewById(R.id.tv_type_temperature_details);
            ui.maxDetailsView = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock_details);
            ui.minDetailsView = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock_details);
            ui.windDetailsView = (TextView) rootView.findViewById(R.id.tv_wind_details);
            ui.windSpeedDetailsView = (TextView) rootView.findViewById(R.id.tv_wind_speed_details);
            ui.summaryDetailsView = (TextView) rootView.findViewById(R.id.tv_summary_details);
            ui.precipIconView = (ImageView) rootView.findViewById(R.id.iv_precip_type_lock_details);
            ui.dayDetailsList = (RecyclerView) rootView.findViewById(R.id.rv_day_lock_details);
            ui.hourDetailsList = (RecyclerView) rootView.findViewById(R.id.rv_hour_lock_details);

            ui.locationView = (TextView) rootView.findViewById(R.id.tv_name_lock);
            ui.humidityView = (TextView) rootView.findViewById(R.id.tvHumidityLock);
            ui.precipitationView = (TextView) rootView.findViewById(R.id.tvPrecipitationLock);
            ui.windChillView = (TextView) rootView.findViewById(R.id.tvWindChillLock);
            ui.sunriseView = (TextView) rootView.findViewById(R.id.tvSunriseLock);
            ui.dewPointView = (TextView) rootView.findViewById(R.id.tvDewPointLock);
            ui.cloudCoverView = (TextView) rootView.findViewById(R.id.tvCloudCoverLock);
            ui.pressureView = (TextView) rootView.findViewById(R.id.tvPressureLock);
            ui.sunsetView = (TextView) rootView.findViewById(R.id.tvSunsetLock);

            ui.weatherIconView = (ImageView) rootView.findViewById(R.id.iv_weather_details_lock);
            ui.shareView = (ImageView) rootView.findViewById(R.id.iv_share_details_lock);
            ui.rateView = (ImageView) rootView.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();

            ArrayList<DataDay> days = weather.getDaily().getData();
            ArrayList<DataHour> hours = weather.getHourly().getData();
            // Today is the first daily entry, and its sunrise, sunset and min and max temperatures
            // come from it.
            DataDay today = weather.getDaily().getData().get(0);

            // The daily list is given the forecast's timezone string, whereas the hourly list and
            // sunrise and sunset use offsetMillis.
            String timezone = weather.getTimezone();

            // Title
            ui.locationView.setText(locationName);
            // A TextView scrolls marquee text only while it is selected, so this lets a long
            // location name scroll if the layout uses marquee ellipsizing.
            ui.locationView.setSelected(true);

            ui.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenPagerAdapter.this.clickHandler.handleItemClick(view, true);
                }
            });
            ui.rateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenPagerAdapter.this.clickHandler.handleItemClick(view, true);
                }
            });

            // Current
            ui.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100) + " %");
            ui.precipIconView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
            ui.weatherIconView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
            // Cloud cover and humidity arrive as fractions and are shown as rounded percentages,
            // so 0.784 becomes "78 %".
            ui.humidityView.setText(Math.round(currently.getHumidity() * 100) + " %");

            // Pressure arrives in hectopascals. It is either converted to mmHg or rounded as hPa,
            // so 1013.4 is shown as "1013 hPa".
            if (WeatherUtils.isPressureInMmHg(context)) {
                ui.pressureView.setText(WeatherUtils.hectopascalToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else {
                ui.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            }
            ui.dewPointView.setText(Math.round(currently.getDewPoint()) + "");

            ui.summaryDetailsView.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            ui.windDetailsView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // Times arrive in seconds since the epoch. Multiplying by 1000L makes the product a
            // long, so it cannot overflow int. The value is then shifted by offsetMillis and
            // formatted as "HH:mm" or, in 12-hour mode, as "hh:mm a".
            if (!is12H) {
                ui.sunriseView.setText(DateFormatHelper.formatTimeWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                ui.sunsetView.setText(DateFormatHelper.formatTimeWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
            } else {
                ui.sunriseView.setText(DateFormatHelper.formatTimeWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                ui.sunsetView.setText(DateFormatHelper.formatTimeWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
            }

            // The metric branch converts precipitation from inches to millimetres and wind from
            // mph to m/s or km/h. Otherwise the raw values are shown with "in" and "mi/h". The
            // "#.######" pattern keeps up to six decimals and drops trailing zeros, so a converted
            // 0.5080 is shown as "0.508".
            if (isKilometers) {
                DecimalFormat df2 = new DecimalFormat("#.######");
                ui.precipitationView.setText(df2.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
                if (WeatherUtils.isWindSpeedInMetersPerSecond(context)) {
                    ui.windSpeedDetailsView.setText(Math.round((WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed()))) + " " + context.getString(R.string.distance_mpers));
                } else {
                    ui.windSpeedDetailsView.setText(Math.round((WeatherUtils.milesPerHourToKilometersPerHour(currently.getWindSpeed()))) + " " + context.getString(R.string.distance_km));
                }
            } else {
                ui.precipitationView.setText(currently.getPrecipIntensity() + " in");
                ui.windSpeedDetailsView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
            }
            // Temperatures arrive in Fahrenheit; the Fahrenheit branch only rounds them, and the
            // Celsius branch converts them first. The wind chill view shows the apparent
            // temperature.
            if (isFahrenheit) {
                ui.windChillView.setText(Math.round((currently.getApparentTemperature())) + "");
                ui.temperatureTypeView.setText("f");
                ui.temperatureDetailsView.setText(Math.round((currently.getTemperature())) + "");
                ui.minDetailsView.setText(Math.round((today.getTemperatureMin())) + "");
                ui.maxDetailsView.setText(Math.round((today.getTemperatureMax())) + "");
            } else {
                ui.windChillView.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())) + "");
                ui.temperatureTypeView.setText("c");
                // Celsius values from 1 to 9 get a leading zero, so 5 becomes "05", while 0,
                // negatives and values of 10 or more are shown as they are. The conversion is
                // recomputed for each comparison and for the text.
                if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
                    ui.temperatureDetailsView.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
                } else {
                    ui.temperatureDetailsView.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                }

                ui.minDetailsView.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())) + "");
                ui.maxDetailsView.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())) + "");
            }

            // Passing this adapter as the item listener routes hour-item touches to onItemTouch.
            HourAdapter hourAdapter = new HourAdapter(context, hours, offsetMillis, !isFahrenheit, is12H, null, this);
            // Hours scroll horizontally; touches on them reach onItemTouch so the pager does not
            // take the drag.
            ui.hourDetailsList.setLayoutManager(new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false));
            ui.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
            ui.hourDetailsList.setAdapter(hourAdapter);
            // setAdapter already triggers a layout, so this notify only repeats the refresh for
            // data that is already in place.
            hourAdapter.notifyDataSetChanged();

            // Day Adapter
            DayAdapter dayAdapter = new DayAdapter(context, days, timezone, !isFahrenheit, null, null);
            // Days are stacked vertically, and nested scrolling is turned off so the list does not
            // take scroll events for itself inside an enclosing scrolling container.
            ui.dayDetailsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            ui.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
            ui.dayDetailsList.setNestedScrollingEnabled(false);
            // Applied only from API 23 (Marshmallow) on; setMinimumHeight takes pixels.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ui.dayDetailsList.setMinimumHeight(600);
            }
            ui.dayDetailsList.setAdapter(dayAdapter);

            dayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The whole body sits inside a try that drops any exception, so a missing view or incomplete
     * forecast leaves the page partly filled without a log. Clock views, the unlock bar and the
     * buttons are wired even when weather is null; weather values are filled only when it is
     * present.
     */
    private void bindBannerViews(View rootView, final WeatherViews ui) {
        try {
            // update UI
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean isKilometers = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context));
            boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            ui.leftAdContainer = (LinearLayout) rootView.findViewById(R.id.ll_native_lock_left);
            ui.summaryView = (TextView) rootView.findViewById(R.id.tv_summary_lock);
            ui.typeTemperatureView = (TextView) rootView.findViewById(R.id.tv_type_temperate_lock);
            ui.hourTimeView = (TextView) rootView.findViewById(R.id.tv_time_hour_lock);
            ui.ampmView = (TextView) rootView.findViewById(R.id.tv_type_time_lock_home);
            ui.dayTimeView = (TextView) rootView.findViewById(R.id.tv_time_day_lock);
            ui.temperatureView = (TextView) rootView.findViewById(R.id.tv_temperature_lock);
            ui.maxTemperatureView = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock);
            ui.minTemperatureView = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock);
            ui.windSpeedView = (TextView) rootView.findViewById(R.id.tv_wind_speed);
            ui.thumbnailView = (ImageView) rootView.findViewById(R.id.iv_thumbnail_weather);
            ui.hourListView = (RecyclerView) rootView.findViewById(R.id.rv_hour_weather);
            ui.settingsButton = (ImageView) rootView.findViewById(R.id.iv_setting_lock);
            ui.cameraButton = (ImageView) rootView.findViewById(R.id.iv_camera_lock);
            ui.addressView = (TextView) rootView.findViewById(R.id.tv_address_lock);
            ui.unlockBar = (UnlockBar) rootView.findViewById(R.id.iv_unlock);

            // Keeps the clock views of the most recently bound page 0 so the tick receiver can
            // update them.
            this.hourTimeView = ui.hourTimeView;
            this.ampmView = ui.ampmView;



            // unlock
            ui.unlockBar.reset();
            ui.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    if (LockScreenPagerAdapter.this.unlockCallback != null)
                        LockScreenPagerAdapter.this.unlockCallback.onUnlocked();
                }
            });

            // Returning false leaves the touch unconsumed, so UnlockBar's own touch handling still
            // runs after onUserTouch.
            ui.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LockScreenPagerAdapter.this.unlockCallback.onUserTouch();
                    return false;
                }
            });


            // Forwards the click first, then opens the dialog cached on this page's holder.
            ui.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenPagerAdapter.this.clickHandler.handleItemClick(view, true);
                    showSettingsDialog(ui, view);
                }
            });
            ui.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenPagerAdapter.this.clickHandler.handleItemClick(view, true);

                }
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                ui.unlockBar.setContentDescription("Gif");

                // Title
                ui.addressView.setText(locationName);
                // The date comes from the device's current time, not from offsetMillis.
                ui.dayTimeView.setText(DateFormatHelper.formatCurrentTimeLocalized(context));
                ui.summaryView.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
                ui.thumbnailView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));

                // Fills the clock straight away instead of leaving it blank for up to a minute
                // until the first tick.
                updateTime();

                if (isKilometers) {
                    if (WeatherUtils.isWindSpeedInMetersPerSecond(context))
                        ui.windSpeedView.setText(Math.round((WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed()))) + " " + context.getString(R.string.distance_mpers));
                    else
                        ui.windSpeedView.setText(Math.round((WeatherUtils.milesPerHourToKilometersPerHour(currently.getWindSpeed()))) + " " + context.getString(R.string.distance_km));
                } else {
                    ui.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                }
                if (isFahrenheit) {
                    ui.temperatureView.setText(Math.round((currently.getTemperature())) + "");
                    ui.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round((today.getTemperatureMax())) + "");
                    ui.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round((today.getTemperatureMin())) + "");
                    ui.typeTemperatureView.setText("f");

                } else {
                    ui.typeTemperatureView.setText("c");
                    if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
                        ui.temperatureView.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        ui.temperatureView.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                    }

                    ui.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())) + "");
                    ui.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())) + "");
                }

                // Built the same way as the hourly list on page 1, with the same offset, unit and
                // time-format flags.
                ArrayList<DataHour> hours = weather.getHourly().getData();
                HourAdapter hourAdapter = new HourAdapter(context, hours, offsetMillis, !isFahrenheit, is12H, null, this);
                ui.hourListView.setLayoutManager(new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false));
                ui.hourListView.setItemAnimator(new DefaultItemAnimator());
                ui.hourListView.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Stored by the constructor; PageHost declares no methods.
     */
    private PageHost host;

    public interface PageHost {
    }

    /**
     * Builds the dialog on the first click and keeps it on the page's holder for later clicks.
     * Every call reads the toggle states from preferences again and attaches fresh change
     * listeners. On the first call the states are set before any listener exists, so showing the
     * dialog does not start or stop anything.
     */
    private void showSettingsDialog(final WeatherViews ui, View v) {
        if (ui.settingsDialog == null) {
            ui.settingsDialog = new Dialog(context);
            ui.settingsDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rootView = inflater.inflate(R.layout.dialog_rename, null);

            // A window feature must be requested before content is set, so this call has to come
            // before setContentView.
            ui.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A Service has no activity window token, so the dialog uses a system alert window
            // type; Android lets that type show only for apps granted the overlay permission.
            ui.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            ui.settingsDialog.setContentView(rootView);
            ui.settingsDialog.setCancelable(true);

            // Sizing is done only once, when the dialog is first built.
            WeatherUtils.resizeDialogView(context, rootView, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final ToggleButton tgLockScreen = (ToggleButton) ui.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tgNotificationScreen = (ToggleButton) ui.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView tvDone = (TextView) ui.settingsDialog.findViewById(R.id.tvDoneLock);

        // The notification flag is stored as the string "true" or "false", while the lock-screen
        // flag is a real boolean. The saves below keep these same two forms.
        boolean notificationEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        boolean lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);

        tgNotificationScreen.setChecked(notificationEnabled);
        tgLockScreen.setChecked(lockScreenEnabled);

        // if not enough permission, disable notification toggle
        if (notificationChecker.isNotificationAllowed()) {
            tgNotificationScreen.setClickable(true);
        } else {
            tgNotificationScreen.setClickable(false);
        }

        // setup change listener
        tgLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Starting or stopping the service and saving the flag go together, so the stored
                // flag matches the service the user just asked for.
                if (isChecked) {
                    startLockService();
                    PreferenceHelper.saveBooleanSPR(
                            "KEY_LOCK_SCREEN", true,
                            context);
                } else {
                    stopLockService();
                    PreferenceHelper.saveBooleanSPR(
                            "KEY_LOCK_SCREEN", false,
                            context);
                }
            }
        });

        tgNotificationScreen
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {

                        // Permission is checked again at change time. When it is missing, a toast
                        // is shown and neither alarms nor the preference change.
                        if (notificationChecker.isNotificationAllowed()) {
                            if (isChecked) {
                                AlarmService.scheduleDailyAlarms(context);
                                PreferenceHelper
                                        .saveStringSPR(
                                                "KEY_DAILY_NOTIFICATION",
                                                "true", context);
                            } else {
                                AlarmService.cancelDailyAlarms(context);
                                PreferenceHelper
                                        .saveStringSPR(
                                                "KEY_DAILY_NOTIFICATION",
                                                "false", context);
                            }
                        } else {
                            Toast.makeText(context,
                                            R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // Done forwards the click with false, dismisses the dialog and then broadcasts
        // ServiceLockScreen.ACTION_UNLOCK.
        tvDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LockScreenPagerAdapter.this.clickHandler.handleItemClick(v, false);
                ui.settingsDialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        ui.settingsDialog.show();

    }

    /**
     * Uses an explicit intent, so only ServiceLockScreen is started.
     */
    private void startLockService() {
        context.startService(new Intent(context,
                ServiceLockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * The broadcast is implicit, so any receiver registered for ACTION_UNLOCK gets it.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent(ServiceLockScreen.ACTION_UNLOCK));
    }

    /**
     * Removes the page view and unregisters this adapter from all three settings. This happens on
     * every call, so the first destroyed page already ends those registrations.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherConstants.TemperatureSetting.removeListener(this);
        WeatherConstants.DistanceSetting.removeListener(this);
        WeatherConstants.TimeFormatSetting.removeListener(this);
    }

    /**
     * Identity comparison works because instantiateItem returns the page view itself as the key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Called by the tick receiver and once when page 0 is bound. It reads the device's current
     * time, not offsetMillis, and rereads the 12-hour preference each time, so a format change
     * shows at the next tick. Formatting errors are logged and the old text stays.
     */
    @Override
    public void updateTime() {
        if (hourTimeView != null && ampmView != null) {
            try {
                boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!is12H) {
                    hourTimeView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    // In 24-hour mode the AM/PM view is cleared, so an earlier 12-hour marker does
                    // not stay on screen.
                    ampmView.setText("");
                } else {
                    hourTimeView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    ampmView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

    }

    /**
     * Holds view references for one instantiated page. Each bind method fills only the fields of
     * its own page, and the rest stay null.
     */
    private class WeatherViews {
        /**
         * Null until the settings button on this page is first clicked, so each page 0 has its own
         * dialog.
         */
        private Dialog settingsDialog;
        TextView locationView;
        TextView hourTimeView;
        TextView ampmView;
        TextView dayTimeView;
        TextView typeTemperatureView;
        TextView temperatureView;
        TextView temperatureTypeView;
        TextView maxTemperatureView;
        TextView minTemperatureView;
        TextView windSpeedView;
        TextView sunriseView;
        TextView sunsetView;
        ImageView thumbnailView;
        ImageView weatherIconView;
        RecyclerView hourListView;
        RecyclerView hourDetailsList;
        RecyclerView dayDetailsList;
        ImageView settingsButton;
        ImageView cameraButton;
        TextView addressView;
        TextView summaryView;
        TextView temperatureDetailsView;
        TextView maxDetailsView;
        TextView minDetailsView;
        TextView windSpeedDetailsView;
        TextView windChillView;
        TextView windDetailsView;
        TextView summaryDetailsView;
        TextView cloudCoverView;
        TextView humidityView;
        TextView dewPointView;
        TextView pressureView;
        TextView precipitationView;
        UnlockBar unlockBar;
        ImageView shareView;
        ImageView rateView;
        ImageView precipIconView;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        LinearLayout bannerAdContainer;
        LinearLayout leftAdContainer;
    }
}
