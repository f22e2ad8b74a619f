/*
 * Holds one attached view between attachView and detachView; getView returns null before attaching
 * and after detaching.
 */
package com.torvavel.weather.forecast.app.base;

public abstract class BasePresenter<V extends BaseView> {
  private V view;

  public void attachView(V view) {
    this.view = view;
  }

  public void detachView() {
    this.view = null;
  }

  public V getView() {
    return view;
  }
}
