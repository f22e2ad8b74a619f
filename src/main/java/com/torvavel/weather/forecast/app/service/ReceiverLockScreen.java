/*
 * Restarts the lock screen service on screen-on or boot, but only when the network is up, no call
 * is ringing or active, and the lock-screen preference is on. Every other broadcast, or any of
 * these when a condition fails, only asks WeatherUtils to refresh the lock screen. The call state
 * is read from TelephonyManager only when phone-state permission is granted; otherwise the flags
 * keep their earlier values.
 */
package com.torvavel.weather.forecast.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.util.PermissionHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;

public class ReceiverLockScreen extends BroadcastReceiver {
    /**
     * Both flags start false for each new receiver object, and without phone-state permission they
     * are never changed.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // RINGING sets only isRinging; OFFHOOK clears it and sets isOffHook; IDLE clears both,
            // so a call that was answered and then ended lets the restart through again.
            switch (mTelephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isRinging = false;
                    isOffHook = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;

                    break;
            }
        }
        if (WeatherUtils.isNetworkAvailable(context)
                && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isOffHook && !isRinging
                && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                // Restart the lock screen service
                Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
                // Stopping first makes startService create the service anew, so its start-up runs
                // again instead of only delivering another start command.
                context.stopService(serviceIntent);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(serviceIntent);
            } catch (Exception e) {
                // A failure to stop or start the service is only logged, and the broadcast
                // finishes normally.
                DebugLog.loge(e);
            }

        } else {
            WeatherUtils.refreshLockScreen(context);
        }

    }


}
