package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyConfigManager;

/**
 * Confirms a config selection. A config is applied and the key overlay rebuilt only when the
 * selected config id differs from the original.
 */
public class FloatConfirmWindow implements View.OnClickListener, View.OnKeyListener {
    private int selectedConfigId;
    private int originalConfigId;

    public FloatConfirmWindow(Activity activity, View rootView, int originalConfigId, int selectedConfigId) {
        this.activity = activity;
        this.rootView = rootView;
        this.originalConfigId = originalConfigId;
        this.selectedConfigId = selectedConfigId;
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
            // If the config id is unchanged, the virtual key overlay is not recreated.
            if (originalConfigId != selectedConfigId) {
                KeyConfigManager.getInstance().selectConfig(selectedConfigId);
                FloatWindowManager.showVirtualKeyWindow(activity);
            }
            closeWindows();
        }
    }

    private void closeWindows() {
        FloatWindowManager.hideConfirmWindow();
        FloatWindowManager.showLogoWindow(activity);
    }


    /**
     * Every key is consumed, and BACK closes the window and reopens the logo window.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWindows();
        }
        return true;
    }
}
