/*
 * Formats instants as text with Joda-Time. Most methods apply a fixed UTC offset given in
 * milliseconds, while the two current-time localized variants use the default zone. Pattern
 * methods take a Joda pattern. Localized methods read the primary locale from the context's
 * configuration and use it for the output, and forStyle("M-") prints a medium-length date with no
 * time. Each method logs any failure, including a null context or pattern, and returns an empty
 * string.
 */
package com.torvavel.weather.forecast.app.util;

import android.content.Context;
import android.os.Build;

import com.utility.DebugLog;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatHelper {
    /**
     * offsetMillis is an offset in milliseconds, not hours; for example 25200000 gives UTC+07:00. A
     * bad pattern or offset yields an empty string.
     */
    public static String formatTimeWithPattern(long timeInMillis, int offsetMillis, String dateTimePattern) {
        String result = "";
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offsetMillis);
            DateTime dt = new DateTime(timeInMillis, timeZone);
            // For example, time 0 with offset 25200000 and pattern "yyyy-MM-dd HH:mm" prints
            // "1970-01-01 07:00".
            result = format.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatCurrentTimeWithPattern(int offsetMillis, String dateTimePattern) {
        String result = "";
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offsetMillis);
            // Same as formatTimeWithPattern, with the time taken at the moment of the call.
            DateTime dt = new DateTime(System.currentTimeMillis(), timeZone);
            result = format.print(dt);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    public static String formatTimeLocalized(long timeInMillis, int offsetMillis, Context context) {
        String result = "";
        try {
            Locale locale;
            // From API 24 the configuration holds a locale list, and its first entry is used;
            // older releases expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offsetMillis);
            DateTime dt = new DateTime(timeInMillis, timeZone);
            // "M-" means medium date style and no time style, so only the date is printed, in the
            // layout the locale chooses.
            DateTimeFormatter format = DateTimeFormat.forStyle("M-");
            result = format.withLocale(locale).print(dt);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }

    public static String formatTimeWithPatternLocalized(long timeInMillis, int offsetMillis, String
            dateTimePattern, Context context) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern).withLocale(locale);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offsetMillis);
            DateTime dt = new DateTime(timeInMillis, timeZone);
            result = format.print(dt);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }

    public static String formatCurrentTimeLocalized(Context context) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            // This is the current time in milliseconds; the formatter has no zone set, so Joda
            // prints it in its default time zone.
            long timeInMillis = Calendar.getInstance().getTime().getTime();
            DateTimeFormatter format = DateTimeFormat.forStyle("M-");
            result = format.withLocale(locale).print(timeInMillis);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }

    public static String formatCurrentTimeWithPatternLocalized(Context context, String
            dateTimePattern) {
        String result = "";
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = context.getResources().getConfiguration().locale;
            }
            long timeInMillis = Calendar.getInstance().getTime().getTime();
            // Unlike formatTimeWithPatternLocalized, no offset is applied here, so the default
            // zone is used.
            DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
            result = format.withLocale(locale).print(timeInMillis);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return result;
    }
}
