/*
 * Connects ConfigActivity's layout to its fields and its single click handler for ButterKnife.
 * bind finds each view by id, stores the three login views in ivLogin, tvLoginOut and
 * tvLoginStatus, and gives those three plus eight other views a debounced listener that calls the
 * same onClick, which tells them apart by id. unbind nulls only the three stored fields, and the
 * click listeners stay on the views.
 */
package com.sydefen.sydefen.activity.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class ConfigActivity$$ViewBinder<T extends ConfigActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the layout, and the quoted text names the
    // field or method that needed it in that error.
    view = finder.findRequiredView(source, R.id.iv_login, "field 'ivLogin' and method 'onClick'");
    target.ivLogin = finder.castView(view, R.id.iv_login, "field 'ivLogin'");
    // This listener is not final: ConfigActivity.refreshLoginState runs right after binding and
    // clears or replaces the listeners on ivLogin and tvLoginStatus depending on login state.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_login_out, "field 'tvLoginOut' and method 'onClick'");
    target.tvLoginOut = finder.castView(view, R.id.tv_login_out, "field 'tvLoginOut'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_login_status, "field 'tvLoginStatus' and method 'onClick'");
    target.tvLoginStatus = finder.castView(view, R.id.tv_login_status, "field 'tvLoginStatus'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    // The remaining ids are bound only for clicks, so no field keeps a reference to them.
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_device_test, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_help, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_aboutus, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_check_update, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_question, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_virtualkey_manage, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    // This id leads to the onClick branch that sends a command through the BLE callback.
    view = finder.findRequiredView(source, R.id.hard_check_update, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
  }

  /**
   * After unbind the three fields are null, so ConfigActivity code that touches them, such as
   * refreshLoginState, must not run afterwards.
   */
  @Override
  public void unbind(T target) {
    target.ivLogin = null;
    target.tvLoginOut = null;
    target.tvLoginStatus = null;
  }
}
