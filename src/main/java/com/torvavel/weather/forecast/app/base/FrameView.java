/*
 * Marker interface for frame-based views; it adds nothing to ActivityView.
 */
package com.torvavel.weather.forecast.app.base;

public interface FrameView extends ActivityView {

}
