/*
 * Wires LoginActivity's layout to the activity. bind stores the phone and code inputs, the
 * send-code button and the countdown label in the activity's fields. It also routes clicks on the
 * send-code, back and confirm views to the activity's onClick, which picks the action by view id.
 * unbind clears the four fields and keeps the listeners.
 */
package com.sydefen.sydefen.activity.login;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_phone, "field 'etPhone'");
    target.etPhone = finder.castView(view, R.id.et_phone, "field 'etPhone'");
    view = finder.findRequiredView(source, R.id.et_yzm, "field 'etYzm'");
    target.etYzm = finder.castView(view, R.id.et_yzm, "field 'etYzm'");
    // One lookup serves both the field and the click listener, and the description names both uses
    // so a missing view is reported for each.
    view = finder.findRequiredView(source, R.id.tv_send_yzm, "field 'tvSendYzm' and method 'onClick'");
    target.tvSendYzm = finder.castView(view, R.id.tv_send_yzm, "field 'tvSendYzm'");
    // Debouncing drops a repeat tap that arrives before the previous one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_yzm_djs, "field 'tvYzmDjs'");
    target.tvYzmDjs = finder.castView(view, R.id.tv_yzm_djs, "field 'tvYzmDjs'");
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_btn_ok, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.etPhone = null;
    target.etYzm = null;
    target.tvSendYzm = null;
    target.tvYzmDjs = null;
  }
}
