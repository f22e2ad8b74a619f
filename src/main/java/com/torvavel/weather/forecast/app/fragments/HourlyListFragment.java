/*
 * Shows a list of hourly forecasts passed in its argument bundle, under a toolbar, an address line
 * and an hourly title. onCreateView inflates the layout and calls initViews, which installs the
 * toolbar, attaches the shared banner ad, reads the hours, timezone, offset and address name from
 * the arguments, and builds a WeatherDetailsAdapter in hourly mode over adapterItems. The adapter
 * takes the temperature, distance and 12-hour flags when it is constructed. For that reason the
 * temperature, distance and time-format callbacks each build a fresh adapter over the same
 * adapterItems list and attach it to the list view.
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
import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.util.AdHelper;
import com.torvavel.weather.forecast.app.weather.WeatherConstants;
import com.tntstudio.weather.R;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment {
    /**
     * The adapter holds this list object; refreshHourlyList changes its contents in place.
     */
    private ArrayList<Object> adapterItems = new ArrayList<>();
    private WeatherDetailsAdapter adapter;

    private ArrayList<DataHour> hours = new ArrayList<>();

    private View rootView;
    private Toolbar toolbar;
    private TextView addressText, hourlyTimeText;
    private ListView hourlyList;
    private String timezone;
    private String addressName;
    /**
     * Stays 0 until initViews reads KEY_OFFSET; it is then passed unchanged to every adapter built
     * here.
     */
    private int offset = 0;
    private LinearLayout bannerLayout;


    public HourlyListFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // The shared counter goes up on each inflation of this view.
        WeatherConstants.viewCount++;
        initViews();
        return rootView;
    }

    /**
     * When the bundle has no hour list, adapterItems keeps whatever it already held, which on a
     * first run is nothing, so initViews then hides the list.
     */
    private void refreshHourlyList() {
        if (hours != null) {
            adapterItems.clear();
            adapterItems.addAll(hours);
        }
    }

    private void initViews() {
        // The views are looked up first, then the toolbar becomes the host's action bar; the casts
        // require the host to be an AppCompatActivity.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        hourlyTimeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBannerAd();

        Bundle bundle = getArguments();
        // The hour list is read and copied into adapterItems before the adapter exists, so the
        // adapter starts with the full list.
        hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        refreshHourlyList();

        timezone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // The title comes from a string resource, so it follows the device locale.
        hourlyTimeText.setText(getContext().getString(R.string.title_hourly_weather));

        // In hourly mode the items go in the adapter's second argument with null in the third; the
        // unit flags are read now and fixed for this adapter.
        adapter = new WeatherDetailsAdapter(getActivity(), adapterItems, null, timezone, offset, WeatherConstants.hourlyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The visibility is chosen only after the adapter is attached and notified. An empty list
        // is hidden and the host switches to the search-location background.
        if (adapterItems.size() == 0) {
            hourlyList.setVisibility(View.GONE);
            activity.changeBackground(R.drawable.bg_search_location);
        } else {
            hourlyList.setVisibility(View.VISIBLE);
        }
    }

    public void setupBannerAd() {
        // Moves the banner view held in WeatherConstants.bannerAdView into this fragment's bottom
        // layout.
        AdHelper.attachBannerAd(bannerLayout, WeatherConstants.bannerAdView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The new Fahrenheit flag reaches the list only through a new adapter, because the old one
        // captured the flag when it was built.
        adapter = new WeatherDetailsAdapter(getActivity(), adapterItems, null, timezone, offset, WeatherConstants.hourlyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same rebuild, so the list picks up the new distance flag.
        adapter = new WeatherDetailsAdapter(getActivity(), adapterItems, null, timezone, offset, WeatherConstants.hourlyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        // Rebuilt so the hour labels use the new 12-hour flag, which the previous adapter held as
        // a fixed constructor value.
        adapter = new WeatherDetailsAdapter(getActivity(), adapterItems, null, timezone, offset, WeatherConstants.hourlyType, isFahrenheitTemperature(), isKilometerDistance(), isTimeFormat12h());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
