/*
 * Wires ConnectDeviceActivity's layout to the activity. bind looks up five views by id and stores
 * them in the activity's package-visible fields, then sends clicks on three other views to the
 * activity's single onClick, which tells them apart by view id. unbind clears only the stored
 * fields and leaves the click listeners attached to their views. Field names here must match the
 * @Bind fields in the activity, and the click ids must match its @OnClick list.
 */
package com.sydefen.sydefen.activity.home;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class ConnectDeviceActivity$$ViewBinder<T extends ConnectDeviceActivity> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is missing from the
    // inflated layout, so a renamed or removed view shows up at bind time instead of as a later
    // null.
    view = finder.findRequiredView(source, R.id.ll_no_connect, "field 'llNoConnect'");
    target.llNoConnect = finder.castView(view, R.id.ll_no_connect, "field 'llNoConnect'");
    view = finder.findRequiredView(source, R.id.ll_have_connect, "field 'llHaveConnect'");
    target.llHaveConnect = finder.castView(view, R.id.ll_have_connect, "field 'llHaveConnect'");
    view = finder.findRequiredView(source, R.id.tv_have_connect, "field 'tvHaveConnect'");
    target.tvHaveConnect = finder.castView(view, R.id.tv_have_connect, "field 'tvHaveConnect'");
    view = finder.findRequiredView(source, R.id.ll_connect_devies, "field 'llConnectDevices'");
    target.llConnectDevices = finder.castView(view, R.id.ll_connect_devies, "field 'llConnectDevices'");
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollView, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap does not open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_btn_go_connect, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_device_test, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the five bound fields are cleared here.
   */
  @Override public void unbind(T target) {
    target.llNoConnect = null;
    target.llHaveConnect = null;
    target.tvHaveConnect = null;
    target.llConnectDevices = null;
    target.scrollView = null;
  }
}
