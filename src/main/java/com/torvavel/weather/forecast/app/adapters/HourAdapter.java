/*
 * Binds each DataHour to a compact hourly cell showing an icon, a rounded temperature and a clock
 * time. Times are formatted through DateFormatHelper with the stored offset, in 24-hour "HH:mm" or
 * 12-hour "hh:mm a" form depending on is12Hour. Each cell forwards clicks to an optional
 * ItemClickHandler. It passes every touch event, with its position, to the ClockListener before
 * the click handling runs.
 */
package com.torvavel.weather.forecast.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.models.weather.DataHour;
import com.torvavel.weather.forecast.app.util.DateFormatHelper;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.torvavel.weather.forecast.app.weather.ClockListener;
import com.torvavel.weather.forecast.app.weather.ItemClickHandler;
import com.tntstudio.weather.R;

import java.util.ArrayList;

/**
 * Hourly forecast rows. Times are epoch seconds shifted by timeOffset, and temperatures are in
 * Fahrenheit unless converted to Celsius for display.
 */
public class HourAdapter extends RecyclerView.Adapter<HourAdapter.HourViewHolder> {
    protected Context context;
    private ArrayList<DataHour> hours;
    private int timeOffset = 0;
    private boolean useCelsius;
    private boolean is12Hour;
    private ItemClickHandler hourClickListener;
    private ClockListener touchListener;

    public HourAdapter (Context context, ArrayList<DataHour> hours, int offset, boolean useCelsius, boolean is12Hour, ItemClickHandler listener, ClockListener touchListener){
        this.context = context;
        this.timeOffset = offset;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.useCelsius = useCelsius;
        this.hourClickListener = listener;
        this.touchListener = touchListener;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourViewHolder(v);
    }

    public class HourViewHolder extends RecyclerView.ViewHolder{
        public TextView tvHour, tvTemperature;
        public ImageView ivIcon;
        private LinearLayout llHour;
        public HourViewHolder(View v){
            super(v);
            tvHour = v.findViewById(R.id.tvHourItem);
            tvTemperature = v.findViewById(R.id.tvTemperature);
            ivIcon = v.findViewById(R.id.ivIconHourly);
            llHour = v.findViewById(R.id.ll_hour);
        }
    }

    @Override
    public void onBindViewHolder(HourViewHolder hourViewHolder, final int i) {
        DataHour hour = hours.get(i);

        hourViewHolder.ivIcon.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));
        // Hourly temperatures round to whole degrees without the zero padding used by the daily
        // rows, so 4.4 shows as "4".
        if (useCelsius) hourViewHolder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(hour.getTemperature()))));
        else hourViewHolder.tvTemperature.setText(String.valueOf(Math.round(hour.getTemperature())));

        // getTime is multiplied by the long literal 1000L to turn seconds into milliseconds. The
        // long literal keeps the product in long arithmetic, so large epoch values do not
        // overflow.
        if (!is12Hour) hourViewHolder.tvHour.setText(DateFormatHelper.formatTimeWithPattern(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        else hourViewHolder.tvHour.setText(DateFormatHelper.formatTimeWithPattern(hour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));

        hourViewHolder.llHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hourClickListener != null) {
                    hourClickListener.handleItemClick(v, false);
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still fires.
        // touchListener is called without a null check, so this adapter needs a non-null
        // ClockListener or the first touch throws NullPointerException.
        hourViewHolder.llHour.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onItemTouch(v, i);
                return false;
            }
        });
    }
    @Override
    public int getItemCount() {
        return hours.size();
    }
}
