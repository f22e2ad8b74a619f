package com.torvavel.weather.forecast.app.widgets;

import com.torvavel.weather.forecast.app.service.WidgetService;
import com.tntstudio.weather.R;

/**
 * The second home-screen widget: the same behaviour as WidgetProviderTrans, drawn with its own
 * layout and kept current by WidgetService.
 */
public class WidgetProvider extends WidgetProviderTrans {

    @Override
    protected int getWidgetLayout() {
        // Only the layout and the service class differ; the rest of the behaviour comes from
        // WidgetProviderTrans.
        return R.layout.view_widget;
    }

    @Override
    protected Class<?> getWidgetServiceClass() {
        return WidgetService.class;
    }
}
