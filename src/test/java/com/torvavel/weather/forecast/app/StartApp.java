package com.torvavel.weather.forecast.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README: "Start the app"): starts the proxy stand-in,
 * launches the manifest's launcher activity (or -Dstart.activity=SimpleName) in Robolectric as
 * Android would, lets the main looper run, and saves a PNG of the screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProxyStandIn.start();

        String name = System.getProperty("start.activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fallback when the package manager resolves no launcher activity; otherwise the loop
        // keeps the last one it returns.
        Class<? extends Activity> activityClass = MainActivity.class;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0)) {
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        }
        // An empty name, or one starting with "$", leaves the launcher choice in place.
        if (!name.isEmpty() && !name.startsWith("$")) {
            for (android.content.pm.ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                            android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
                // Matching on "." + name means "SettingActivity" matches
                // "x.activities.SettingActivity" but not "x.MySettingActivity"; if several names
                // match, the last one wins.
                if (info.name.endsWith("." + name)) {
                    activityClass = Class.forName(info.name).asSubclass(Activity.class);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        final View content = activity.findViewById(android.R.id.content);
        // The return value is ignored, so the screen is saved even if the text never shows;
        // MainActivity gets 15 s because it waits on network answers, other screens 1 s.
        ProxyStandIn.idleUntil(() -> shows(content, "Max"), activity instanceof MainActivity ? 15000 : 1000);
        // The condition is never true, so this just runs the looper for 500 ms, letting late
        // answers and posted work reach the views before drawing.
        ProxyStandIn.idleUntil(() -> false, 500);
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the view tree a fixed 480×854 size, matching the bitmap below
        // so the whole screen lands in it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        Bitmap bitmap = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and named by simple class name, so each
        // activity gets its own file, replaced on every run.
        File file = new File("target/start/" + activityClass.getSimpleName() + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }

    /**
     * Depth-first search over the view tree. Only a TextView that isShown (itself and every
     * ancestor visible) and whose text contains the given string counts; null text becomes "null"
     * through String.valueOf.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && String.valueOf(((android.widget.TextView) view).getText()).contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
