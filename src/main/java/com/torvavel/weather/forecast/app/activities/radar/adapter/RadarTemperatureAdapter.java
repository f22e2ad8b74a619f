/*
 * Fills a RecyclerView legend that pairs each radar model's minimum and maximum temperature with a
 * color swatch. The list and settings come in through the constructor and are read again on every
 * bind, so rows show whatever the list holds when they are rebound. The unit setting decides
 * whether the stored values are shown unchanged or converted and rounded, and the row position
 * alone picks the swatch color.
 */
package com.torvavel.weather.forecast.app.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.radar.RadarModel;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.tntstudio.weather.R;

import java.util.List;

public class RadarTemperatureAdapter extends RecyclerView.Adapter<RadarTemperatureAdapter.TemperatureViewHolder> {

  private AppSettings settings;
  private Context context;
  private List<RadarModel> radarModels;

  public RadarTemperatureAdapter(Context context, List<RadarModel> radarModels,
      AppSettings settings) {
    this.context = context;
    this.radarModels = radarModels;
    this.settings = settings;
  }

  @Override public TemperatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
    return new TemperatureViewHolder(itemView);
  }

  @Override public void onBindViewHolder(TemperatureViewHolder holder, int position) {

    // Only "C", in any letter case, shows the stored values unchanged, joined with an empty string
    // to make text; every other value takes the conversion branch.
    if (settings.temperature.equalsIgnoreCase("C")) {
      holder.minTemperatureView.setText(radarModels.get(position).minTemperature + "");
      holder.maxTemperatureView.setText(radarModels.get(position).maxTemperature + "");
    } else {
      // Converted values are rounded to whole degrees before formatting, so a converted 35.6 shows
      // as 36 and 35.4 as 35.
      long fMin = Math.round(WeatherUtils.convertToFahrenheit(radarModels.get(position).minTemperature));
      long fMax = Math.round(WeatherUtils.convertToFahrenheit(radarModels.get(position).maxTemperature));
      holder.minTemperatureView.setText(
          WeatherUtils.formatTemperature(fMin));
      holder.maxTemperatureView.setText(
          WeatherUtils.formatTemperature(fMax));
    }

    // Each band of rows in the legend gets its own color
    if (position >= 0 && position < 3) {
      // Positions fall into bands of three (0–2, 3–5 and so on), except that 18–19 has two rows
      // and 26–30 has five. Positions past 30 match no branch, so the swatch keeps the background
      // from the layout or from the holder's previous binding.
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.temp_color3));
    } else if (position >= 3 && position < 6) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.temp_color5));
    } else if (position >= 6 && position < 9) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.temp_color7));
    } else if (position >= 9 && position < 12) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.temp_color9));
    } else if (position >= 12 && position < 15) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color11));
    } else if (position >= 15 && position < 18) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color13));
    } else if (position >= 18 && position < 20) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color15));
    } else if (position >= 20 && position < 23) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color16));
    } else if (position >= 23 && position < 26) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color17));
    } else if (position >= 26 && position <= 30) {
      holder.colorView.setBackgroundColor(
          context.getResources().getColor(R.color.color18));
    }
  }

  /**
   * The row count is the live size of the shared list, so changes to that list show only after the
   * adapter is notified.
   */
  @Override public int getItemCount() {
    return radarModels.size();
  }

  /**
   * Looks up the two labels and the swatch container in the item_chart layout once, so binding
   * does not repeat the lookups.
   */
  public class TemperatureViewHolder extends RecyclerView.ViewHolder {
    TextView minTemperatureView;
    TextView maxTemperatureView;
    LinearLayout colorView;

    public TemperatureViewHolder(View itemView) {
      super(itemView);
      minTemperatureView =
          (TextView) itemView.findViewById(R.id.tv_temperature_chart_left);
      maxTemperatureView =
          (TextView) itemView.findViewById(R.id.tv_temperature_chart_right);
      colorView =
          (LinearLayout) itemView.findViewById(R.id.ll_temperature_chart);
    }
  }
}
