/*
 * Backs an adapter-view list of address search results, showing each Address's formatted text and
 * forwarding row taps to the ActivityListener with the position. Row views are reused through
 * convertView. A SearchViewHolder stored in each view's tag means findViewById runs only when a
 * view is first inflated.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.weather.ActivityListener;
import com.tntstudio.weather.R;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private ActivityListener itemClickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ActivityListener itemClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are tied to list order rather than to the
        // address.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder searchViewHolder;
        if (convertView == null){
            searchViewHolder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the item layout's root layout params are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            searchViewHolder.tvAddress = convertView.findViewById(R.id.tv_info_location_search);
            searchViewHolder.llItem = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(searchViewHolder);
        }
        else
            searchViewHolder = (SearchViewHolder) convertView.getTag();

        Address address = addresses.get(position);
        searchViewHolder.tvAddress.setText(address.getFormatted_address());

        // The listener is reset on every call because a reused convertView may last have shown a
        // different position.
        searchViewHolder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemClickListener is called without a null check, so taps need a non-null
                // ActivityListener.
                itemClickListener.onDayItemClick(v,position,false);
            }
        });
        return convertView;
    }
    public class SearchViewHolder{
        TextView tvAddress;
        LinearLayout llItem;
    }
}
