package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyConfigManager;

/**
 * Confirms a speed selection. A config is applied and the key overlay rebuilt only when the
 * selected speed differs from the original.
 */
public class FloatConfirmWindow implements View.OnClickListener, View.OnKeyListener {
    private int selectedSpeed;
    private int originalSpeed;

    public FloatConfirmWindow(Activity activity, View rootView, int originalSpeed, int selectedSpeed) {
        this.activity = activity;
        this.rootView = rootView;
        this.originalSpeed = originalSpeed;
        this.selectedSpeed = selectedSpeed;
        windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
    }

    public void hide() {
        if (rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    private WindowManager windowManager;
    private View rootView;
    private Activity activity;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_btn_ok) {
            // If the speed is unchanged, the virtual key overlay is not recreated.
            if (originalSpeed != selectedSpeed) {
                KeyConfigManager.getInstance().selectConfig(selectedSpeed);
                FloatWindowManager.showVirtualKeyWindow(activity);
            }
            closeWindows();
        }
    }

    private void closeWindows() {
        FloatWindowManager.hideKeyPickWindow();
        FloatWindowManager.showProfileWindow(activity);
    }


    /**
     * Every key is consumed, and BACK closes the window and reopens the profile window.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK) {
            closeWindows();
        }
        return true;
    }
}
