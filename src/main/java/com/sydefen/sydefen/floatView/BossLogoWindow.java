/*
 * Shows a small overlay at the top-left that serves as the entry point to the other floating
 * windows. A click does nothing while the display is in its natural ROTATION_0 orientation. In any
 * other rotation, FloatWindowManager hides this window and shows the virtual key window and the
 * menu window, in that order. applyAlpha reads the transparency percentage from VirtualKeyPrefs
 * and sets the matching opacity on each direct child of the root.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

/**
 * Small overlay pinned top-left, 35dp down. A click switches from the logo window to the
 * virtual key and menu windows.
 */
public class BossLogoWindow {

    private View view;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;

    public BossLogoWindow(Activity activity) {
        this.activity = activity;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_boss_menu_logo, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //8.0+
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE also makes the window non-touch-modal, so key input and touches
        // outside this small view go to the windows underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                // Only rotations 90, 180 and 270 open the menu; in the default orientation the
                // click is dropped.
                if(rotation == Surface.ROTATION_0){
                    return;
                }
                FloatWindowManager.hideLogoWindow();
                FloatWindowManager.showVirtualKeyWindow(activity);
                FloatWindowManager.showMenuWindow(activity);
            }
        });

        // Applied once at creation; a later transparency change shows here only after another
        // applyAlpha call.
        applyAlpha();

    }

    public void show()
    {
        if(view.getParent() == null) {

            layoutParams.x = 0;
            // Unlike the other windows, this one is shifted 35dp down from the top edge instead of
            // sitting at 0,0.
            layoutParams.y = ScreenUtils.dpToPx(activity, 35);

            windowManager.addView(view, layoutParams);

        }
    }

    public void hide()
    {
        if(view.getParent() != null) {
            windowManager.removeView(view);
        }
    }
    public void applyAlpha(){
        // The cast requires the layout root to be a ViewGroup. Only its direct children are faded,
        // so the root's own background keeps full opacity.
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        int transparent = VirtualKeyPrefs.getAlphaLastUsed();
        // Example: transparency 30 gives (100 - 30) / 100 = 0.7; 0 is fully opaque and 100 fully
        // invisible. The 1.0f forces float division, since integer division would give 0 for every
        // value below 100.
        float opacity = (100 - transparent) * 1.0f / 100;
        for(int i = 0; i < childCount; i++){
            View child = viewGroup.getChildAt(i);
            child.setAlpha(opacity);
        }
    }
}
