/*
 * Frame view holding the radar screen's temperature legend and a button that slides the legend in
 * and out. Construction inflates the layout, loads the radar models from the repository and passes
 * them, with the settings, to a RadarTemperatureAdapter in a vertical list. The unit label is
 * chosen from the same setting. Each click on the toggle flips a flag and animates the legend
 * container between shown and hidden.
 */
package com.torvavel.weather.forecast.app.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavel.weather.forecast.app.activities.radar.RadarTypeListener;
import com.torvavel.weather.forecast.app.activities.radar.adapter.RadarTemperatureAdapter;
import com.torvavel.weather.forecast.app.base.BaseFrameLayout;
import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.radar.RadarModel;
import com.torvavel.weather.forecast.app.util.radar.RadarModelRepository;
import com.tntstudio.weather.R;

import java.util.ArrayList;
import java.util.List;

public class RadarTemperatureView extends BaseFrameLayout implements View.OnClickListener {

  private Context context;
  private RadarTypeListener activity;
  private View contentView;
  private FrameLayout toggleButton;
  private ImageView toggleIcon;
  private RecyclerView recyclerView;
  private LinearLayout temperatureContainer;
  private Animation slideUpAnimation, slideDownAnimation;
  private RadarTemperatureAdapter adapter;
  /**
   * A value of false means the legend is showing; the first click sets it to true and hides the
   * container.
   */
  private boolean expanded = false;
  private List<RadarModel> models = new ArrayList<>();
  private TextView unitText;
  private AppSettings settings;

  public RadarTemperatureView(Context context, RadarTypeListener activity, AppSettings settings) {
    super(context);
    this.context = context;
    this.activity = activity;
    this.settings = settings;
    init();
  }

  /**
   * setupViews must run after the inflated layout is added, because it finds every child through
   * contentView.
   */
  public void init() {
    contentView = LayoutInflater.from(context).inflate(R.layout.subview_temperature_radar, null);
    addView(contentView);
    setupViews();
  }

  @Override protected void setupViews() {
    // After the list is cleared, the field is replaced by whatever list the repository returns,
    // and that reference is the one the adapter receives.
    models.clear();
    models = RadarModelRepository.getRadarModels();
    toggleIcon = (ImageView) contentView.findViewById(R.id.iv_menu_chart_radar);
    temperatureContainer = (LinearLayout) contentView.findViewById(R.id.view_temperature_radar);
    toggleButton = (FrameLayout) contentView.findViewById(R.id.btn_menu_chart_radar);
    recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_temperature_radar);
    unitText = (TextView) contentView.findViewById(R.id.tv_type_temperate_radar);
    adapter = new RadarTemperatureAdapter(context, models, settings);
    RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(context);
    recyclerView.setLayoutManager(rvLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    toggleButton.setOnClickListener(this);
    // The label reads F only when the setting is "F" in any letter case; every other value shows
    // the Celsius label.
    if (settings.temperature.equalsIgnoreCase("F")) {
      unitText.setText("° F");
    } else {
      unitText.setText("° C");
    }
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.btn_menu_chart_radar) {
      // Both animations are loaded again on every click, so each toggle starts from a new
      // animation object.
      slideUpAnimation =
          AnimationUtils.loadAnimation(context, R.anim.slide_up);
      slideDownAnimation =
          AnimationUtils.loadAnimation(context, R.anim.slide_down);
      expanded = !expanded;
      // Hiding uses INVISIBLE rather than GONE, so the container keeps its space in the layout
      // while it slides up.
      if (expanded) {
        toggleIcon.setImageResource(R.drawable.ic_button_widen);
        temperatureContainer.setAnimation(slideUpAnimation);
        temperatureContainer.setVisibility(INVISIBLE);
      } else {
        toggleIcon.setImageResource(R.drawable.ic_button_compact);
        temperatureContainer.setAnimation(slideDownAnimation);
        temperatureContainer.setVisibility(VISIBLE);
      }
    }
  }
}
