/*
 * Binds each DataDay to an item_day row showing a formatted date, a weather icon and rounded min
 * and max temperatures in the chosen unit. The date is underlined only when an ActivityListener is
 * supplied. Taps go to two optional listeners: a tap on the whole row goes to the
 * ItemClickHandler, and a tap on the date label goes to the ActivityListener with the row index.
 * The adapter keeps the list reference it was given, so a caller that changes that list must
 * notify the adapter itself.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.models.weather.DataDay;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ActivityListener;
import com.torvavel.weather.forecast.app.weather.ItemClickHandler;
import com.tntstudio.weather.R;

import java.util.ArrayList;

/**
 * Daily forecast rows. The stored temperatures are Fahrenheit and converted for display
 * when Celsius is chosen.
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private boolean useCelsius;
    private ItemClickHandler dayClickListener;
    private ActivityListener itemClickListener;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean useCelsius, ItemClickHandler listener, ActivityListener itemClickListener){
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.useCelsius = useCelsius;
        this.dayClickListener = listener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_day, viewGroup, false);
        return new DayViewHolder(v);
    }

    public class DayViewHolder extends RecyclerView.ViewHolder{
        public TextView tvDay, tvMinTemperature, tvMaxTemperature;
        public ImageView ivIcon;
        public RelativeLayout rlDay;

        public DayViewHolder(View v){
            super(v);
            tvDay = v.findViewById(R.id.tvDayItem);
            tvMinTemperature = v.findViewById(R.id.tvMinTemperature);
            tvMaxTemperature = v.findViewById(R.id.tvMaxTemperature);
            ivIcon = v.findViewById(R.id.ivIconDay);
            rlDay = v.findViewById(R.id.rl_day);
        }
    }

    @Override
    public void onBindViewHolder(DayViewHolder dayViewHolder, final int i) {
        DataDay day = days.get(i);

        // The date is formatted for the timeZoneId given to the constructor, not for any zone
        // stored on the day.
        String dateText = WeatherUtils.formatDate(day.getTime(), timeZoneId, context);
        // The underline marks the date as tappable only when a listener exists to receive the tap.
        // On API 24 (N) and later, the two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY is
        // used, because the one-argument form is deprecated there.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dayViewHolder.tvDay.setText(Html.fromHtml("<u>" + dateText + "</u>", Html.FROM_HTML_MODE_LEGACY));
            else
                dayViewHolder.tvDay.setText(Html.fromHtml("<u>" + dateText + "</u>"));
        } else {
            dayViewHolder.tvDay.setText(dateText);
        }
        dayViewHolder.ivIcon.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));

        // Both unit versions are computed for every row, though only one pair is shown. Math.round
        // on a double returns a long, so a value such as 71.5 becomes 72 and 71.4 becomes 71.
        long maxC = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMax()));
        long minC = Math.round(WeatherUtils.convertFahrenheitToCelsius(day.getTemperatureMin()));
        long maxF = Math.round(day.getTemperatureMax());
        long minF = Math.round(day.getTemperatureMin());

        if (useCelsius) {
            // Values from 0 to 9 are padded to two characters, so 7 shows as "07". Negatives are
            // not padded, so -3 stays "-3", and 12 stays "12".
            if (minC < 10 && minC >= 0) dayViewHolder.tvMinTemperature.setText("0" + minC);
            else dayViewHolder.tvMinTemperature.setText("" + minC);

            if (maxC < 10 && maxC >= 0) dayViewHolder.tvMaxTemperature.setText("0" + maxC);
            else dayViewHolder.tvMaxTemperature.setText(maxC + "");
        } else {
            if (maxF < 10 && maxF >= 0) dayViewHolder.tvMaxTemperature.setText("0" + maxF);
            else dayViewHolder.tvMaxTemperature.setText("" + maxF);

            if (minF < 10 && minF >= 0) dayViewHolder.tvMinTemperature.setText("0" + minF);
            else dayViewHolder.tvMinTemperature.setText("" + minF);
        }

        // Listeners are reattached on every bind because holders are recycled across positions.
        // The date listener captures i, so it reports the position this row had when it was bound.
        dayViewHolder.rlDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayClickListener != null) dayClickListener.handleItemClick(view, false);
            }
        });
        dayViewHolder.tvDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) itemClickListener.onDayItemClick(view, i, false);
            }
        });
    }
    @Override
    public int getItemCount() {
        return days.size();
    }
}
