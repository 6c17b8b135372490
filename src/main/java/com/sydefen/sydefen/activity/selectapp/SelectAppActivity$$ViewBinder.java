/*
 * Wires SelectAppActivity's recycler view and empty-state layout from the inflated views, and
 * routes back-button clicks to the activity's onClick through a debouncing listener. unbind clears
 * only the two view fields.
 */
package com.sydefen.sydefen.activity.selectapp;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class SelectAppActivity$$ViewBinder<T extends SelectAppActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.ll_no_apps, "field 'llNoApps'");
    target.llNoApps = finder.castView(view, R.id.ll_no_apps, "field 'llNoApps'");
    // The back button is looked up only to attach the listener, so no field holds it and unbind
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.recyclerView = null;
    target.llNoApps = null;
  }
}
