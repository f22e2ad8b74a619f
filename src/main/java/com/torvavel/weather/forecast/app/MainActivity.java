/*
 * Keeps the launcher screen's pages in step with the stored addresses and with the pager's
 * wrap-around layout. reloadPager rebuilds the adapter from ApplicationModules and picks a page by
 * name, by saved position or by first address. The page load itself waits in loadCurrentPageLater
 * until the pager has laid out its fragments. Results from the location, radar and settings
 * screens, the local broadcasts and the IP location lookup all lead back into reloadPager,
 * selectAddress or loadCurrentPageLater. Detail fragments go into a separate container that hides
 * the pager and locks the drawer until the back stack is empty again.
 */
package com.torvavel.weather.forecast.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tntstudio.weather.R;
import com.torvavel.weather.forecast.app.activities.AppActivityHolder;
import com.torvavel.weather.forecast.app.activities.MyLocationActivity;
import com.torvavel.weather.forecast.app.activities.SettingActivity;
import com.torvavel.weather.forecast.app.activities.radar.RadarActivity;
import com.torvavel.weather.forecast.app.adapters.LocationPagerAdapter;
import com.torvavel.weather.forecast.app.base.BaseActivity;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.fragments.DayListFragment;
import com.torvavel.weather.forecast.app.fragments.HourlyFragment;
import com.torvavel.weather.forecast.app.fragments.HourlyListFragment;
import com.torvavel.weather.forecast.app.fragments.NavigationMenuFragment;
import com.torvavel.weather.forecast.app.models.LocationNetwork;
import com.torvavel.weather.forecast.app.models.LocationPrefereceHelper;
import com.torvavel.weather.forecast.app.models.Settings;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.torvavel.weather.forecast.app.network.LocationDetector;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.WeatherListener;
import com.torvavel.weather.forecast.app.util.CountryNames;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ClockListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * Launcher screen: one WeatherFragment page per address (the current location first when known)
 * in a wrap-around ViewPager, a toolbar with the page's address, the drawer with
 * NavigationMenuFragment, and detail screens added over the pages with back navigation.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, WeatherListener,
        NavigationMenuFragment.OnNavigationMenuListener, ViewPager.OnPageChangeListener {

    /**
     * Request codes tell onActivityResult which screen returned; each value only needs to differ
     * from the other two.
     */
    private static final int REQUEST_MY_LOCATION = 110;
    private static final int REQUEST_RADAR = 120;
    private static final int REQUEST_SETTINGS = 130;
    private static final String TAG_NAVIGATION_MENU = "TAG_NAVIGATION_MENU";

    /**
     * Handle returned by getInstance; reassigned in onCreate and onResume, so it points at the
     * MainActivity created or resumed most recently.
     */
    private static MainActivity instance;

    // Detail screens opened from the pages; set by WeatherFragment before addFragment.
    public HourlyListFragment hourListFragment;
    public DayListFragment dayListFragment;
    public HourlyFragment hourlyFragment;

    private Toolbar toolbar;
    private TextView addressText;
    private View addLocationView;
    private View progressView;
    private ImageView backgroundView;
    private View contentLayout;
    private FrameLayout fragmentContainer;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private NavigationMenuFragment navigationMenuFragment;

    private LocationPagerAdapter pagerAdapter;
    /**
     * Replaced on every reloadPager; page numbers map into it through the adapter's
     * getAddressIndex.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keeps the last selected real page, which reloadPager reuses when no address name matches.
     */
    private final LocationPrefereceHelper locationPrefereceHelper = new LocationPrefereceHelper();

    private LocationDetector locationDetector;
    /**
     * True from detectCurrentLocation until onResult or onError; together with loadCompleted it
     * drives the progress view, and lookup answers that arrive while it is false are dropped.
     */
    private boolean detectingLocation = false;
    /**
     * Starts true so the progress view stays hidden until setLoadCompleted reports a load in
     * progress.
     */
    private boolean loadCompleted = true;
    // Background of the pages, put back when the last detail screen is closed.
    private int pageBackground = R.drawable.bg1;
    /**
     * True between onResume and onPause; the update receiver reads it to decide whether to defer a
     * refresh.
     */
    private boolean resumed = false;
    // Weather stored by another part of the app while this screen was in the background.
    private boolean weatherUpdatedInBackground = false;
    // Set while reloadPager selects its page; it loads the page itself once the pager is laid out.
    private boolean pagerReloading = false;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: fragments restored there read the instance in their
        // constructor (BaseWeatherFragment).
        instance = this;
        AppActivityHolder.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews();
        setupNavigationMenu();

        // Registered here and removed only in onDestroy, so address-list and weather broadcasts
        // still arrive while the activity is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WeatherUtils.ACTION_ADDRESS_LIST_CHANGED);
        filter.addAction(WeatherUtils.ACTION_WEATHER_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

        // Builds the pages before location detection or settings, so saved addresses show at once;
        // with no name given it falls back to the saved or first page.
        reloadPager(null);

        // Detection runs only until a current location has been stored once; onResult sets this
        // flag.
        if (!PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            detectCurrentLocation();
        }

        // No saved settings means a first start: the settings screen opens, and its return reloads
        // the page and rebuilds the drawer in onActivityResult.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(), this);
        if (settings == null) {
            startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTINGS);
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        addressText = (TextView) findViewById(R.id.tv_address_main);
        addLocationView = findViewById(R.id.btn_add_location_main);
        progressView = findViewById(R.id.progress_main);
        backgroundView = (ImageView) findViewById(R.id.iv_background_main);
        contentLayout = findViewById(R.id.ll_content_main);
        fragmentContainer = (FrameLayout) findViewById(R.id.fr_container_main);
        viewPager = (ViewPager) findViewById(R.id.view_pager_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        // The pages lock the drawer through this field while a detail screen is shown.
        NavigationMenuFragment.drawerLayout = drawerLayout;

        findViewById(R.id.btn_menu_main).setOnClickListener(this);
        addressText.setOnClickListener(this);
        addLocationView.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);

        // The pages come back only when the back stack becomes empty, so popping one of several
        // stacked detail screens leaves the container showing the next one.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            showPages();
                        }
                    }
                });
    }

    private void setupNavigationMenu() {
        // After a recreation the FragmentManager restores the menu fragment; reusing it keeps a
        // second copy out of the same container. The listener is set again in both cases because
        // it exists only in memory.
        Fragment existing = getSupportFragmentManager().findFragmentByTag(TAG_NAVIGATION_MENU);
        if (existing instanceof NavigationMenuFragment) {
            navigationMenuFragment = (NavigationMenuFragment) existing;
        } else {
            navigationMenuFragment = NavigationMenuFragment.newInstance();
            WeatherUtils.replaceFragment(getSupportFragmentManager(), TAG_NAVIGATION_MENU,
                    navigationMenuFragment, R.id.fr_navigation_menu_main);
        }
        navigationMenuFragment.setOnNavigationMenuListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        AppActivityHolder.setCurrentActivity(this);
        // ACTION_TIME_TICK reaches only receivers registered in code, so this registration is
        // paired with unregisterReceiver in onPause, and ticks stop while the screen is hidden.
        registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        resumed = true;
        // Weather stored while this screen was paused is shown now through the deferred load
        // rather than at broadcast time.
        if (weatherUpdatedInBackground) {
            weatherUpdatedInBackground = false;
            loadCurrentPageLater();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        unregisterReceiver(clockReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    // ------------------------------------------------------------------ pages

    /**
     * Rebuilds the pages from the stored addresses and selects the page of the named address, or
     * else the last shown page, or else the first one.
     */
    public void reloadPager(String formattedAddress) {
        // The adapter is recreated rather than updated, so the old page fragments go away with the
        // old address list.
        addresses = ApplicationModules.getAddressList(this);
        pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
        viewPager.setAdapter(pagerAdapter);
        // With no addresses, the add-location button, the app name and the search background stand
        // in for the pages, and no page is loaded.
        if (addresses.isEmpty()) {
            addLocationView.setVisibility(View.VISIBLE);
            setToolbarTitle(getString(R.string.app_name));
            changeBackground(R.drawable.bg_search_location);
            return;
        }
        // Example: with names [A, B, C] and formattedAddress B this gives page 2. An unknown or
        // null name gives -1, and then the saved position is used if it is still a real page, else
        // page 1, or page 0 for a single address.
        int page = findPageByName(formattedAddress);
        if (page < 0) {
            int saved = locationPrefereceHelper.getLocationPosition(this);
            page = isRealPage(saved) ? saved : pageOfAddress(0);
        }
        // The flag makes onPageSelected skip its own load during this call. The one load happens
        // in loadCurrentPageLater after layout, because the selected fragment may not have a view
        // yet; that deferred load also covers a page that was already current and fires no
        // selection.
        pagerReloading = true;
        viewPager.setCurrentItem(page, false);
        pagerReloading = false;
        setToolbarTitle(addresses.get(pagerAdapter.getAddressIndex(page)).getFormatted_address());
        loadCurrentPageLater();
    }

    private int pageOfAddress(int addressIndex) {
        // With two or more addresses, page 0 is a wrap-around copy, so address i sits on page i +
        // 1; a single address has no copies and sits on page 0.
        return addresses.size() > 1 ? addressIndex + 1 : 0;
    }

    /**
     * Pages 1..size are the addresses; 0 and size + 1 are the wrap-around copies. A single
     * address has only page 0.
     */
    private boolean isRealPage(int page) {
        if (addresses.size() == 1) {
            return page == 0;
        }
        return page >= 1 && page <= addresses.size();
    }

    private int findPageByName(String formattedAddress) {
        if (formattedAddress == null || formattedAddress.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < addresses.size(); i++) {
            // The first exact, case-sensitive match wins, so when two addresses share a name the
            // earlier one is selected.
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                return pageOfAddress(i);
            }
        }
        return -1;
    }

    /**
     * Selects the page of the named address; returns false when no page has that name.
     */
    private boolean selectAddress(String formattedAddress) {
        int page = findPageByName(formattedAddress);
        if (page < 0) {
            return false;
        }
        // Selecting the page that is already current fires no onPageSelected, so the load is done
        // here; otherwise onPageSelected does it.
        if (viewPager.getCurrentItem() == page) {
            loadPage(page);
        } else {
            viewPager.setCurrentItem(page, false);
        }
        return true;
    }

    /**
     * Loads the page's address into its fragment once the fragment's view exists.
     */
    private void loadPage(int page) {
        // Wrap-around copies are never loaded: the idle scroll handler moves off them to the real
        // page, and selecting that page loads it.
        if (pagerAdapter == null || pagerAdapter.getAddressCount() == 0 || !isRealPage(page)) {
            return;
        }
        Fragment fragment = pagerAdapter.getItem(page);
        // A fragment with no view yet is skipped here without a retry; only loadCurrentPageTask
        // retries.
        if (fragment.getView() == null) {
            return;
        }
        pagerAdapter.reloadFragment(page);
    }

    /**
     * Counts reposts of loadCurrentPageTask; each loadCurrentPageLater resets it.
     */
    private int loadRetries = 0;

    private final Runnable loadCurrentPageTask = new Runnable() {
        @Override
        public void run() {
            // isFinishing stops a posted run from touching the pager once the activity is closing.
            if (pagerAdapter == null || pagerAdapter.getAddressCount() == 0 || isFinishing()) {
                return;
            }
            int page = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(page);
            if (fragment.getView() == null) {
                // The pager adds its fragments on its first layout; try again after it.
                if (loadRetries++ < 10) {
                    // The counter allows ten reposts 50 ms apart, about half a second in all;
                    // after that the task stops and the page stays as it is.
                    viewPager.postDelayed(this, 50);
                }
                return;
            }
            loadPage(page);
        }
    };

    private void loadCurrentPageLater() {
        loadRetries = 0;
        // Removing the pending run first means several calls in a row give a single load, with the
        // retry counter restarted.
        viewPager.removeCallbacks(loadCurrentPageTask);
        viewPager.post(loadCurrentPageTask);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A wrap-around copy is neither saved as the position nor used for the title;
        // onPageScrollStateChanged then moves to the real page, and that selection comes back
        // here.
        if (pagerAdapter == null || !isRealPage(position)) {
            return;
        }
        locationPrefereceHelper.setLocationPosition(position, this);
        setToolbarTitle(addresses.get(pagerAdapter.getAddressIndex(position)).getFormatted_address());
        if (!pagerReloading) {
            loadPage(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once a swipe settles on a wrap-around copy, jump to the real page of that address.
        if (state == ViewPager.SCROLL_STATE_IDLE && pagerAdapter != null && addresses.size() > 1) {
            int current = viewPager.getCurrentItem();
            // Example with 3 addresses: pages 0..4. Settling on page 0 jumps to page 3 and
            // settling on page 4 jumps to page 1, with no animation, so the swap is not seen.
            if (current == 0) {
                viewPager.setCurrentItem(addresses.size(), false);
            } else if (current == addresses.size() + 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public View getAddLocationView() {
        return addLocationView;
    }

    public void setToolbarTitle(String title) {
        if (addressText != null) {
            addressText.setText(title);
        }
    }

    public void changeBackground(int resId) {
        // A background set while a detail screen is visible is shown but not remembered, so
        // showPages can put back the last page background when the screen closes.
        if (fragmentContainer.getVisibility() != View.VISIBLE) {
            pageBackground = resId;
        }
        backgroundView.setImageResource(resId);
    }

    public void setLoadCompleted(boolean loadCompleted) {
        this.loadCompleted = loadCompleted;
        updateProgress();
    }

    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    private void updateProgress() {
        // The progress view stays visible while either a weather load or the location lookup is
        // running.
        boolean busy = !loadCompleted || detectingLocation;
        progressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------ detail screens

    /**
     * Shows a detail screen over the pages; back (or the screen's toolbar home) closes it.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment == null) {
            return;
        }
        // INVISIBLE keeps the pager's layout and pages in place beneath the container.
        contentLayout.setVisibility(View.INVISIBLE);
        fragmentContainer.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        android.support.v4.app.FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        // The tag and the back stack name are the fragment's simple class name, so two screens of
        // one class share a tag. commitAllowingStateLoss lets the transaction go through even
        // after state was saved, but then it is not kept in that saved state.
        transaction.add(R.id.fr_container_main, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Back to the pages: hides the detail container, unlocks the drawer and puts the page
     * background back.
     */
    private void showPages() {
        fragmentContainer.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // pageBackground holds the last value changeBackground received while the container was
        // hidden.
        backgroundView.setImageResource(pageBackground);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The detail screens make their own toolbar the action bar with an up arrow.
        if (item.getItemId() == android.R.id.home
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then one detail screen; only when neither is open does it
        // leave the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------ other screens

    public void onLocationClick() {
        startActivityForResult(new Intent(this, MyLocationActivity.class), REQUEST_MY_LOCATION);
    }

    /**
     * Opens the radar for the shown page's address ("lat,lng" key).
     */
    public void openRadar() {
        Intent intent = new Intent(this, RadarActivity.class);
        // Without addresses, or without coordinates on the shown address, the radar starts with no
        // ADDRESS_ID extra.
        if (pagerAdapter != null && !addresses.isEmpty()) {
            Address address = addresses.get(pagerAdapter.getAddressIndex(viewPager.getCurrentItem()));
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                intent.putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(
                        address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng()));
            }
        }
        startActivityForResult(intent, REQUEST_RADAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings results are handled whatever the result code.
        if (requestCode == REQUEST_SETTINGS) {
            // Units may have been chosen there; show the page with them.
            loadCurrentPageLater();
            // The drawer read its toggles and KEY_REMEMBER before they were saved: a new one reads
            // them again, with no old view state to fire its toggles' listeners.
            navigationMenuFragment = NavigationMenuFragment.newInstance();
            navigationMenuFragment.setOnNavigationMenuListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.fr_navigation_menu_main,
                    navigationMenuFragment, TAG_NAVIGATION_MENU).commitAllowingStateLoss();
        } else if ((requestCode == REQUEST_MY_LOCATION || requestCode == REQUEST_RADAR)
                && resultCode == Activity.RESULT_OK && data != null) {
            // Each screen returns its chosen address under its own extra key.
            String selected = null;
            if (requestCode == REQUEST_MY_LOCATION) {
                selected = data.getStringExtra("KEY_FORMATTED_ADDRESS");
            } else if (requestCode == REQUEST_RADAR) {
                selected = data.getStringExtra("ADDRESS_NAME");
            }
            // A changed list needs a rebuild; with no chosen name, the page shown now is kept by
            // its name, since its index may have moved. Otherwise only the chosen page is
            // selected, and an unknown name leaves the pager as it is.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                if (selected == null) {
                    selected = currentAddressName();
                }
                reloadPager(selected);
            } else if (selected != null) {
                selectAddress(selected);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Name of the address behind the current page; null when there are no pages.
     */
    private String currentAddressName() {
        if (pagerAdapter == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(pagerAdapter.getAddressIndex(viewPager.getCurrentItem()))
                .getFormatted_address();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu_main:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.tv_address_main:
            case R.id.btn_add_location_main:
                onLocationClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNavigationItemSelected(CountryNames.Screen screen) {
        // The drawer is closed first so it does not cover the screen that opens next; a null
        // screen only closes it.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        if (screen == null) {
            return;
        }
        if (screen == CountryNames.Screen.HOME) {
            // Closes any detail screen and shows the first address.
            getSupportFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (!addresses.isEmpty()) {
                selectAddress(addresses.get(0).getFormatted_address());
            }
        } else if (screen == CountryNames.Screen.MANAGER_LOCATION) {
            onLocationClick();
        } else if (screen == CountryNames.Screen.WEATHER_FORECAST) {
            openRadar();
        }
    }

    // ------------------------------------------------------------------ current location

    private void detectCurrentLocation() {
        // Without a network the lookup is not tried and the progress view stays as it was; since
        // KEY_CURRENT_LOCATION is still unset, onCreate tries again on the next start.
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }
        if (locationDetector == null) {
            // Created once and reused for later detections.
            locationDetector = new LocationDetector(this);
        }
        detectingLocation = true;
        updateProgress();
        locationDetector.detectLocation(this);
    }

    @Override
    public void onResult(RequestType requestType, String result, String extra) {
        // Answers to other requests, and any that arrive after detection has ended, are ignored.
        if (requestType != RequestType.CURRENT_LOCATION_IP || !detectingLocation) {
            return;
        }
        detectingLocation = false;
        updateProgress();
        LocationNetwork locationNetwork = parseLocation(result);
        if (locationNetwork == null) {
            UtilsLib.showToast(this, "Detect current location failed.");
            return;
        }
        // The address comes from the lookup alone; its name joins city and country, so a city
        // Paris and a country France give "Paris, France", which reloadPager then selects by name.
        Address address = new Address();
        address.isCurrentAddress = true;
        address.city = locationNetwork.getCity();
        address.country = locationNetwork.getCountry();
        address.setFormatted_address(locationNetwork.getCity() + ", " + locationNetwork.getCountry());
        address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(),
                locationNetwork.getLongitude())));
        // Storing the address and setting the flag keeps onCreate from detecting again on later
        // starts.
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
        reloadPager(address.getFormatted_address());
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        if (requestType != RequestType.CURRENT_LOCATION_IP || !detectingLocation) {
            return;
        }
        detectingLocation = false;
        updateProgress();
        DebugLog.loge("current location: " + errorMessage);
        // Empty messages are only logged, not shown.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            UtilsLib.showToast(this, errorMessage);
        }
    }

    /**
     * The IP lookup's JSON as a LocationNetwork; null when it does not parse.
     */
    private LocationNetwork parseLocation(String result) {
        try {
            // Any parse failure is logged and turned into null, which onResult reports as a failed
            // detection.
            return new Gson().fromJson(result, LocationNetwork.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    // ------------------------------------------------------------------ broadcasts

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WeatherUtils.ACTION_ADDRESS_LIST_CHANGED.equals(intent.getAction())) {
                // Rebuilds the pages and keeps the shown address by name; if that address was
                // removed, the saved or first page is chosen.
                reloadPager(currentAddressName());
            } else if (WeatherUtils.ACTION_WEATHER_UPDATED.equals(intent.getAction())) {
                // In the foreground the shown page sends this itself after its own load; weather
                // stored meanwhile by others is shown when this screen comes back.
                if (!resumed) {
                    weatherUpdatedInBackground = true;
                }
            }
        }
    };

    /**
     * Once a minute: the shown page's clock.
     */
    private final BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the current page's fragment is told, and only when it implements ClockListener
            // and has a view.
            if (pagerAdapter == null || pagerAdapter.getAddressCount() == 0) {
                return;
            }
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof ClockListener && fragment.getView() != null) {
                ((ClockListener) fragment).updateTime();
            }
        }
    };
}
