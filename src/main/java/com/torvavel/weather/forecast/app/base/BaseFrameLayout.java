/*
 * Frame layout base that, when built with a BaseActivity context, keeps that activity and calls
 * its onViewAttached hook during construction. Subclasses supply setupViews to wire up their
 * children.
 */
package com.torvavel.weather.forecast.app.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements FrameView {
  private BaseActivity activity;

  public BaseFrameLayout(Context context) {
    super(context);
    attachActivity(context);
  }

  private void attachActivity(Context context) {
    if (context instanceof BaseActivity) {
      activity = (BaseActivity) context;
      activity.onViewAttached();
    }
  }

  public BaseActivity getBaseActivity() {
    return activity;
  }

  protected abstract void setupViews();
}
