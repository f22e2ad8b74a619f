/*
 * Shows one saved place's forecast on a swipe-to-refresh page, or an ad page instead when the
 * address is flagged as an ad view. loadAddress either draws cached data or calls loadWeather.
 * loadWeather serves database data younger than 15 minutes and otherwise starts a network request.
 * onResult parses the reply, saves it under requestedKey and draws it only if that key still
 * matches the shown address. updateUI fills every view and keeps currently, today, hourlyData,
 * dailyData, timeZone and timeOffset, so the unit and time-format callbacks can redraw without a
 * new request. bindViews must run before any of these, because each of them writes to the views it
 * looks up.
 */
package com.torvavel.weather.forecast.app.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.adapters.DayAdapter;
import com.torvavel.weather.forecast.app.adapters.HourAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.Preference;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.Currently;
import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherDataLoader;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.util.AppStoreHelper;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ActivityListener;
import com.torvavel.weather.forecast.app.weather.ClockListener;
import com.torvavel.weather.forecast.app.weather.ItemClickHandler;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    ActivityListener, ItemClickHandler, ClockListener {
  private LinearLayout bottomAdLayout, homeAdLayout, adsTwoLayout, nativeAdBottom;
  private LinearLayout nativeAdView;
  private LinearLayout weatherLayout, locationLayout;
  private RelativeLayout adsLayout;
  private TextView summaryText, humidityText, precipText, windSpeedText, pressureText, amPmText, uvText, feelsLikeText, dewPointText,
      hourText;
  private TextView dateText, temperatureText, maxTempText, minTempText, speedUnitText, windText, sunriseText, sunsetText, tempUnitText,
      cloudText;
  private TextView precipProbText;
  private View rootView;
  private ImageView weatherIcon, precipTypeIcon;
  private RecyclerView dayRecycler, hourRecycler;
  /**
   * These start as empty objects rather than null, so a callback that fires before the first
   * updateUI reads default values; onClick also relies on hourlyData being an empty list until
   * data arrives.
   */
  private Address address = new Address();
  private Currently currently = new Currently();
  private DataDay today = new DataDay();
  private ArrayList<DataHour> hourlyData = new ArrayList<>();
  private ArrayList<DataDay> dailyData = new ArrayList<>();

  /**
   * Zone name from the last drawn entity. It stays null until updateUI runs, and
   * onTimeFormatChanged uses that null as its sign that nothing has been drawn yet.
   */
  private String timeZone;

  private HourAdapter hourlyAdapter;
  private DayAdapter dailyAdapter;
  private ScrollView weatherScroll, adsScroll;
  private SwipeRefreshLayout refreshLayout;
  private ImageView radarButton;
  private TextView radarOverlay;

  private WebView radarWebView;
  private ImageView fakeRadarMap;
  private ProgressBar radarProgress;
  private boolean pageLoaded;
  private ImageView shareButton;
  private ImageView rateButton;
  private WeatherDataLoader weatherRequest;
  /**
   * Milliseconds added to every formatted time. updateUI derives it from the entity's offset in
   * hours, so an offset of "5.5" gives 5.5 * 60 * 60 * 1000 = 19,800,000.
   */
  private int timeOffset = 0;
  private boolean stopped = false;

  /**
   * Last entity handed to updateUI. loadWeather redraws from the database only while this is null,
   * and onTimeFormatChanged and onDayItemClick read the day list from it.
   */
  private WeatherEntity weatherEntity;
  /**
   * Checked by onStop and stopRadarTask before they tear down the radar web view.
   */
  private boolean radarLoading = false;

  /**
   * Packs the flag under "Load" and the address under "Address"; onCreateView reads the address
   * back from these arguments.
   */
  public static WeatherFragment newInstance(Address address, boolean isLoadRequest) {
    WeatherFragment fragment = new WeatherFragment();
    Bundle args = new Bundle();
    args.putBoolean("Load", isLoadRequest);
    args.putSerializable("Address", address);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Binds views before anything else and restores the address from the arguments. The
   * WeatherDataLoader gets this fragment as its callback, which is how onResult and onError
   * receive replies.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_home, container, false);
    bindViews();
    // The add-location view hides only when more than three places are saved: with four it is
    // gone, with three it stays visible.
    if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
      activity.getAddLocationView().setVisibility(View.GONE);
    } else {
      activity.getAddLocationView().setVisibility(View.VISIBLE);
    }
    address = (Address) getArguments().getSerializable("Address");
    weatherRequest = new WeatherDataLoader(this);
    return rootView;
  }

  /**
   * Set by loadAddress. When it is true, updateUI stores the entity and a home offset in
   * preferences, and it swaps the entity's offset for the device's own offset.
   */
  private boolean loadRequested;
  /** The "lat,lng" key of the last forecast request; its answer belongs to that place. */
  private String requestedKey = "";

  /**
   * Entry point for showing a place. It updates the toolbar and the add-location view, then
   * switches between the ad page and the weather page. On the weather page it draws cached data
   * and refreshes it from the network when that data is stale.
   */
  public void loadAddress(Address newAddress, boolean isLoadRequest) {
    this.address = newAddress;
    loadRequested = isLoadRequest;

    boolean isAdView = this.address.isAdView();
    assert activity != null;
    if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
      activity.getAddLocationView().setVisibility(View.GONE);
    } else {
      activity.getAddLocationView().setVisibility(View.VISIBLE);
    }
    // A current-location entry with no name gets the localized label, so the toolbar title is
    // never blank for it.
    if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty())
        && this.address.isCurrentAddress) {
      this.address.setFormatted_address(getString(R.string.txt_current_location));
    }
    activity.setToolbarTitle(this.address.getFormatted_address());
    // Ad pages show only the ad layout, and no weather is loaded for them.
    if (isAdView) {
      weatherLayout.setVisibility(View.GONE);
      adsLayout.setVisibility(View.VISIBLE);
      setLayoutVisible(adsTwoLayout, WeatherConstants.showAdsTwo);
      setLayoutVisible(homeAdLayout, WeatherConstants.showNativeHomeAd);
      adsScroll.fullScroll(ScrollView.FOCUS_UP);
    } else {
      weatherLayout.setVisibility(View.VISIBLE);
      adsLayout.setVisibility(View.GONE);
      weatherScroll.fullScroll(ScrollView.FOCUS_UP);
      // The address field and the newAddress parameter are the same object at this point.
      if (address != null && address.getGeometry() != null) {
        String lat = String.valueOf(address.getGeometry().getLocation().getLat());
        String lon = String.valueOf(address.getGeometry().getLocation().getLng());
        WeatherEntity cachedEntity = ApplicationModules.getInstance().getWeatherData(getContext(), lat, lon);
        // The background follows the cached icon straight away. loadWeather is started before the
        // cached entity is drawn, so the page shows old data while the request runs, and onResult
        // redraws when the reply comes in.
        if (cachedEntity != null) {
          activity.changeBackground(WeatherUtils.getBackgroundResource(cachedEntity.getCurrently().getIcon()));
          // Cached data older than 30 minutes is refreshed in the background
          if (System.currentTimeMillis() - cachedEntity.getUpdatedTime() > 1800000L) {
            loadWeather();
          }
          updateUI(cachedEntity);
        } else {
          loadWeather();
        }
      }
    }
  }

  /**
   * On an ad page, ads are loaded into two slots and the page scrolls to the top; on a weather
   * page, only the bottom slot gets an ad.
   */
  public void updateAdLayout() {
    if (address.isAdView()) {
      weatherLayout.setVisibility(View.GONE);
      adsLayout.setVisibility(View.VISIBLE);
      AdHelper.loadAd(homeAdLayout, WeatherConstants.nativeHomeAdUnit);
      AdHelper.loadAd(adsTwoLayout, WeatherConstants.secondaryAdUnit);
      adsScroll.fullScroll(ScrollView.FOCUS_UP);
    } else {
      AdHelper.loadAd(bottomAdLayout, WeatherConstants.secondaryAdUnit);
    }
  }

  private void setLayoutVisible(LinearLayout linearLayout, boolean isVisible) {
    if (isVisible) {
      linearLayout.setVisibility(View.VISIBLE);
    } else {
      linearLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing unless the address has geometry and a location. Data updated 10 minutes ago
   * (600,000 ms) is under the 900,000 ms limit and comes from the database. Data updated 20
   * minutes ago goes to the network, or to an offline message if there is no connection. Since
   * loadAddress only refreshes data older than 30 minutes, 20-minute-old data is shown on entry
   * and fetched again only on a pull to refresh.
   */
  private void loadWeather() {
    if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
      double longitude = address.getGeometry().getLocation().getLng();
      double latitude = address.getGeometry().getLocation().getLat();
      DebugLog.loge(
          "\n" + "latitude, longitude: " + latitude + "," + longitude);
      try {
        WeatherEntity cachedEntity =
            ApplicationModules.getInstance().getWeatherData(getContext(), latitude, longitude);
        // Data younger than 15 minutes is taken from the database instead of the network
        if (cachedEntity != null && System.currentTimeMillis() - cachedEntity.getUpdatedTime() < 900000L) {
          DebugLog.loge("\nUse data in DB - " + "Data updated: " +
              UtilsLib.getDateTime(cachedEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
          // A refresh on a page that is already drawn does not redraw the same database data; it
          // only stops the spinner.
          if (this.weatherEntity == null) {
            updateUI(cachedEntity);
          }
          refreshLayout.setRefreshing(false);
          activity.setLoadCompleted(true);
        } else {
          if (WeatherUtils.isNetworkAvailable(getContext())) {
            WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
            // requestedKey is recorded before the request starts, so onResult can tell which place
            // the reply belongs to.
            requestedKey = WeatherUtils.buildLocationKey(latitude, longitude);
            weatherRequest.getWeatherData(latitude, longitude, 0L);
          } else {
            // Offline: the default background is shown, the spinner stops and a toast explains
            // why; nothing is redrawn.
            activity.changeBackground(R.drawable.bg1);
            refreshLayout.setRefreshing(false);
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
          }
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Shows the spinner and hands off to loadWeather, which clears the spinner on each of its
   * finished paths. The load-complete flag is set at once, without waiting for a network reply.
   */
  @Override public void onRefresh() {
    refreshLayout.setRefreshing(true);
    loadWeather();
    activity.setLoadCompleted(true);
  }

  /**
   * Looks up every view from rootView, so it needs the inflated layout and must run before
   * loadAddress or updateUI touch a view. The more-hour, more-day, radar button and radar overlay
   * clicks go to onClick; the location row, share and rate clicks go to the activity or to
   * AppStoreHelper. Native ad slots, the bottom ad and the radar progress start hidden.
   */
  public void bindViews() {
    locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
    locationLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.onLocationClick();
      }
    });
    homeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
    adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
    nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
    bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);

    nativeAdBottom = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
    weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
    adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
    weatherLayout.setVisibility(View.VISIBLE);
    radarWebView = (WebView) rootView.findViewById(R.id.web_radar_address);
    fakeRadarMap = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
    radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
    radarButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
    radarOverlay = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeResources(R.color.red_strip);

    weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
    adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
    assert activity != null;
    amPmText = (TextView) rootView.findViewById(R.id.tv_type_time);
    dateText = (TextView) rootView.findViewById(R.id.tvDate);
    hourText = (TextView) rootView.findViewById(R.id.tvHour);
    summaryText = (TextView) rootView.findViewById(R.id.tvSummary);

    temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
    tempUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
    maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
    minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
    weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);

    windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
    windText = (TextView) rootView.findViewById(R.id.tvWind);
    speedUnitText = (TextView) rootView.findViewById(R.id.tvSpeed);
    precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
    rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
    shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);

    humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
    precipText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
    uvText = (TextView) rootView.findViewById(R.id.tvUvIndex);

    precipProbText = (TextView) rootView.findViewById(R.id.tvPreciProbability);
    feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
    sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
    dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);

    // The label text is built in code, with a colon appended to the localized word.
    TextView dewPointLabel = (TextView) rootView.findViewById(R.id.lbDewPoint);
    dewPointLabel.setText(getContext().getString(R.string.DewPoint) + ":");

    cloudText = (TextView) rootView.findViewById(R.id.tvCloudCover);
    pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
    sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);

    dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
    hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);

    TextView tvMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
    TextView tvMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);
    nativeAdView.setVisibility(View.GONE);
    nativeAdBottom.setVisibility(View.GONE);
    bottomAdLayout.setVisibility(View.GONE);
    radarProgress.setVisibility(View.GONE);
    radarWebView.setBackgroundColor(Color.TRANSPARENT);
    tvMoreHour.setOnClickListener(this);
    tvMoreDay.setOnClickListener(this);
    hourRecycler.setOnClickListener(this);
    dayRecycler.setOnClickListener(this);
    radarButton.setOnClickListener(this);
    radarOverlay.setOnClickListener(this);
    weatherScroll.fullScroll(ScrollView.FOCUS_UP);
    adsScroll.fullScroll(ScrollView.FOCUS_UP);
    // On every touch the refresh layout is allowed to intercept again; updateUI later replaces
    // this listener with one that passes true.
    weatherScroll.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        refreshLayout.requestDisallowInterceptTouchEvent(false);
        return false;
      }
    });
    // Pull to refresh is enabled only while the scroll view sits at the top (scrollY 0), so a
    // downward swipe in the middle of the page scrolls the content instead of refreshing.
    weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override public void onScrollChanged() {
        if (weatherScroll.getScrollY() == 0) {
          refreshLayout.setEnabled(true);
        } else {
          refreshLayout.setEnabled(false);
        }
      }
    });
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AppStoreHelper.shareApp(getActivity());
      }
    });
    rateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AppStoreHelper.openAppStore(getContext());
      }
    });
  }

  /**
   * Network callback. The parsed entity is stamped with the current time and saved under the
   * requested coordinates (requestedKey); only while the page still shows that address is it
   * stamped with the address name and shown. Then it is broadcast as updated.
   */
  @Override public void onResult(RequestType requestType, String response, String params) {
    Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
    WeatherUtils.dismissProgressDialog();
    refreshLayout.setRefreshing(false);
    // Only weather replies are parsed here; every reply still reaches super.onResult at the end.
    if (requestType.equals(RequestType.WEATHER_REQUEST)) {
      // Clears the loader's busy flag so that a later loadWeather can start a new request.
      weatherRequest.setRequesting(false);
      WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
      if (weatherEntity != null) {
        weatherEntity.setUpdatedTime(System.currentTimeMillis());
        if (address != null) {
          String lat = String.valueOf(address.getGeometry().getLocation().getLat());
          String lon = String.valueOf(address.getGeometry().getLocation().getLng());
          // If the user has moved to another place whose page was drawn from cache, its
          // coordinates no longer match requestedKey. The reply is then saved but not drawn, so
          // that page keeps its own data.
          if (requestedKey.equals(WeatherUtils.buildLocationKey(lat, lon))) {
            weatherEntity.setAddressFormatted(address.getFormatted_address());
            updateUI(weatherEntity);
          }
        }
        // The reply is saved even when it is not drawn, so returning to that place finds fresh
        // data in the database.
        ApplicationModules.getInstance().saveWeatherData(getContext(), requestedKey, weatherEntity);

        WeatherUtils.notifyWeatherUpdated(getContext());
      }
      refreshLayout.setRefreshing(false);
      activity.setLoadCompleted(true);

      if (!pageLoaded) {
        if (!radarLoading) {
        }
      }
    }

    super.onResult(requestType, response, params);
  }

  /**
   * Draws a full entity. It stores the entity, derives timeOffset, fills the header, sunrise and
   * sunset, temperatures, wind, pressure and precipitation, then rebuilds both list adapters and
   * the background. The daily list must hold at least one day, because today and the sun times are
   * read from index 0.
   */
  private void updateUI(WeatherEntity weatherEntity) {
    if (loadRequested) {
      PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
    }
    if (weatherEntity == null) return;
    DebugLog.loge("updateUI");
    this.weatherEntity = weatherEntity;

    try {
      // The offset string, in hours, becomes milliseconds: "-7" gives -25,200,000. A string that
      // cannot be parsed leaves the previous timeOffset in place.
      timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
    } catch (NumberFormatException e) {
    }

    weatherScroll.fullScroll(ScrollView.FOCUS_UP);
    adsScroll.fullScroll(ScrollView.FOCUS_UP);
    currently = weatherEntity.getCurrently();
    // Set TimeZone Daily weather
    this.timeZone = weatherEntity.getTimezone();
    // For a load-requested page, the device's offset replaces the entity's offset. A raw offset of
    // 3,600,000 in daylight time with 3,600,000 of DST savings gives 7,200,000, and that value is
    // what gets saved.
    if (loadRequested) {
      int currentOffset = TimeZone.getDefault().getRawOffset();
      if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
        currentOffset += TimeZone.getDefault().getDSTSavings();
      }
      if (timeOffset != currentOffset) {
        timeOffset = currentOffset;
      }
      PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
    }
    // API times are in seconds, so they are multiplied by 1000 before formatting. The date line is
    // the short weekday followed by the localized time.
    dateText.setText(DateFormatHelper.formatTimeWithPatternLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext()) + " "
        + DateFormatHelper.formatTimeLocalized(currently.getTime() * 1000L, timeOffset, getContext()));
    hourText.setText(DateFormatHelper.formatTimeWithPattern(currently.getTime() * 1000L, timeOffset, "HH:mm"));

    summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), getContext()));
    hourlyData = weatherEntity.getHourly().getData();
    dailyData = weatherEntity.getDaily().getData();

    // Today's minimum and maximum and the sunrise and sunset times all come from this first day.
    today = dailyData.get(0);

    // The 24-hour form uses "HH:mm". The 12-hour form uses "hh:mm a" and strips periods, so a
    // marker written as "p.m." shows as "pm".
    if (!isTimeFormat12h()) {
      sunriseText.setText(
          DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
      sunsetText.setText(
          DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
    } else {
      sunriseText.setText(DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
          timeOffset, "hh:mm a").replaceAll("\\.", ""));

      sunsetText.setText(DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
          timeOffset, "hh:mm a").replaceAll("\\.", ""));
    }
    updateTime();
    // Set Temperature
    if (isFahrenheitTemperature()) {
      temperatureText.setText(Math.round(currently.getTemperature()) + "");
      minTempText.setText(Math.round(today.getTemperatureMin()) + "");
      maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
      tempUnitText.setText("F");
    } else {
      if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10
          & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
        temperatureText.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
      } else {
        temperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
      }
      minTempText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())) + "");
      maxTempText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())) + "");
      tempUnitText.setText("C");
    }
    // Set WindSpeed
    if (isKilometerDistance()) {
      if (WeatherUtils.isWindSpeedInMetersPerSecond(getContext())) {
        windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed()))));
        speedUnitText.setText(R.string.distance_mpers);
      } else {
        windSpeedText.setText(Math.round(WeatherUtils.milesPerHourToKilometersPerHour(currently.getWindSpeed())) + "");
        speedUnitText.setText(R.string.distance_km);
      }
    } else {
      windSpeedText.setText(Math.round(currently.getWindSpeed()) + "");
      speedUnitText.setText(R.string.MPH);
    }

    // Cloud cover and humidity are fractions, so 0.63 becomes "63%".
    cloudText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
    weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
    humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
    // Pressure follows its own mmHg preference, independent of the distance unit; otherwise
    // hectopascals are shown rounded.
    if (WeatherUtils.isPressureInMmHg(getContext())) {
      pressureText.setText(WeatherUtils.hectopascalToMmHg(currently.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
    } else {
      pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.hpa_str));
    }
    if (isFahrenheitTemperature()) {
      feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
      dewPointText.setText(Math.round(currently.getDewPoint()) + "");
    } else {
      feelsLikeText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())) + "");
      dewPointText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint())) + "");
    }
    // Precipitation intensity arrives in inches. In metric mode it shows in millimetres with up to
    // six decimals, trailing zeros dropped; otherwise the raw value shows with " in".
    if (isKilometerDistance()) {
      DecimalFormat precision = new DecimalFormat("#.######");
      precipText.setText(
          precision.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " "
              + getContext().getString(R.string.mm_str));
    } else {
      precipText.setText(currently.getPrecipIntensity() + " in");
    }

    precipProbText.setText(Math.round(currently.getPrecipProbability() * 100.0) + "%");
    uvText.setText(currently.getUvIndex() + "");

    // Both adapters are rebuilt on every draw with the current data, units and time format. The
    // hour adapter gets timeOffset, the day adapter gets the zone name, and both use this fragment
    // for clicks and touches.
    hourlyAdapter =
        new HourAdapter(getContext(), hourlyData, timeOffset, !isFahrenheitTemperature(), isTimeFormat12h(), WeatherFragment.this,
            this);
    hourRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    hourRecycler.setItemAnimator(new DefaultItemAnimator());
    hourRecycler.setAdapter(hourlyAdapter);
    hourlyAdapter.notifyDataSetChanged();

    dailyAdapter = new DayAdapter(getContext(), dailyData, timeZone, !isFahrenheitTemperature(), this, this);
    dayRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    dayRecycler.setItemAnimator(new DefaultItemAnimator());
    dayRecycler.setNestedScrollingEnabled(false);
    // On API 23 and above, the day list gets a minimum height of 600 pixels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      dayRecycler.setMinimumHeight(600);
    }
    dayRecycler.setAdapter(dailyAdapter);
    dailyAdapter.notifyDataSetChanged();

    windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
    precipTypeIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
    activity.changeBackground(WeatherUtils.getBackgroundResource(currently.getIcon()));
    // The second listener below replaces this one, so after the first draw each touch on the
    // scroll view calls requestDisallowInterceptTouchEvent(true) on the refresh layout.
    weatherScroll.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        refreshLayout.requestDisallowInterceptTouchEvent(false);
        return false;
      }
    });
    weatherScroll.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        refreshLayout.requestDisallowInterceptTouchEvent(true);
        return false;
      }
    });
    weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override public void onScrollChanged() {
        if (weatherScroll.getScrollY() == 0) {
          refreshLayout.setEnabled(true);
        } else {
          refreshLayout.setEnabled(false);
        }
      }
    });
  }

  /**
   * Redraws only the temperature fields from the stored currently and today, using the same
   * padding rule as updateUI. It rebuilds both adapters with the new unit flag and makes no
   * request.
   */
  @Override public void onTemperatureUnitChanged() {
    super.onTemperatureUnitChanged();
    if (isFahrenheitTemperature()) {
      feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
      dewPointText.setText(Math.round(currently.getDewPoint()) + "");
      temperatureText.setText(Math.round(currently.getTemperature()) + "");
      minTempText.setText(Math.round(today.getTemperatureMin()) + "");
      maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
      tempUnitText.setText("F");
    } else {
      feelsLikeText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())) + "");
      dewPointText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint())) + "");
      minTempText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())) + "");
      maxTempText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())) + "");
      tempUnitText.setText("C");
      if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10
          & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
        temperatureText.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
      } else {
        temperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
      }
    }
    hourlyAdapter =
        new HourAdapter(getContext(), hourlyData, timeOffset, !isFahrenheitTemperature(), isTimeFormat12h(), WeatherFragment.this,
            this);
    dailyAdapter = new DayAdapter(getContext(), dailyData, timeZone, !isFahrenheitTemperature(), this, this);
    hourRecycler.setAdapter(hourlyAdapter);
    dayRecycler.setAdapter(dailyAdapter);
    dailyAdapter.notifyDataSetChanged();
    hourlyAdapter.notifyDataSetChanged();
  }

  /**
   * Redraws only precipitation and wind from the stored currently. Pressure is left alone because
   * it follows its own preference.
   */
  @Override public void onDistanceUnitChanged() {
    super.onDistanceUnitChanged();
    if (isKilometerDistance()) {
      DecimalFormat precision = new DecimalFormat("#.######");
      precipText.setText(
          precision.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " "
              + getContext().getString(R.string.mm_str));
      if (WeatherUtils.isWindSpeedInMetersPerSecond(getContext())) {
        windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.milesPerHourToMetersPerSecond(currently.getWindSpeed()))));
        speedUnitText.setText(R.string.distance_mpers);
      } else {
        windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.milesPerHourToKilometersPerHour(currently.getWindSpeed()))));
        speedUnitText.setText(R.string.distance_km);
      }
    } else {
      precipText.setText(currently.getPrecipIntensity() + " in");
      windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())));
      speedUnitText.setText(R.string.MPH);
    }
  }

  /**
   * Skips everything until a first draw has set timeZone. After that it re-formats sunrise, sunset
   * and the clock and rebuilds only the hour adapter, because only hourly rows show clock times
   * here.
   */
  @Override public void onTimeFormatChanged() {
    super.onTimeFormatChanged();
    if (timeZone != null) {
      if (!isTimeFormat12h()) {
        sunriseText.setText(
            DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
        sunsetText.setText(
            DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
      } else {
        sunriseText.setText(DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
            timeOffset, "hh:mm a"));
        sunsetText.setText(DateFormatHelper.formatTimeWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
            timeOffset, "hh:mm a"));
      }
      updateTime();
      hourlyAdapter =
          new HourAdapter(getContext(), hourlyData, timeOffset, !isFahrenheitTemperature(), isTimeFormat12h(), WeatherFragment.this,
              this);
      hourRecycler.setAdapter(hourlyAdapter);
      hourlyAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Always dismisses the dialog and stops the spinner. For weather requests it also clears the
   * loader's busy flag and marks the load complete. Every error code except -101 switches to the
   * default background, and a toast appears only when the message is non-empty.
   */
  @Override public void onError(RequestType requestType, int errorCode, String message) {
    WeatherUtils.dismissProgressDialog();
    refreshLayout.setRefreshing(false);
    Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
    if (requestType.equals(RequestType.WEATHER_REQUEST)) {
      weatherRequest.setRequesting(false);
      activity.setLoadCompleted(true);
      if (errorCode != -101) {
        activity.changeBackground(R.drawable.bg1);
      }
      refreshLayout.setRefreshing(false);
      if (!message.isEmpty()) {
        showToast(message);
      }
    }
    super.onError(requestType, errorCode, message);
  }

  /**
   * A Volley failure switches to the default background and stops the spinner, after the base
   * class has handled the error.
   */
  @Override public void onErrorResponse(VolleyError volleyError) {
    super.onErrorResponse(volleyError);
    activity.changeBackground(R.drawable.bg1);
    refreshLayout.setRefreshing(false);
  }

  /**
   * Both "more" links open list fragments carrying the data, zone, offset and place name, and both
   * wait until hourlyData is non-empty, which happens once updateUI has run. The drawer is locked
   * closed while a list is shown. The radar controls open the radar only when the context is
   * MainActivity.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.llMoreHour:
        if (hourlyData.size() != 0) {
          activity.hourListFragment = new HourlyListFragment();
          Bundle bundle = new Bundle();
          bundle.putSerializable("KEY_HOURLY", hourlyData);
          bundle.putString("KEY_TIMEZONE", timeZone);
          bundle.putInt("KEY_OFFSET", timeOffset);
          bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
          activity.hourListFragment.setArguments(bundle);
          NavigationMenuFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          activity.addFragment(activity.hourListFragment, true);
        }
        break;
      case R.id.llMoreDay:
        if (hourlyData.size() != 0) {
          activity.dayListFragment = new DayListFragment();
          Bundle bundle = new Bundle();
          bundle.putSerializable("KEY_DAY", dailyData);
          bundle.putString("KEY_TIMEZONE", timeZone);
          bundle.putInt("KEY_OFFSET", timeOffset);
          bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
          activity.dayListFragment.setArguments(bundle);
          NavigationMenuFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
          activity.addFragment(activity.dayListFragment, true);
        }
        break;
      case R.id.tv_overlay_web_radar:
        if (this.getContext() instanceof MainActivity) {
          ((MainActivity) this.getContext()).openRadar();
        }
        break;
      case R.id.btn_radar_address:
        if (this.getContext() instanceof MainActivity) {
          ((MainActivity) this.getContext()).openRadar();
        }
        break;
      default:
        break;
    }
  }

  /**
   * The radar web view is torn down only while a radar load is in progress. The flags are reset
   * before the base class stops.
   */
  @Override public void onStop() {
    if (radarWebView != null) {
      if (radarLoading) {
        radarWebView.stopLoading();
        radarWebView.clearCache(true);
        radarWebView.destroy();
      }
    }
    this.stopped = true;
    this.radarLoading = false;
    super.onStop();
  }

  /**
   * Abandons a radar load that has not finished: it stops and destroys the web view, shows the
   * static map image and hides the progress bar. Each guard returns early, so the task does
   * nothing once the page has loaded, the load has ended or the view is gone.
   */
  private Runnable stopRadarTask = new Runnable() {
    @Override public void run() {
      if (pageLoaded) return;
      if (!radarLoading) return;
      if (radarWebView == null) return;
      radarLoading = false;
      radarWebView.stopLoading();
      radarWebView.destroy();
      radarWebView.clearCache(true);
      fakeRadarMap.setVisibility(View.VISIBLE);
      radarProgress.setVisibility(View.GONE);
    }
  };

  /**
   * Row clicks from the adapters. A day row opens the day list and an hour row opens the hour
   * list, with the same bundle keys and drawer lock that onClick uses.
   */
  @Override public void handleItemClick(View view, boolean value) {

    switch (view.getId()) {
      case R.id.rl_day:
        activity.dayListFragment = new DayListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_DAY", dailyData);
        bundle.putString("KEY_TIMEZONE", timeZone);
        bundle.putInt("KEY_OFFSET", timeOffset);
        bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
        activity.dayListFragment.setArguments(bundle);
        NavigationMenuFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        activity.addFragment(activity.dayListFragment, true);
        break;
      case R.id.ll_hour:
        activity.hourListFragment = new HourlyListFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable("KEY_HOURLY", hourlyData);
        bundle2.putString("KEY_TIMEZONE", timeZone);
        bundle2.putInt("KEY_OFFSET", timeOffset);
        bundle2.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
        activity.hourListFragment.setArguments(bundle2);
        NavigationMenuFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        activity.addFragment(activity.hourListFragment, true);
        break;
      default:
        break;
    }
  }

  /**
   * Opens the hourly view for the chosen day, using that day's time from weatherEntity and the
   * current coordinates. Nothing happens before the first draw. Any exception is logged, and
   * control falls to default, which ends the switch.
   */
  @Override public void onDayItemClick(View view, int position, boolean value) {
    switch (view.getId()) {
      case R.id.tvDayItem:
        try {
          if (weatherEntity != null) {
            String addressName = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            long selectedDate = weatherEntity.getDaily().getData().get(position).getTime();
            activity.hourlyFragment = HourlyFragment.newInstance(addressName, timeZone, latitude, longitude, selectedDate);
            NavigationMenuFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            activity.addFragment(activity.hourlyFragment, true);
          }
          break;
        } catch (Exception e) {
          DebugLog.loge(e);
        }
      default:
        break;
    }
  }

  /**
   * A touch that starts on a day or hour row stops the view pager from intercepting that gesture,
   * so the row's list can scroll without the pager turning pages.
   */
  @Override public void onItemTouch(View view, int position) {
    switch (view.getId()) {
      case R.id.rl_day:
        activity.getViewPager().requestDisallowInterceptTouchEvent(true);
        break;
      case R.id.ll_hour:
        activity.getViewPager().requestDisallowInterceptTouchEvent(true);
        break;
      default:
        break;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  /**
   * The ClockListener method. It shows the device's current time shifted by timeOffset: 24-hour
   * mode hides the am/pm text, while 12-hour mode shows "hh:mm" with a separate marker stripped of
   * periods. updateUI and onTimeFormatChanged also call it.
   */
  @Override public void updateTime() {
    try {
      if (!isTimeFormat12h()) {
        hourText.setText(DateFormatHelper.formatCurrentTimeWithPattern(timeOffset, "HH:mm"));
        amPmText.setVisibility(View.GONE);
      } else {
        hourText.setText(DateFormatHelper.formatCurrentTimeWithPattern(timeOffset, "hh:mm"));
        amPmText.setText(
            DateFormatHelper.formatCurrentTimeWithPattern(timeOffset, "a").replaceAll("\\.", ""));
        amPmText.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
    }
  }
}
