/*
 * Lists saved addresses in two modes. In normal mode each row shows a delete icon, and a row tap
 * is forwarded to the ActivityListener with its position. In selection mode the icon is hidden,
 * and taps toggle the row's formatted address in selectedAddresses, which tints selected rows.
 * Deletion goes through a confirmation dialog, then removes either one address by position or
 * every selected address from Preference storage. After that, OnDataChangedListener is notified.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.database.Preference;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.weather.ActivityListener;
import com.tntstudio.weather.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not positions, so two rows with the same formatted text
     * select and deselect together. getSelectedAddresses returns this live list, not a copy.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ActivityListener itemClickListener;
    private OnDataChangedListener dataChangedListener;

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ActivityListener itemClickListener, OnDataChangedListener dataChangedListener){
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.dataChangedListener = dataChangedListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Replaces the list reference without notifying, so highlights only change when rows are next
     * bound.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean selection) {
        this.selectionMode = selection;
        // Switching mode in either direction starts with an empty selection. The full refresh
        // redraws the delete icons and highlights of every row.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_location, viewGroup, false);
        return new LocationViewHolder(v);
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder{
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;
        public LocationViewHolder(View v) {
            super(v);
            addressText = v.findViewById(R.id.tvInfoLocation);
            deleteButton = v.findViewById(R.id.ivDelete);
            container = v.findViewById(R.id.ll_my_location);
        }
    }

    @Override
    public void onBindViewHolder(LocationViewHolder locationViewHolder, final int position) {
        // The background is reset first because a recycled holder may still carry the highlight of
        // a previously bound selected row.
        locationViewHolder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode){
            locationViewHolder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())){
                locationViewHolder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            locationViewHolder.deleteButton.setVisibility(View.VISIBLE);
        }

        locationViewHolder.addressText.setText(addresses.get(position).getFormatted_address());
        // The delete icon is GONE in selection mode, so this path opens the dialog in normal mode.
        // The dialog still checks selectionMode at the moment of confirmation.
        locationViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position);
            }
        });
        locationViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemClickListener is called without a null check, so normal-mode taps need a
                // non-null ActivityListener.
                if (selectionMode) toggleSelection(addresses.get(position).getFormatted_address());
                else itemClickListener.onDayItemClick(v, position, false);
            }
        });
    }

    /**
     * A second tap on the same address removes it again. notifyDataSetChanged redraws all rows
     * because the adapter does not track which positions hold that address.
     */
    private void toggleSelection(String address){
        if (selectedAddresses.contains(address)){
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    public void showDeleteDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectionMode) deleteSelectedAddresses();
                else deleteAddress(position);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Removes each selected address from storage by its string, but leaves the adapter's own
     * addresses list unchanged. The only signal of the change is the call to dataChangedListener,
     * which must be non-null.
     */
    private void deleteSelectedAddresses(){
        for (int i=0; i<selectedAddresses.size(); i++){
            Preference.removeAddressInDB(context, selectedAddresses.get(i));

        }
        selectedAddresses.clear();
        dataChangedListener.onDataChanged();
    }

    /**
     * The in-memory list and Preference storage are both removed by the same index, so they must
     * be in the same order. notifyItemRangeChanged rebinds the later rows so their captured
     * positions shift down. For example, removing index 1 of 4 leaves 3 items and rebinds from
     * position 1.
     */
    private void deleteAddress(int position) {
        addresses.remove(position);
        Preference.removeAddress(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        dataChangedListener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }
}
