/*
 * Shows a list of daily forecasts handed to it in its argument bundle. onCreateView inflates the
 * layout and calls initViews, which installs the toolbar, attaches the shared banner ad and reads
 * the days, offset, timezone and address name from the arguments. The days are copied into
 * adapterItems, and a WeatherDetailsAdapter built in daily mode displays them. The adapter
 * receives the temperature, distance and 12-hour flags as constructor values, so each unit-change
 * callback builds a new adapter over the same adapterItems list.
 */
package com.torvavel.weather.forecast.app.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.adapters.WeatherDetailsAdapter;
import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.tntstudio.weather.R;

import java.util.ArrayList;

public class DayListFragment extends BaseWeatherFragment {

    /**
     * The list the adapter holds; refreshDayList refills this same object rather than replacing
     * it, so an adapter built over it sees the new contents.
     */
    private ArrayList<Object> adapterItems = new ArrayList<>();
    private WeatherDetailsAdapter adapter;
    private ArrayList<DataDay> days = new ArrayList<>();

    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private ListView listView;
    private String timezone;
    private String addressName;
    /**
     * Passed to the adapter unchanged together with timezone; stays 0 until initViews reads
     * KEY_OFFSET.
     */
    private int offset = 0;
    private LinearLayout bannerLayout;

    public DayListFragment() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // The shared counter goes up on every inflation of this view, not once per fragment
        // instance.
        WeatherConstants.viewCount++;
        initViews();
        return rootView;
    }

    /**
     * Copies the days into the adapter's list; the days list must be non-null here, since addAll
     * on null throws.
     */
    private void refreshDayList() {
        adapterItems.clear();
        adapterItems.addAll(days);
    }

    private void initViews() {
        // The views are looked up before the toolbar is installed as the host's action bar; the
        // casts that follow require the host to be an AppCompatActivity.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBannerAd();

        Bundle bundle = getArguments();
        // The arguments must carry a bundle; the day list, offset, timezone and address name all
        // come from it, and the address text is set as soon as the name is read.
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        refreshDayList();

        // For daily mode the items go in the adapter's third argument with null in the second, and
        // the unit flags are read now and fixed for this adapter's life.
        adapter = new WeatherDetailsAdapter(getActivity(), null, adapterItems, timezone, offset, WeatherConstants.dailyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        listView.setAdapter(adapter);

        // With no days the list is hidden and the host activity is asked to switch to the
        // search-location background; otherwise the list is shown.
        if (adapterItems.size() == 0) {
            listView.setVisibility(View.GONE);
            activity.changeBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void setupBannerAd() {
        // Places the banner view kept in WeatherConstants.bannerAdView into this fragment's bottom
        // layout.
        AdHelper.attachBannerAd(bannerLayout, WeatherConstants.bannerAdView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        // A new adapter is needed because the Fahrenheit flag was passed to the old one at
        // construction.
        adapter = new WeatherDetailsAdapter(getActivity(), null, adapterItems, timezone, offset, WeatherConstants.dailyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same rebuild for the distance flag. There is no time-format override here, so the
        // 12-hour flag stays as captured until one of these two callbacks rebuilds the adapter.
        adapter = new WeatherDetailsAdapter(getActivity(), null, adapterItems, timezone, offset, WeatherConstants.dailyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
