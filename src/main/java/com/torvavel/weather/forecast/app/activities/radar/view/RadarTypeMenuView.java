/*
 * Drop-down menu that lists radar types in a two-column grid and stores the chosen type in
 * preferences. Construction loads the types and the saved selection before the adapter is built,
 * so the first draw already shows the highlight. A tap reaches onRadarTypeSelected through the
 * adapter. With a network connection it stores the new type, moves the highlight and notifies the
 * radar screen; without one it only shows a toast.
 */
package com.torvavel.weather.forecast.app.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.torvavel.weather.forecast.app.activities.radar.RadarTypeListener;
import com.torvavel.weather.forecast.app.activities.radar.adapter.RadarTypeAdapter;
import com.torvavel.weather.forecast.app.base.BaseFrameLayout;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.radar.RadarType;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeRepository;
import com.tntstudio.weather.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeMenuView extends BaseFrameLayout implements OnRadarTypeSelectedListener {
  private Context context;
  private RadarTypeListener radarTypeListener;
  private RecyclerView recyclerView;
  private View contentView;
  private RadarTypeAdapter adapter;
  private List<RadarType> radarTypes = new ArrayList<>();
  private String selectedType = "";

  public RadarTypeMenuView(Context context, RadarTypeListener radarTypeListener) {
    super(context);
    this.radarTypeListener = radarTypeListener;
    this.context = context;
    init();
  }

  public void init() {
    contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
    addView(contentView);
    loadRadarTypes();
    setupViews();
  }

  /**
   * Must run before setupViews, because the adapter is created with the selectedType found here.
   */
  private void loadRadarTypes() {
    radarTypes.clear();
    radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
    selectedType = PreferenceHelper.getRadarType(context);
    // An empty saved value falls back to the first repository type and saves it, so the menu opens
    // on the same choice next time. An empty repository list would throw here.
    if (selectedType.isEmpty()) {
      selectedType = radarTypes.get(0).type;
      PreferenceHelper.setRadarType(context, selectedType);
    }
  }

  @Override protected void setupViews() {
    adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
    recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_drop_menu);
    // Two tiles per row.
    GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(adapter);
  }

  @Override public void onRadarTypeSelected(RadarType radarType) {
    // Without a connection, the selection, the stored preference and the highlight all stay as
    // they were.
    if (!UtilsLib.isNetworkConnect(context)) {
      UtilsLib.showToast(context, context.getString(R.string.network_not_found));
    } else {
      // The new type is saved first, then the highlight is redrawn, and only then is the radar
      // screen told about the change.
      selectedType = radarType.type;
      PreferenceHelper.setRadarType(context, selectedType);
      adapter.setSelectedType(selectedType);
      radarTypeListener.onRadarTypeChanged(radarType);
    }
  }
}
