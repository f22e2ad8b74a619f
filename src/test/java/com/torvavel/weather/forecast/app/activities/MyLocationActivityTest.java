package com.torvavel.weather.forecast.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.MainActivity;
import com.torvavel.weather.forecast.app.ProxyStandIn;
import com.torvavel.weather.forecast.app.adapters.LocationPagerAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.models.location.Geometry;
import com.torvavel.weather.forecast.app.models.location.Location;
import com.tntstudio.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the main screen's address, list, search through the proxy stand-in, add two places,
 * delete one through the dialog, choose the other; the main pager shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {

    @Test
    public void searchAddTwoDeleteOneChooseTheOther() throws Exception {
        ProxyStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // Stored before MainActivity is built, so its setup already sees the flag and the one
        // saved address.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Address hanoi = new Address();
        hanoi.setFormatted_address("Hanoi, Vietnam");
        hanoi.setGeometry(new Geometry(new Location(21.0278, 105.8342)));
        ApplicationModules.getInstance().addAddress(context, hanoi);

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.tv_address_main).performClick();
        Intent started;
        // The main screen may have started other activities first; they are skipped until
        // MyLocationActivity turns up, or the queue runs out and started is null.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !MyLocationActivity.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);

        // Built with the started Intent, so any extras the main screen put in it reach the screen
        // under test.
        ActivityController<MyLocationActivity> controller = Robolectric.buildActivity(MyLocationActivity.class, started).setup();
        MyLocationActivity activity = controller.get();
        assertEquals(List.of("Hanoi, Vietnam"), savedRows(activity));

        // With the field still empty, search only shows the prompt toast.
        activity.findViewById(R.id.iv_search_my_location).performClick();
        assertEquals(activity.getString(R.string.msg_enter_location_name), ShadowToast.getTextOfLatestToast());
        search(activity, "Atlantis");
        String notFound = activity.getString(R.string.msg_location_not_found);
        // Volley answers arrive on the main looper, so the test polls for up to 15 s until the
        // not-found toast replaces the prompt.
        assertTrue(ProxyStandIn.idleUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 15000));

        pickFirstResult(activity, "Paris");
        pickFirstResult(activity, "Rio de Janeiro");
        // New places are appended after the seeded one, in the order they were added.
        assertEquals(List.of("Hanoi, Vietnam", "Paris, France", "Rio de Janeiro, Brazil"), savedRows(activity));
        assertEquals(-22.9068, ApplicationModules.getAddressList(context).get(2).getGeometry().getLocation().getLat(), 1e-4);

        row(activity, "Paris, France").findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is never true, so this runs the looper for 100 ms to let the delete and
        // the list refresh finish before the rows are read.
        ProxyStandIn.idleUntil(() -> false, 100);
        assertEquals(List.of("Hanoi, Vietnam", "Rio de Janeiro, Brazil"), savedRows(activity));
        assertEquals(2, ApplicationModules.getAddressList(context).size());

        // Tapping a row selects that place; the asserts below expect the screen to finish with
        // RESULT_OK.
        row(activity, "Rio de Janeiro, Brazil").findViewById(R.id.ll_my_location).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Rio de Janeiro, Brazil", result.getStringExtra(MyLocationActivity.KEY_FORMATTED_ADDRESS));
        // The flag is true because a place was both added and deleted on this visit.
        assertTrue(result.getBooleanExtra(MyLocationActivity.KEY_ADDRESS_LIST_BE_CHANGED, false));

        // Delivers the result to the main screen as if returning to it; the pager should then hold
        // Hanoi and Rio de Janeiro.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        ProxyStandIn.idleUntil(() -> false, 100);
        ViewPager pager = main.findViewById(R.id.view_pager_main);
        assertEquals(2, ((LocationPagerAdapter) pager.getAdapter()).getAddressCount());
        assertEquals("Rio de Janeiro, Brazil", ((TextView) main.findViewById(R.id.tv_address_main)).getText().toString());
        controller.destroy();
        mainController.pause().stop().destroy();
    }

    private static void search(MyLocationActivity activity, String name) {
        EditText field = activity.findViewById(R.id.et_search_my_location);
        field.setText(name);
        // Sends IME_ACTION_SEARCH, the action the keyboard's search key sends, without a soft
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void pickFirstResult(MyLocationActivity activity, String name) throws Exception {
        search(activity, name);
        ListView results = activity.findViewById(R.id.lv_search_my_location);
        // Waits up to 15 s until the results list is visible and has at least one row.
        assertTrue(ProxyStandIn.idleUntil(() -> results.getVisibility() == View.VISIBLE
                && results.getAdapter().getCount() > 0, 15000));
        // Builds the row for position 0 straight from the adapter, so the ListView needs no layout
        // pass.
        View first = results.getAdapter().getView(0, null, results);
        // Checks that the first result belongs to this query, not to an earlier search.
        assertTrue(((TextView) first.findViewById(R.id.tv_info_location_search)).getText().toString().startsWith(name));
        first.findViewById(R.id.ll_item_search).performClick();
        ProxyStandIn.idleUntil(() -> false, 100);
    }

    private static List<String> savedRows(MyLocationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_my_location);
        // The RecyclerView creates child rows only during layout, so it is measured and laid out
        // at 480×800 first; rows below 800 px would not be returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return rows;
    }

    private static View row(MyLocationActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.rv_my_location);
        // Child index equals row position because savedRows has just laid the list out from the
        // top.
        int index = savedRows(activity).indexOf(text);
        // The row text is the failure message, so a missing row is named in the test output.
        assertTrue(text, index >= 0);
        return list.getChildAt(index);
    }
}
