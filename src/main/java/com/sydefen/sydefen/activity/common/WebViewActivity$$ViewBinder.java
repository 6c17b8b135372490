/*
 * ButterKnife binder that looks up WebViewActivity's web view and title view and routes
 * back-button clicks to its onClick.
 */
package com.sydefen.sydefen.activity.common;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sydefen.sydefen.R;

public class WebViewActivity$$ViewBinder<T extends WebViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = finder.castView(view, R.id.tv_title, "field 'tv_title'");
    // The back button is looked up as a required view even though only a listener is attached. The
    // debouncing listener drops rapid repeat clicks.
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Unbinding clears the two fields but leaves the click listener on the back button.
   */
  @Override public void unbind(T target) {
    target.webView = null;
    target.tv_title = null;
  }
}
