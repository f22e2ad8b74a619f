/*
 * Common activity base that hides the keyboard on taps outside a text field, holds a dialog,
 * forwards activity results to fragments and listens for unit-setting changes. onCreate registers
 * the activity as a temperature and distance listener, and onDestroy dismisses the dialogs and
 * unregisters it. Subclasses that override either method must call super to keep registration
 * balanced. The unit callbacks and onViewAttached are empty hooks for subclasses.
 */
package com.torvavel.weather.forecast.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.state.current.CurrentStateListener;
import com.torvavel.weather.forecast.app.weather.state.forecast.ForecastStateListener;
import com.torvavel.weather.forecast.app.weather.WeatherConstants.DistanceSetting;
import com.torvavel.weather.forecast.app.weather.WeatherConstants.TemperatureSetting;

public abstract class BaseActivity extends AppCompatActivity
    implements ActivityView, ForecastStateListener, CurrentStateListener {

    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    // Hides the soft keyboard when a touch ends outside the focused text field
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before and after the normal dispatch; the check runs only if a text field
        // was focused before the event and some view is still focused afterwards.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        View v2 = getCurrentFocus();
        if (view instanceof EditText && v2 != null) {
            int[] l = new int[2];
            v2.getLocationOnScreen(l);
            // Converts raw screen coordinates into the focused view's parent coordinates. For a
            // view with left 20 whose screen x is 120, a raw x of 150 gives 150 + 20 - 120 = 50,
            // which counts as inside when the view's right edge is past 50.
            float x = ev.getRawX() + v2.getLeft() - l[0];
            float y = ev.getRawY() + v2.getTop() - l[1];
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < v2.getLeft() || x >= v2.getRight() || y < v2.getTop() || y > v2.getBottom())) {
                // Any failure while hiding the keyboard is ignored, so the dispatch result is
                // still returned.
                try {
                    InputMethodManager manager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                            0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMaterialDialog();
        TemperatureSetting.addListener(this);
        DistanceSetting.addListener(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to every non-null fragment before the activity's own handling.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initMaterialDialog() {
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    public void onViewAttached() {
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A failure to dismiss is ignored so teardown can continue.
     */
    public void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public Context getActivityContext() {
        return this;
    }

    @Override public void onDistanceUnitChanged() {
    }

    @Override public void onTemperatureUnitChanged() {
    }

    /**
     * Dialogs are dismissed before their references are dropped, and both listeners are removed
     * before super.onDestroy runs.
     */
    @Override protected void onDestroy() {
        dismissProgressDialog();
        dismissMaterialDialog();
        materialDialog = null;
        progressDialog = null;
        TemperatureSetting.removeListener(this);
        DistanceSetting.removeListener(this);
        super.onDestroy();
    }
}
