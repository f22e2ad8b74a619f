/*
 * Reports whether the app may post notifications by asking AppOpsManager about the notification op
 * for this app's uid and package. Releases before KitKat count as allowed, and any reflection
 * failure returns false.
 */
package com.torvavel.weather.forecast.app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return true;
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo applicationInfo = this.context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are hidden, so they are reached through reflection
            Class<?> appOpsClazz = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClazz.getMethod("checkOpNoThrow", Integer
                    .TYPE, Integer.TYPE, String.class);
            Field postNotificationValue = appOpsClazz.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the argument passed to get is ignored.
            int value = (Integer) postNotificationValue.get(Integer.class);
            int opMode = (Integer) checkOpNoThrowMethod.invoke(ops, value, uid, packageName);
            // Only MODE_ALLOWED counts; every other mode the call returns gives false.
            return opMode == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
