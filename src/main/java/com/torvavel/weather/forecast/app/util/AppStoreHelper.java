/*
 * Sends the user to store pages and shares the app link. Each of the three open methods tries a
 * market: URI first. Only when no activity handles it (ActivityNotFoundException) does it retry
 * the same intent with the matching https store page, and any failure of that retry is ignored.
 * shareApp asks createShareIntent for one intent per app key, keeps the ones that resolved to an
 * installed activity, and starts a chooser built from them.
 */
package com.torvavel.weather.forecast.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppStoreHelper {
    public static void openAppStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a non-Activity context, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.dailyforecast.weather"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent object is reused with only its data changed, so the flag carries
            // over to the fallback.
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://developer?id=Sample+Apps+Studio"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Studio"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static void openAlternateAppStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.dailyforecastpro.weather"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecastpro.weather"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static void shareApp(Context context) {
        if (context != null) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            // Keys are matched as substrings of lowercased package or activity names, in this
            // order; the first key that resolves becomes the chooser's base intent.
            for (String app : new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"}) {
                Intent shareIntent = createShareIntent(context, app);
                if (shareIntent != null)
                    targetedShareIntents.add(shareIntent);
            }
            // When none of the apps is installed, no chooser is shown.
            if (!targetedShareIntents.isEmpty()) {
                try {
                    // remove(0) makes the first intent the chooser's base, and the rest are
                    // offered beside it as initial intents; with three matches, that is one base
                    // and two extras.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()])
                    );
                    context.startActivity(chooserIntent);
                } catch (Exception ex) {
                }
            }
        }
    }

    // Builds a share intent targeted at the first installed activity whose package or name contains the app key.
    private static Intent createShareIntent(Context context, String app) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        if (app.equals("gmail"))
            intent.setType("*/*");
        else
            intent.setType("text/plain");
        boolean found = false;
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            // Only the first matching activity is used: its package pins the intent, and the
            // subject and link text are added to it.
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(app) || info.activityInfo.name
                        .toLowerCase().contains(app)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com" +
                            ".dailyforecast.weather");
                    intent.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            // Null when no activity handling ACTION_SEND of this type matches the key, or when
            // none handles it at all.
            if (!found)
                return null;
            return intent;
        }
        return null;
    }
}
