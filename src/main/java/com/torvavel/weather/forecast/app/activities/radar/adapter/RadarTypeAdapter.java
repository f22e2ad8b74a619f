/*
 * Shows the available radar types as tappable tiles and highlights the one whose type string
 * matches the current selection. The adapter only reports taps to its listener. The selection
 * changes through setSelectedType, which redraws every row, so the highlight moves only when the
 * owner calls it.
 */
package com.torvavel.weather.forecast.app.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.activities.radar.view.OnRadarTypeSelectedListener;
import com.torvavel.weather.forecast.app.models.radar.RadarType;
import com.tntstudio.weather.R;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.TypeViewHolder> {

  private List<RadarType> radarTypes;
  private OnRadarTypeSelectedListener listener;
  private Context context;
  /**
   * Type string of the highlighted tile, compared against each RadarType's type with letter case
   * ignored.
   */
  private String selectedType;

  public RadarTypeAdapter(Context context, List<RadarType> radarTypes,
      OnRadarTypeSelectedListener listener, String selectedType) {
    this.context = context;
    this.radarTypes = radarTypes;
    this.listener = listener;
    this.selectedType = selectedType;
  }

  /**
   * Rebinds every row rather than just the old and new tiles, because the adapter does not track
   * which position held the previous selection.
   */
  public void setSelectedType(String selectedType) {
    this.selectedType = selectedType;
    notifyDataSetChanged();
  }

  @Override public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
    return new TypeViewHolder(itemView);
  }

  @Override public void onBindViewHolder(TypeViewHolder holder, int position) {
    final RadarType radarType = radarTypes.get(position);
    holder.titleView.setText(radarType.title);
    // The matching tile gets the active icon, active background and black text, and every other
    // tile gets the plain versions. Both branches set all three, so a recycled holder never keeps
    // the other state.
    if (radarType.type.equalsIgnoreCase(selectedType)) {
      holder.iconView.setImageResource(radarType.iconActive);
      holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
      holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
    } else {
      holder.iconView.setImageResource(radarType.icon);
      holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar);
      holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
    }
    // The click listener is replaced on each bind and captures this position's RadarType, so a
    // recycled holder reports the type it currently shows.
    holder.containerView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.onRadarTypeSelected(radarType);
      }
    });
  }

  /**
   * Every row uses the same layout, so one view type covers all positions.
   */
  @Override public int getItemViewType(int position) {
    return 0;
  }

  @Override public int getItemCount() {
    return radarTypes.size();
  }

  public class TypeViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    ImageView iconView;
    ViewGroup containerView;

    public TypeViewHolder(View itemView) {
      super(itemView);
      titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
      iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
      containerView = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
    }
  }
}
