/*
 * Connects DeviceTestActivity's view fields and click handlers to its inflated layout. bind looks
 * up each required view by id, casts it to the field's type and stores it on the target. It then
 * wires the connect button and the back icon through debouncing listeners to the same onClick
 * method. unbind clears only the eight view fields, so it pairs with a prior bind; the click
 * listeners stay on their views.
 */
package com.sydefen.sydefen.activity.menu;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class DeviceTestActivity$$ViewBinder<T extends DeviceTestActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup here is required: findRequiredView fails, quoting the field description, if the
    // id is absent, so the layout must contain each id listed.
    view = finder.findRequiredView(source, R.id.ll_test_main, "field 'llTestMain'");
    target.llTestMain = finder.castView(view, R.id.ll_test_main, "field 'llTestMain'");
    view = finder.findRequiredView(source, R.id.ll_no_connect, "field 'llNoConnect'");
    target.llNoConnect = finder.castView(view, R.id.ll_no_connect, "field 'llNoConnect'");
    view = finder.findRequiredView(source, R.id.ll_have_connect, "field 'llHaveConnect'");
    target.llHaveConnect = finder.castView(view, R.id.ll_have_connect, "field 'llHaveConnect'");
    view = finder.findRequiredView(source, R.id.tv_have_connect, "field 'tvHaveConnect'");
    target.tvHaveConnect = finder.castView(view, R.id.tv_have_connect, "field 'tvHaveConnect'");
    view = finder.findRequiredView(source, R.id.ll_connect_devies, "field 'llConnectDevices'");
    target.llConnectDevices = finder.castView(view, R.id.ll_connect_devies, "field 'llConnectDevices'");
    view = finder.findRequiredView(source, R.id.fl_gamepad, "field 'flGamepad'");
    target.flGamepad = finder.castView(view, R.id.fl_gamepad, "field 'flGamepad'");
    view = finder.findRequiredView(source, R.id.tv_left_joy, "field 'tvLeftJoy'");
    target.tvLeftJoy = finder.castView(view, R.id.tv_left_joy, "field 'tvLeftJoy'");
    view = finder.findRequiredView(source, R.id.tv_right_joy, "field 'tvRightJoy'");
    target.tvRightJoy = finder.castView(view, R.id.tv_right_joy, "field 'tvRightJoy'");
    view = finder.findRequiredView(source, R.id.tv_btn_go_connect, "method 'onClick'");
    // The debouncing listener guards against repeated clicks in quick succession, so a fast double
    // tap on the connect button reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields lets the activity let go of its views after unbind; the listeners set in
    // bind are left untouched.
    target.llTestMain = null;
    target.llNoConnect = null;
    target.llHaveConnect = null;
    target.tvHaveConnect = null;
    target.llConnectDevices = null;
    target.flGamepad = null;
    target.tvLeftJoy = null;
    target.tvRightJoy = null;
  }
}
