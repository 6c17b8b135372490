/*
 * Wires the album button to EwmScanActivity.onClick through a debouncing listener; no fields are
 * bound, so unbind has nothing to clear.
 */
package com.sydefen.sydefen.activity.menu;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class EwmScanActivity$$ViewBinder<T extends EwmScanActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Fails if the layout lacks tv_ablum, since the view is required.
    view = finder.findRequiredView(source, R.id.tv_ablum, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
