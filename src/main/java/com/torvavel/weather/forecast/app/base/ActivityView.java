/*
 * Marker interface for views backed by an activity; it adds nothing to BaseView.
 */
package com.torvavel.weather.forecast.app.base;

public interface ActivityView extends BaseView {

}
