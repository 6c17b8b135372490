/*
 * Builds a full-screen overlay holding one progress bar bound to the last-used transparency
 * percentage in VirtualKeyPrefs. Each change is saved first, then FloatWindowManager.updateAlpha
 * is called so the other windows can reapply it at once. show and hide add or remove the view
 * through the WindowManager, and the parent check makes repeated calls do nothing. The close
 * button and an F2 key release both run close, which hands the switch to FloatWindowManager.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

/**
 * Full-screen overlay with one progress bar for the transparency value kept in VirtualKeyPrefs.
 * Closing returns to the logo window.
 */
public class AlphaConfigWindow implements View.OnKeyListener {
    private View view;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;

    public AlphaConfigWindow(Activity activity) {
        this.activity = activity;
        initView();
    }


    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_alpha_config, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from API 26 on; older
        // releases fall back to TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //8.0+
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out, so the window can take focus and get the key events
        // handled in onKey; FLAG_ALT_FOCUSABLE_IM keeps the input method from attaching to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        //添加这个设置，使子view能够响应物理按键
        view.setFocusableInTouchMode(true);
        ConfigProgressBar pbAlpha = view.findViewById(R.id.pb_alpha);
        // Bounds 0 to 100 make the stored value a percentage of transparency;
        // BossLogoWindow.applyAlpha turns, for example, 30 into 0.7 opacity.
        pbAlpha.initProgress(VirtualKeyPrefs.getAlphaLastUsed(), 0, 100);
        pbAlpha.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int oldValue, int curValue) {
                // Saving happens on every change, not on close, so there is no cancel; closing
                // keeps the last value.
                VirtualKeyPrefs.setAlphaLastUsed(curValue);
                FloatWindowManager.updateAlpha();
            }
        });

        view.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        view.setOnKeyListener(this);

    }

    private void close(){
        FloatWindowManager.hideAlphaWindow();
        FloatWindowManager.showLogoWindow(activity);
    }

    public void show()
    {
        // Adding a view that is already attached throws, so the view is added only while it has no
        // parent; the position is reset to the top-left corner on each add.
        if(view.getParent() == null) {

            layoutParams.x = 0;
            layoutParams.y = 0;

            windowManager.addView(view, layoutParams);

        }
    }

    public void hide()
    {
        if(view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of F2 closes and is consumed; the press returns false and passes on, so
        // one keystroke closes the window exactly once.
        if(keyCode == KeyEvent.KEYCODE_F2 && event.getAction() == KeyEvent.ACTION_UP){
            close();
            return true;
        }
        return false;
    }
}
