package com.torvavel.weather.forecast.app.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.torvavel.weather.forecast.app.adapters.LockScreenPagerAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.weather.WeatherEntity;
import com.torvavel.weather.forecast.app.util.AppStoreHelper;
import com.torvavel.weather.forecast.app.util.NotificationChecker;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ItemClickHandler;
import com.torvavel.weather.forecast.app.weather.UnlockCallback;
import com.tntstudio.weather.R;
import com.utility.DebugLog;

/**
 * Lock screen service. While it runs, ReceiverLockScreen hears screen on/off; each start shows the
 * weather of the current (or first saved) address over the lock screen, as a two-page ViewPager
 * with LockScreenPagerAdapter. Unlocking, the settings dialog's Done and the camera button remove
 * the overlay; the service keeps running for the next screen-on.
 */
public class ServiceLockScreen extends Service implements ItemClickHandler, LockScreenPagerAdapter.PageHost, UnlockCallback {

    /**
     * Sent by the lock screen's settings dialog when Done is tapped.
     */
    public static final String ACTION_UNLOCK = "com.dailyforecast.weather.unlock";

    private WindowManager windowManager;
    private ViewPager pager;
    private LockScreenPagerAdapter adapter;
    private ReceiverLockScreen screenReceiver;

    /**
     * Registered with the context in onCreate, not through LocalBroadcastManager, and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLockScreen();
        }
    };

    /**
     * New weather or a changed address list (WeatherUtils.notifyWeatherUpdated /
     * notifyAddressListChanged) rebuilds a lock screen that is showing.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pager != null) {
                showLockScreen();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Screen on/off can only be received by a receiver registered at runtime.
        screenReceiver = new ReceiverLockScreen();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);

        // The settings dialog must send ACTION_UNLOCK with Context.sendBroadcast. A
        // LocalBroadcastManager broadcast would not reach this receiver.
        registerReceiver(unlockReceiver, new IntentFilter(ACTION_UNLOCK));

        IntentFilter dataFilter = new IntentFilter(WeatherUtils.ACTION_WEATHER_UPDATED);
        dataFilter.addAction(WeatherUtils.ACTION_ADDRESS_LIST_CHANGED);
        // Weather and address changes arrive as local broadcasts, so this receiver goes through
        // LocalBroadcastManager and must be unregistered there too.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, dataFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system recreates the sticky service. Nothing is shown then
        // until the next start.
        if (intent != null) {
            // WeatherUtils.refreshLockScreen starts the service with this action.
            if (WeatherUtils.ACTION_REFRESH_LOCK_SCREEN.equals(intent.getAction())) {
                // Only a lock screen that is showing is rebuilt.
                if (pager != null) {
                    showLockScreen();
                }
            } else {
                // Any other start shows the overlay, replacing one already on screen.
                showLockScreen();
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, which registers
        // the screen on/off receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The overlay goes first, so the adapter's clock receiver is released before the service's
        // own receivers.
        removeLockScreen();
        // unregisterReceiver throws for a receiver that is not registered. Each call is guarded on
        // its own, so one failure does not skip the next.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    /**
     * The address the lock screen shows: the first of the pages' addresses (the detected current
     * location when there is one) that has a place and is not an ad page.
     */
    private Address getLockScreenAddress() {
        for (Address item : ApplicationModules.getAddressList(this)) {
            // Ad pages and entries without geometry are skipped, because the weather lookup below
            // needs coordinates.
            if (!item.isAdView() && item.getGeometry() != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds the pager for the address and its cached weather and adds it over the lock screen,
     * replacing an overlay that is already shown.
     */
    private void showLockScreen() {
        // Removing first keeps at most one overlay window and one clock receiver alive at a time.
        removeLockScreen();

        Address address = getLockScreenAddress();
        WeatherEntity weather = null;
        String locationName = "";
        if (address != null) {
            locationName = address.getFormatted_address();
            weather = ApplicationModules.getInstance().getWeatherData(this,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
        }
        // A null or empty name, or no usable address at all, falls back to the generic label.
        if (locationName == null || locationName.isEmpty()) {
            locationName = getString(R.string.txt_current_location);
        }

        pager = new ViewPager(this);
        // Without cached weather the pager gets a plain black background. The adapter still
        // receives the null weather.
        if (weather != null && weather.getCurrently() != null) {
            pager.setBackgroundResource(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));
        } else {
            pager.setBackgroundColor(Color.BLACK);
        }
        adapter = new LockScreenPagerAdapter(this, weather, locationName, this, this, this,
                new NotificationChecker(this), pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        int type;
        // From Android O, apps may no longer add TYPE_PHONE windows, and TYPE_APPLICATION_OVERLAY
        // is the overlay type there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_SHOW_WHEN_LOCKED puts the window above the keyguard. LAYOUT_IN_SCREEN with
        // FULLSCREEN lets it cover the whole screen, status bar area included.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(pager, params);
        } catch (Exception e) {
            // Without the overlay permission the window is refused; nothing is shown.
            DebugLog.loge(e);
            // Clearing the fields keeps removeLockScreen from calling removeView on a window that
            // was never added.
            adapter.unregisterTimeReceiver();
            adapter = null;
            pager = null;
        }
    }

    /**
     * Removes the overlay, if shown, and releases the adapter's clock receiver.
     */
    private void removeLockScreen() {
        if (adapter != null) {
            adapter.unregisterTimeReceiver();
            adapter = null;
        }
        if (pager != null) {
            // removeView throws when the view is no longer attached. The error is logged and pager
            // is still cleared.
            try {
                windowManager.removeView(pager);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            pager = null;
        }
    }

    @Override
    public void onUnlocked() {
        removeLockScreen();
    }

    @Override
    public void onUserTouch() {
        // A slide on the unlock bar must not turn the page.
        if (pager != null) {
            pager.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void handleItemClick(View view, boolean value) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.iv_camera_lock) {
            Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // A service context can only start an activity in a new task.
            camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(camera);
            } catch (ActivityNotFoundException e) {
                DebugLog.loge(e);
            }
            // The overlay is removed even when no camera app could be started.
            removeLockScreen();
        } else if (id == R.id.iv_share_details_lock) {
            AppStoreHelper.shareApp(this);
            removeLockScreen();
        } else if (id == R.id.iv_rate_details_lock) {
            AppStoreHelper.openAppStore(this);
            removeLockScreen();
        }
    }
}
