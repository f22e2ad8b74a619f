/*
 * Supplies one WeatherFragment per saved address to a pager. When there are two or more addresses,
 * it adds a wrap-around copy at each end so paging can loop. getAddressIndex, reloadFragment and
 * updateFragmentData all map page positions to address indexes by the same rule; with three
 * addresses, pages 0 to 4 show addresses 2, 0, 1, 2, 0. Created fragments are cached in a
 * SparseArray keyed by page position and reused by later getItem and reload calls.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.torvavel.weather.forecast.app.fragments.WeatherFragment;
import com.torvavel.weather.forecast.app.models.location.Address;

import java.util.ArrayList;

public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Keyed by page position, not address index. A null entry means that page's fragment has not
     * been created yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean looping = true;

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list is replaced with an empty one, so the slot setup and getCount see zero
        // pages.
        if (this.addresses == null) this.addresses = new ArrayList<>();
        initFragmentSlots();


    }

    private void initFragmentSlots() {
        fragments.clear();
        int count = addresses.size();
        // With one address, the count stays 1 and no wrap copies exist. With zero addresses, no
        // slots are created.
        if ( count > 1) {
            count= count + 2;
        }
        for(int i=0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int addressIndex = getAddressIndex(position);
        if ( fragments.get(position) == null) {
            // The second argument is false only for page 1, the first real page, and true for all
            // other pages, including the wrap copy of the first address.
            fragments.put(position, WeatherFragment.newInstance(addresses.get(addressIndex), position != 1));
        }
        return fragments.get(position);
    }

    // Position 0 and position size + 1 are wrap-around copies of the last and first address.
    public int getAddressIndex(int position) {
        int addressIndex = 0;
        int length = addresses.size();
        // With a single address, position 0 maps to index 0 because length - 1 is 0.
        if (position == 0) addressIndex = length - 1;
        else if (position == length + 1) addressIndex = 0;
        else addressIndex = position - 1;
        return addressIndex;
    }

    @Override
    public int getCount() {
        int length = addresses.size();
        if ( length > 1 ) length = length +2;

        return length;
    }


    public void reloadFragment(int position) {
        int addressIndex=0;
        int length = addresses.size();
        boolean isValid = true;
        // Wrap-copy pages are never reloaded here; only real pages 1..size, or page 0 of a single
        // address, refresh their address and ad layout.
        if (position == 0) {
            addressIndex = length - 1;
            isValid = length == 1;
        }
        else if (position == length + 1) {
            addressIndex = 0;
            isValid = false;
        }
        else addressIndex = position - 1;

        if(fragments.get(position) != null && isValid) {
            WeatherFragment weatherFragment = (WeatherFragment) fragments.get(position);
            // The flag is true whenever the page shows the first address, which differs from
            // getItem's rule based on position.
            weatherFragment.loadAddress(addresses.get(addressIndex), addressIndex == 0);
            weatherFragment.updateAdLayout();
        }
    }

    /**
     * Unlike reloadFragment, this refreshes any cached page, including the wrap copies, and does
     * not update the ad layout.
     */
    public void updateFragmentData(int index) {
        int addressIndex = 0;
        int size = addresses.size();
        if (index == 0) addressIndex = size - 1;
        else if (index == size + 1) addressIndex = 0;
        else addressIndex = index - 1;

        if (fragments.get(index) != null) {
            WeatherFragment fragment = (WeatherFragment) fragments.get(index);
            fragment.loadAddress(addresses.get(addressIndex), addressIndex == 0);
        }
    }

    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }

    public void checkFragment(int current){
        try {
            if (fragments.get(current) != null) {
                WeatherFragment fragment = (WeatherFragment) fragments.get(current);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
