/*
 * Runs the saved address list: tapping a saved row finishes with that address's name, edit mode
 * selects rows for deletion, and a typed name runs a geocode request whose results can be added.
 * Storage in ApplicationModules is what counts: after each add or delete, onDataChanged reloads
 * the in-memory list from it, marks the change and broadcasts it. The result intent carries the
 * chosen name and, if anything changed during the visit, the change flag that makes MainActivity
 * rebuild its pages.
 */
package com.torvavel.weather.forecast.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvavel.weather.forecast.app.adapters.LocationAdapter;
import com.torvavel.weather.forecast.app.adapters.SearchLocationAdapter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.models.address.AddressLocation;
import com.torvavel.weather.forecast.app.models.address.CurrentLocation;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.network.RequestType;
import com.torvavel.weather.forecast.app.network.UrlBuilder;
import com.torvavel.weather.forecast.app.network.VolleyRequests;
import com.torvavel.weather.forecast.app.network.WeatherListener;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ActivityListener;
import com.tntstudio.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * Saved addresses: choose one (returned as KEY_FORMATTED_ADDRESS), delete one or a selection, and
 * add places found by name through the geocode request. Any change to the list is returned as
 * KEY_ADDRESS_LIST_BE_CHANGED.
 */
public class MyLocationActivity extends AppCompatActivity implements View.OnClickListener,
        LocationAdapter.OnDataChangedListener, WeatherListener {

    /**
     * Extra keys that MainActivity.onActivityResult reads under the same strings.
     */
    public static final String KEY_FORMATTED_ADDRESS = "KEY_FORMATTED_ADDRESS";
    public static final String KEY_ADDRESS_LIST_BE_CHANGED = "KEY_ADDRESS_LIST_BE_CHANGED";
    private static final String TAG_SEARCH_LOCATION = "TAG_SEARCH_LOCATION";

    private EditText searchText;
    private ListView searchListView;
    private ImageView deleteSelectedButton;
    private LocationAdapter locationAdapter;
    private SearchLocationAdapter searchAdapter;
    private ArrayList<Address> addresses = new ArrayList<>();
    private ArrayList<Address> searchResults = new ArrayList<>();
    /**
     * Mirrors the adapter's selection mode; back leaves this mode before it leaves the screen.
     */
    private boolean selectionMode = false;
    /**
     * Set on the first add or delete and never cleared, so every later result reports the change.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        searchText = (EditText) findViewById(R.id.et_search_my_location);
        searchListView = (ListView) findViewById(R.id.lv_search_my_location);
        deleteSelectedButton = (ImageView) findViewById(R.id.iv_delete_selected_my_location);
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);

        findViewById(R.id.iv_back_my_location).setOnClickListener(this);
        findViewById(R.id.iv_edit_my_location).setOnClickListener(this);
        findViewById(R.id.iv_search_my_location).setOnClickListener(this);
        deleteSelectedButton.setOnClickListener(this);

        // The keyboard's search action runs the same search as the search icon; other actions fall
        // through to default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchLocation();
                    return true;
                }
                return false;
            }
        });

        // The adapter is given this list object, so onDataChanged refills it in place rather than
        // replacing it.
        addresses.addAll(ApplicationModules.getSavedAddressList(this));
        locationAdapter = new LocationAdapter(this, addresses, false, savedListListener, this);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.setAdapter(locationAdapter);

        searchAdapter = new SearchLocationAdapter(this, searchResults, searchListListener);
        searchListView.setAdapter(searchAdapter);
    }

    /**
     * A saved row was tapped (outside selection mode): it is returned to the caller.
     */
    private final ActivityListener savedListListener = new ActivityListener() {
        @Override
        public void onDayItemClick(View view, int position, boolean value) {
            // Positions outside the current list are ignored.
            if (position < 0 || position >= addresses.size()) {
                return;
            }
            // The intent also carries the change flag when addresses were added or removed, so
            // MainActivity rebuilds its pages before selecting.
            Intent returnIntent = buildResultIntent();
            returnIntent.putExtra(KEY_FORMATTED_ADDRESS, addresses.get(position).getFormatted_address());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    };

    /**
     * A search result was picked: it is saved and shown in the saved list.
     */
    private final ActivityListener searchListListener = new ActivityListener() {
        @Override
        public void onDayItemClick(View view, int position, boolean value) {
            if (position < 0 || position >= searchResults.size()) {
                return;
            }
            addAddress(searchResults.get(position));
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_my_location:
                onBackPressed();
                break;
            case R.id.iv_edit_my_location:
                setSelectionMode(!selectionMode);
                break;
            case R.id.iv_delete_selected_my_location:
                // In selection mode the adapter's dialog removes every selected address.
                if (!locationAdapter.isSelectionEmpty()) {
                    locationAdapter.showDeleteDialog(0);
                }
                break;
            case R.id.iv_search_my_location:
                searchLocation();
                break;
        }
    }

    private void setSelectionMode(boolean selection) {
        selectionMode = selection;
        locationAdapter.setSelectionMode(selection);
        // The delete button is shown only in selection mode.
        deleteSelectedButton.setVisibility(selection ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the adapter after it removed one address (from its list and storage) or the
     * selected ones (from storage only), and here after a search result was saved; the list is
     * reloaded from storage so both keep one order.
     */
    @Override
    public void onDataChanged() {
        // The list is cleared and refilled from storage rather than edited, so the shown order
        // matches what ApplicationModules returns.
        addresses.clear();
        addresses.addAll(ApplicationModules.getSavedAddressList(this));
        locationAdapter.notifyDataSetChanged();
        addressListChanged = true;
        // The broadcast also reaches MainActivity, which rebuilds its pages while this screen is
        // still open.
        WeatherUtils.notifyAddressListChanged(this);
    }

    private void addAddress(Address address) {
        // A result whose name equals a saved one is not added again; the search is only cleared.
        // Saved entries with no name never match.
        for (Address saved : addresses) {
            if (saved.getFormatted_address() != null
                    && saved.getFormatted_address().equals(address.getFormatted_address())) {
                clearSearch();
                return;
            }
        }
        ApplicationModules.getInstance().addAddress(this, address);
        clearSearch();
        onDataChanged();
    }

    private void clearSearch() {
        searchText.setText("");
        searchResults.clear();
        searchAdapter.notifyDataSetChanged();
        searchListView.setVisibility(View.GONE);
    }

    private void searchLocation() {
        // The name is trimmed, so a blank name is refused with a toast before any network check.
        String name = searchText.getText().toString().trim();
        if (name.isEmpty()) {
            UtilsLib.showToast(this, getString(R.string.msg_enter_location_name));
            return;
        }
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }
        new VolleyRequests().getWithListener(UrlBuilder.buildGeocodeUrl(name), TAG_SEARCH_LOCATION,
                true, this, RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onResult(RequestType requestType, String result, String extra) {
        if (requestType != RequestType.ADDRESS_DETAILS || isFinishing()) {
            return;
        }
        // Old results are cleared first, so a failed or empty answer leaves the list empty and
        // hidden.
        searchResults.clear();
        try {
            CurrentLocation location = new Gson().fromJson(result, CurrentLocation.class);
            if (location != null && location.getResults() != null) {
                for (AddressLocation item : location.getResults()) {
                    // Results lacking a name or coordinates are skipped, since addresses are
                    // matched by name and the radar key is built from the coordinates.
                    if (item.getFormatted_address() == null || item.getGeometry() == null
                            || item.getGeometry().getLocation() == null) {
                        continue;
                    }
                    Address address = new Address();
                    address.setFormatted_address(item.getFormatted_address());
                    address.setGeometry(item.getGeometry());
                    searchResults.add(address);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged; the then empty list gets the not-found toast.
            DebugLog.loge(e);
        }
        searchAdapter.notifyDataSetChanged();
        if (searchResults.isEmpty()) {
            searchListView.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.msg_location_not_found));
        } else {
            searchListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        if (requestType != RequestType.ADDRESS_DETAILS || isFinishing()) {
            return;
        }
        // Error code 201 gets the no-network message; every other code gets the not-found message.
        if (errorCode == 201) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
        } else {
            UtilsLib.showToast(this, getString(R.string.msg_location_not_found));
        }
    }

    private Intent buildResultIntent() {
        Intent returnIntent = new Intent();
        // Only a changed list adds the flag; a plain selection carries just the name.
        if (addressListChanged) {
            returnIntent.putExtra(KEY_ADDRESS_LIST_BE_CHANGED, true);
        }
        return returnIntent;
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            setSelectionMode(false);
            return;
        }
        // Leaving without a change returns RESULT_CANCELED, which MainActivity ignores.
        if (addressListChanged) {
            setResult(Activity.RESULT_OK, buildResultIntent());
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
