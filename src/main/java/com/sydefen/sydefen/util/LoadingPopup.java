/*
 * Shows a single centered loading popup with a frame animation over an Activity, tracked in static
 * fields. showLoading first dismisses any current popup, then builds a non-focusable popup and
 * posts its showing to the content view. dismissLoading posts the dismissal the same way, so calls
 * made one after another reach the popup in that order.
 */
package com.sydefen.sydefen.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sydefen.sydefen.R;

/**
 *
 * 居中弹出的loading弹窗
 *
 */
public class LoadingPopup {
    /**
     * Latest popup built by showLoading, read by dismissLoading to know whether anything needs
     * closing.
     */
    static PopupWindow popup;
    static AnimationDrawable animation;

    /**
     * 弹出居中的进度窗
     *
     * @param context
     */
    public static void showLoading(Activity context) {
        try {
            if (context != null && !context.isFinishing()) {
                // The old popup's dismissal is queued before the new show, so it runs first.
                dismissLoading(context);
                final ViewGroup content = (ViewGroup) (context)
                        .findViewById(android.R.id.content);
                // Passing content with attachToRoot false gives the root layout params without
                // adding it to the content view.
                View v = LayoutInflater.from(context).inflate(R.layout.pop_loading, content, false);
                final ImageView loadingImage = (ImageView) v
                        .findViewById(R.id.iv_loading);
                // The background must be an AnimationDrawable: the posted task casts it, and a
                // failed cast skips showing.
                loadingImage.setBackgroundResource(R.drawable.load_cycler);
                popup = new PopupWindow(v,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setFocusable(false);
                popup.setOutsideTouchable(false);
                // Posted so the animation start and the showing run on the content view's UI
                // thread queue rather than directly in this call.
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            animation = (AnimationDrawable) loadingImage
                                    .getBackground();
                            animation.start();
                            popup.showAtLocation(content, Gravity.CENTER, 0,
                                    0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                FloatLogger.log("弹出loading窗");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissLoading(Activity context) {
        if (popup != null) {
            try {
                // 先记下当前弹窗，任务执行时popup可能已换成新的弹窗
                final PopupWindow shownPopup = popup;
                final ViewGroup content = (ViewGroup) (context)
                        .findViewById(android.R.id.content);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            shownPopup.dismiss();
                            // A showLoading that ran between posting and running keeps its newer
                            // popup in the field.
                            if (popup == shownPopup) {
                                popup = null;
                            }
                            if (animation != null) {
                                animation.stop();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
