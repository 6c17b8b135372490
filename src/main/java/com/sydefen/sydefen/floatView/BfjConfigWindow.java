/*
 * Builds a full-screen overlay whose progress bar edits the radius held by the KeyConfigManager
 * singleton, writing each new value straight back. The owning VirtualKeyFloatView is kept only so
 * its keysChanged flag can be set when the radius moves. show and hide add or remove the view
 * through the WindowManager, and the parent check makes repeated calls no-ops. The close button
 * and an F2 key release both call FloatWindowManager.hideBfjWindow.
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
import com.sydefen.sydefen.manager.KeyConfigManager;

/**
 * Overlay for the KeyConfigManager radius, bounded 50 to 350. Moving away from the opening value
 * marks the owner's keys as changed.
 */
public class BfjConfigWindow implements View.OnKeyListener {

    private View view;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;
    /**
     * Only the progress listener touches owner, and it only ever sets keysChanged to true, never
     * back to false.
     */
    VirtualKeyFloatView owner;
    /**
     * The radius read at construction, not at each show.
     */
    private int initialRadius;

    public BfjConfigWindow(Activity activity, VirtualKeyFloatView owner) {
        this.activity = activity;
        this.owner = owner;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_bfj, null);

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
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out so the window can receive the F2 key in onKey;
        // FLAG_ALT_FOCUSABLE_IM keeps the input method away.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        //添加这个设置，使子view能够响应物理按键
        view.setFocusableInTouchMode(true);

        view.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        view.setOnKeyListener(this);

        // Read before the bar is set up so the bar opens on the stored radius and the listener has
        // a value to compare against.
        initialRadius = KeyConfigManager.getInstance().getRadius();

        ConfigProgressBar radiusBar = view.findViewById(R.id.pb_alpha);
        radiusBar.initProgress(initialRadius, 50, 350);
        radiusBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int oldValue, int curValue) {
                // The radius is saved on each change, so closing keeps whatever value the bar last
                // reported; there is no cancel.
                KeyConfigManager.getInstance().setRadius(curValue);
                // Example: opened at 120, dragged to 200 and back to 120, the flag was set at 200
                // and stays true, because nothing here clears it.
                if(initialRadius != curValue){
                    owner.keysChanged = true;
                }
            }
        });
        view.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

    }

    private void close(){
        // This only hides the bfj window; no other window is shown afterwards.
        FloatWindowManager.hideBfjWindow();
    }

    public void show()
    {
        // Adding an attached view throws, so the view is added only while it has no parent; the
        // position is reset to the top-left corner each time.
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
        // Only the F2 release closes and is consumed; the press returns false and passes on.
        if(keyCode == KeyEvent.KEYCODE_F2 && event.getAction() == KeyEvent.ACTION_UP){
            close();
            return true;
        }
        return false;
    }
}
