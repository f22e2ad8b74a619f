/*
 * Empty root interface for the view types, and the bound on BasePresenter's view.
 */
package com.torvavel.weather.forecast.app.base;

public interface BaseView {
}
