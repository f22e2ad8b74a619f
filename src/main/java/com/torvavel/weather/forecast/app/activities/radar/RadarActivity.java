/*
 * Shows a weather radar map for one saved address in a WebView, and lets the user step between
 * addresses, pick a radar layer from a drop-down menu, reload, or go back to the forecast screen.
 * RadarPresenter holds the address list and the selected index. onCreate creates the presenter,
 * attaches this activity as its view, binds the widgets and the banner ad, and then calls
 * syncAddressIndex, which sends the address, unit settings and radar page back through the
 * RadarView callbacks. The free map size goes into static fields on RadarTypeFormatter and depends
 * on the ad height, so an ad that loads or fails can trigger a radar reload. When the screen
 * closes, the result carries the shown address name and marks whether the address list was edited
 * in MyLocationActivity, which is opened with request code 110.
 */
package com.torvavel.weather.forecast.app.activities.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.activities.MyLocationActivity;
import com.torvavel.weather.forecast.app.activities.radar.view.RadarTemperatureView;
import com.torvavel.weather.forecast.app.activities.radar.view.RadarTypeMenuView;
import com.torvavel.weather.forecast.app.base.BaseActivity;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeFormatter;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeRepository;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.fragments.NavigationMenuFragment;
import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.radar.RadarType;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.util.CountryNames;
import com.torvavel.weather.forecast.app.util.ScreenUtils;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.google.android.gms.ads.AdListener;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Serves as the presenter's RadarView, the click handler for every button wired in bindViews, and
 * the receiver for radar type and navigation menu choices.
 */
public class RadarActivity extends BaseActivity implements View.OnClickListener, RadarView {

    private WebView webView;
    private RadarPresenter presenter;
    private TextView progressText;
    private TextView addressText;
    private TextView radarTypeText;

    //view button
    private RelativeLayout progressLayout;
    private ImageView switchWeatherButton;
    private ImageView weatherForecastButton;
    private ImageView reloadButton;
    private ImageView closeRadarButton;
    private ImageView dropMenuIcon;
    private ImageView nextRadarButton;
    private ImageView previousRadarButton;

    //view container
    private FrameLayout temperatureContainer;
    private FrameLayout dropMenuContainer;
    private LinearLayout adContainer;
    private FrameLayout navigationMenuContainer;
    private RelativeLayout changePageLayout;

    private DrawerLayout mDrawerLayout;
    private ViewGroup dropMenuButton;
    private ViewGroup menuButton;

    private Context context;
    /**
     * True while the radar type menu is shown; toggleDropMenu flips it and onRadarTypeChanged sets
     * it back to false.
     */
    private boolean dropMenuOpen = false;
    private NavigationMenuFragment navigationMenuFragment;
    private boolean addressListChanged = false;
    //set true if add/remove address in my location map
    private boolean addressListUpdated = false;

    /**
     * The address last shown by showAddress. finishWithResult returns it as ADDRESS_NAME, and
     * onActivityResult uses it to reselect the same address after the location list changes.
     */
    private String formattedAddress = "";
    /**
     * Location key from the ADDRESS_ID extra, passed to the presenter to choose the starting
     * address.
     */
    private String addressId = "";
    /**
     * Ad height in dp that the current map size was computed for; it stays 0 until an ad loads.
     */
    private int currentAdHeight = 0;

    private RadarTemperatureView temperatureView;
    private RadarTypeMenuView radarTypeListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_map);
        context = this;
        readIntentExtras();
        // readIntentExtras runs first so that the presenter receives the requested location key.
        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);

        this.bindViews();
        this.initBannerAd();
        // Runs last, after bindViews, so the callbacks it triggers (setPreviousNextVisible,
        // showTemperatureView, loadRadarUrl, showAddress) find their widgets already assigned.
        presenter.syncAddressIndex();
    }


    private void readIntentExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("ADDRESS_ID")) {
            // With no extra, addressId stays empty, and syncAddressIndex then selects the first
            // address on start.
            addressId = getIntent().getStringExtra("ADDRESS_ID");
        }
    }

    /**
     * Looks up every widget, sends its clicks to onClick, and sets the layout for the radar mode:
     * with useHtmlRadar the temperature bar is hidden and the forecast fab is shown, otherwise the
     * temperature bar is shown.
     */
    private void bindViews(){
        navigationMenuContainer = (FrameLayout) findViewById(R.id.fr_navigation_menu_radar);
        adContainer = (LinearLayout) findViewById(R.id.ll_ads_radar);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
        switchWeatherButton = (ImageView) findViewById(R.id.iv_switch_weather);
        weatherForecastButton = (ImageView) findViewById(R.id.fab_weather_forecast);
        reloadButton = (ImageView) findViewById(R.id.btn_radar_reload);
        closeRadarButton = (ImageView) findViewById(R.id.iv_close_radar);
        dropMenuIcon = (ImageView) findViewById(R.id.iv_drop_menu);
        nextRadarButton = (ImageView) findViewById(R.id.iv_next_radar);
        previousRadarButton = (ImageView) findViewById(R.id.iv_previous_radar);
        webView = (WebView) findViewById(R.id.web_view_radar);
        addressText = (TextView) findViewById(R.id.tv_address_radar);
        radarTypeText = (TextView) findViewById(R.id.tv_type_radar);
        dropMenuButton = (ViewGroup) findViewById(R.id.btn_drop_menu_radar);
        menuButton = (ViewGroup) findViewById(R.id.btn_menu_radar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_radar);
        changePageLayout = (RelativeLayout) findViewById(R.id.fr_change_page);

        // The fab starts hidden; only the HTML radar mode shows it, through showFabLayout.
        weatherForecastButton.setVisibility(View.GONE);

        menuButton.setOnClickListener(this);
        dropMenuButton.setOnClickListener(this);
        nextRadarButton.setOnClickListener(this);
        previousRadarButton.setOnClickListener(this);
        switchWeatherButton.setOnClickListener(this);
        weatherForecastButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        addressText.setOnClickListener(this);

        dropMenuContainer  = (FrameLayout) findViewById(R.id.fr_drop_menu_radar);
        temperatureContainer = (FrameLayout) findViewById(R.id.fr_temperature_radar);
        if (RadarTypeRepository.useHtmlRadar){
            //compute map size
            updateMapSize(0);
            this.showFabLayout();
        }else {
            temperatureContainer.setVisibility(View.VISIBLE);
        }
        // Shows the title of the stored radar type before any address has loaded.
        radarTypeText.setText(RadarTypeFormatter
                .getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));

        // The drawer menu reports selections back to onNavigationItemSelected on this activity.
        navigationMenuFragment = NavigationMenuFragment.newInstance();
        WeatherUtils.replaceFragment(getSupportFragmentManager(),
                "TAG_NAVIGATION_MENU", navigationMenuFragment,
                R.id.fr_navigation_menu_radar);
        navigationMenuFragment.setOnNavigationMenuListener(this);
    }

    /**
     * If the network is available, ad will be displayed.
     */

    public void initBannerAd() {
        // With no network no ad is created, so currentAdHeight stays 0 and the map keeps the full
        // height.
        if (UtilsLib.isNetworkConnect(context)) {
            // Create an ad.
            WeatherConstants.bannerAdView = AdHelper.createBannerAd(getActivityContext()
                    , new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Passing 0 reloads the radar only if an ad had loaded earlier and
                            // made the map shorter; if none had, currentAdHeight is already 0 and
                            // nothing reloads.
                            updateMapSize(0);
                            currentAdHeight = 0;
                            if (WeatherConstants.bannerAdView != null) {
                                WeatherConstants.bannerAdView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Passing 50 while currentAdHeight is still 0 makes updateMapSize reload
                            // the radar at the shorter height. currentAdHeight is set only after that
                            // call for this reason.
                            updateMapSize(50);
                            currentAdHeight = 50;
                            if (WeatherConstants.bannerAdView != null) {
                                WeatherConstants.bannerAdView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            AdHelper.attachBannerAd(adContainer, WeatherConstants.bannerAdView);
        }
    }

    /**
     * Stores the free map area in dp for RadarTypeFormatter. The area is the screen minus the ad
     * height, a 56dp bar and the status bar. For example, a 640dp screen with a 24dp status bar
     * and a 50dp ad leaves 640 - 106 - 24 = 510dp. The radar reloads only when adHeight differs
     * from currentAdHeight.
     */
    private void updateMapSize(int adHeight){
        // Height subtracts the ad plus the 56dp bar, converted to pixels together, and then the
        // status bar height in pixels.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int mapHeight = ScreenUtils.getScreenHeight(context)
                - (UtilsLib.convertDPtoPixel(context, adHeight + 56)
                + ScreenUtils.getStatusBarHeight(context));

        // The int casts truncate both sizes to whole dp.
        RadarTypeFormatter.mapWidthDp = (int) UtilsLib.convertPixelsToDp(context, screenWidth);
        RadarTypeFormatter.mapHeightDp = (int) UtilsLib.convertPixelsToDp(context, mapHeight);
        // On the first call from bindViews both values are 0, so no radar load starts before
        // syncAddressIndex runs.
        if (currentAdHeight != adHeight){
            presenter.updateRadarUrl();
        }
    }

    //hides the temperature bar and displays the fab button
    private void showFabLayout(){
        temperatureContainer.setVisibility(View.GONE);
        switchWeatherButton.setVisibility(View.GONE);
        weatherForecastButton.setVisibility(View.VISIBLE);
        // Adds CENTER_VERTICAL to the existing rules of the page-change layout; the rule takes
        // effect once the params are set back on the view.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) changePageLayout
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        changePageLayout.setLayoutParams(layoutParams);
    }


    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The temperature layer is reloaded on a temperature unit change, while the wind,
        // pressure, cloud and wave layers are reloaded on a distance unit change. Any other layer
        // is not reloaded by either hook.
        if (PreferenceHelper.getRadarType(context)
                .equals(RadarTypeFormatter.RadarLayer.TEMPERATURE.toString())) {
            presenter.updateRadarUrl();
        }
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Reads the stored type again for each comparison. Any of these four layers triggers a
        // reload that uses the new units.
        if (PreferenceHelper.getRadarType(context)
                .equals(RadarTypeFormatter.RadarLayer.WIND.toString())
                ||PreferenceHelper.getRadarType(context)
                .equals(RadarTypeFormatter.RadarLayer.PRESSURE.toString())
                ||PreferenceHelper.getRadarType(context)
                .equals(RadarTypeFormatter.RadarLayer.CLOUDS.toString())
                ||PreferenceHelper.getRadarType(context)
                .equals(RadarTypeFormatter.RadarLayer.WAVES.toString())){
            presenter.updateRadarUrl();
        }
    }


    @Override
    public void showAddress(Address address){
        formattedAddress = address.getFormatted_address();
        addressText.setText(formattedAddress);
        radarTypeText.setText(RadarTypeFormatter
                .getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void loadRadarUrl(String radarUrl){
        // In HTML mode radarUrl holds page markup, loaded with an empty base URL; otherwise it is
        // an address loaded directly, with zoom enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // The layout behind shows through while the page draws.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (RadarTypeRepository.useHtmlRadar){
            webView.loadDataWithBaseURL("", radarUrl,
                    "text/html", "UTF-8", null);
            webView.getSettings().setAppCacheEnabled(true);
        }else {
            webView.loadUrl(radarUrl);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
        }

        // Both clients are replaced on every load, so each load gets its own progress display and
        // timeout handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try{
                    // Progress arrives as a value from 0 to 100 and is shown as text, for example
                    // 45%.
                    progressText.setText(progress + "%");
                }catch (Exception e){
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // The WebView is hidden and the progress layout shown until onPageFinished swaps
                // them back.
                webView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                // Add timeout
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    progressLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Remove timeout
                    if (timeoutHandler == null) {
                        // The handler can still be null here if no page start created it; creating
                        // one lets removeCallbacks run without a null check.
                        timeoutHandler = new Handler();
                    }
                    timeoutHandler.removeCallbacks(loadTimeoutRunnable);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
            }
        });
    }

    //webview timeout
    private Handler timeoutHandler;
    //stop loading webview and hide progress bar if loading takes longer than 90 seconds.
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout hides only the progress layout; the WebView keeps the visibility that
            // onPageStarted set.
            if (webView != null) {
                webView.stopLoading();
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Removing any pending run first means each page start restarts the 90 second window instead
     * of adding a second timer.
     */
    private void startLoadTimeout(){
        if (timeoutHandler == null){
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(loadTimeoutRunnable);
        timeoutHandler.postDelayed(loadTimeoutRunnable, 1000 * 90);
    }


    @Override
    public void onRadarTypeChanged(RadarType type) {
        dropMenuOpen = false;
        radarTypeText.setText(type.title);
        presenter.updateRadarUrl();
        hideDropMenu();
    }

    @Override
    public void showTemperatureView(AppSettings settings) {
        if (temperatureContainer != null){
            // Removing the old bar first keeps only one bar in the container.
            temperatureContainer.removeAllViews();
            temperatureView =
                    new RadarTemperatureView(getActivityContext(), this, settings);
            temperatureContainer.addView(temperatureView);
        }
    }

    @Override
    public void setPreviousNextVisible(boolean visible){
        if (visible){
            nextRadarButton.setVisibility(View.VISIBLE);
            previousRadarButton.setVisibility(View.VISIBLE);
        }else {
            nextRadarButton.setVisibility(View.GONE);
            previousRadarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu_radar:
                mDrawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.tv_address_radar:
                // onActivityResult matches request code 110.
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
                break;
            case R.id.btn_drop_menu_radar:
                toggleDropMenu();
                break;
            case R.id.iv_previous_radar:
                if (UtilsLib.isNetworkConnect(context)) {
                    presenter.moveToPreviousAddress();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.iv_next_radar:
                if (UtilsLib.isNetworkConnect(context)) {
                    presenter.moveToNextAddress();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.iv_switch_weather:
                if (UtilsLib.isNetworkConnect(context)) {
                    finishWithResult();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.fab_weather_forecast:
                if (UtilsLib.isNetworkConnect(context)) {
                    finishWithResult();
                } else {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
                break;
            case R.id.btn_radar_reload:
                // A reload reads the units again and closes the drop menu.
                presenter.updateRadarUrl();
                this.hideDropMenu();
                break;
        }
    }

    /**
     * Returns the shown address name to the caller. The list-changed marker is added only if
     * MyLocationActivity reported a change during this visit.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADDRESS_NAME", formattedAddress);
        if (addressListUpdated) {
            returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNavigationItemSelected(CountryNames.Screen screen) {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)){
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        if (screen != null){
            if (screen == CountryNames.Screen.HOME){
                // HOME returns the name of the first stored address rather than the address now
                // shown.
                formattedAddress = presenter.getHomeAddressName();
                finishWithResult();
            }else if (screen == CountryNames.Screen.MANAGER_LOCATION){
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
            }else if (screen == CountryNames.Screen.WEATHER_FORECAST){
                finishWithResult();
            }
        }
    }

    /**
     * Closing the menu is always allowed, but opening it needs a network. For example, with the
     * menu closed and no connection, the toast is shown and the flag stays false.
     */
    private void toggleDropMenu(){
        if (dropMenuOpen || UtilsLib.isNetworkConnect(context)){
            dropMenuOpen = !dropMenuOpen;
            if (dropMenuOpen){
                this.showDropMenu();
            }else{
                this.hideDropMenu();
            }
        }else {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        }
    }

    /**
     * Builds a new RadarTypeMenuView on each open; hideDropMenu removes all views, so the
     * container holds one menu at a time.
     */
    private void showDropMenu(){
        dropMenuContainer.setVisibility(View.VISIBLE);
        closeRadarButton.setVisibility(View.VISIBLE);
        dropMenuIcon.setVisibility(View.GONE);
        temperatureContainer.setVisibility(View.GONE);
        if(dropMenuContainer != null) {
            radarTypeListView =
                    new RadarTypeMenuView(getActivityContext(), this);
            dropMenuContainer.addView(radarTypeListView);
        }
    }

    private void hideDropMenu(){
        dropMenuContainer.removeAllViews();
        dropMenuContainer.setVisibility(View.GONE);
        closeRadarButton.setVisibility(View.GONE);
        // The temperature bar comes back only in the non-HTML mode, matching the setup in
        // bindViews.
        if (!RadarTypeRepository.useHtmlRadar){
            temperatureContainer.setVisibility(View.VISIBLE);
        }
        dropMenuIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 110) {
                // When the list changed, the current address is looked up again by name, since its
                // index may have moved, and other screens are notified.
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    addressListUpdated = true;
                    presenter.selectAddressByName(formattedAddress);
                    WeatherUtils.notifyAddressListChanged(this);
                }

                // A chosen address wins over the reselect above, because this check runs second.
                if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                    presenter.selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Back press closes the drawer if open, otherwise closes the radar screen.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            finishWithResult();
        }
    }

    @Override
    protected void onDestroy() {
        try{
            webView.stopLoading();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(loadTimeoutRunnable);
            }
            presenter.detachView();
        }catch (Exception e){
        }
        super.onDestroy();
    }
}
