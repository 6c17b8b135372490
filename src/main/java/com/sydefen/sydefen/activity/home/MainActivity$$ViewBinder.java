/*
 * Connects MainActivity's layout to its fields. bind looks up each required view in source and
 * stores three of them in the target. Clicks on the menu button, the status row and the contact
 * row all go to target.onClick through debouncing listeners. unbind clears the three stored
 * fields.
 */
package com.sydefen.sydefen.activity.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent, and the quoted text names the field or method
    // that needed the view, so a layout without any of these ids fails at bind time.
    view = finder.findRequiredView(source, R.id.iv_btn_menu, "field 'iv_btn_menu' and method 'onClick'");
    target.iv_btn_menu = finder.castView(view, R.id.iv_btn_menu, "field 'iv_btn_menu'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.tv_connect_status, "field 'tvConnectStatus'");
    target.tvConnectStatus = finder.castView(view, R.id.tv_connect_status, "field 'tvConnectStatus'");
    view = finder.findRequiredView(source, R.id.ll_connect_status, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ll_btn_kefu, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the three stored fields are cleared; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.iv_btn_menu = null;
    target.recyclerView = null;
    target.tvConnectStatus = null;
  }
}
