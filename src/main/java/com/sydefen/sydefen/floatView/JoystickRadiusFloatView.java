/*
 * Full-screen overlay that edits one VirtualKeyJoyStick: a radius from 10 to 90, a speed stored as
 * the dead zone from 1 to 9, and a style mode of 0 or 1. initView copies the joystick's current
 * values into local fields. The sliders and the two mode buttons change only these locals. OK
 * writes back each value that differs and flags the owner window as needing a save. Close and Back
 * hide the window through FloatWindowManager and drop unsaved edits.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.VirtualKeyJoyStick;

public class JoystickRadiusFloatView implements View.OnKeyListener {

    private Activity activity;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    TextView normalSelectView;
    TextView eyeSelectView;

    ConfigProgressBar radiusBar;
    ConfigProgressBar speedBar;

    /**
     * These starting values are replaced by the joystick's own values in initView. They remain in
     * effect only if the inflater is unavailable.
     */
    int radius = 50;
    int speed = 5;
    int mode = 0;

    VirtualKeyJoyStick joyStick;

    /**
     * The owner is untyped and dispatched with instanceof. Only a VirtualKeyFloatWindow or a
     * FloatKeyConfig owner is flagged as changed, and any other owner still gets the joystick
     * updated but no flag.
     */
    Object owner;

    /**
     * joyStick must be non-null, because initView reads it right away.
     */
    public JoystickRadiusFloatView(Activity activity, Object owner, VirtualKeyJoyStick joyStick) {
        this.activity = activity;
        this.owner = owner;
        this.joyStick = joyStick;

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (inflater == null)
            return;

        rootView = inflater.inflate(R.layout.float_joystick_radius, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        //设置类型
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }        layoutParams.format = PixelFormat.RGBA_8888;               //设置背景透明
        layoutParams.gravity = Gravity.START | Gravity.TOP;          //位置
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        rootView.setFocusableInTouchMode(true);

        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        rootView.setOnKeyListener(this);

        TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
        normalSelectView = (TextView) rootView.findViewById(R.id.tv_select_normal);
        eyeSelectView = (TextView) rootView.findViewById(R.id.tv_select_eye);

        // Column 1020 sets the title to left stick settings and 1029 to right stick settings. Any
        // other column keeps the title from the layout.
        if(joyStick.getColumn() == 1020){
            titleView.setText("左摇杆设置");
        }else if(joyStick.getColumn() == 1029) {
            titleView.setText("右摇杆设置");
        }

        radiusBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_radius);
        // The radius bar edits the stick radius, while the speed bar below is backed by the
        // joystick's dead zone.
        radius = joyStick.getStickRadius();
        radiusBar.initProgress(radius,10,90);
        radiusBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                radius = to;
            }
        });
        speedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_speed);
        speed = joyStick.getDeadZone();
        speedBar.initProgress(speed,1,9);
        speedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                speed = to;
            }
        });

        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // Mode is read only after both bars are assigned, because updateModeIcons enables and
        // disables them.
        mode = joyStick.getStickStyle();
        updateModeIcons();

        normalSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard skips redrawing the icons when the tapped mode is already selected.
                if(mode != 0){
                    mode = 0;
                    updateModeIcons();
                }
            }
        });
        eyeSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mode != 1){
                    mode = 1;
                    updateModeIcons();
                }
            }
        });
        rootView.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 有改动时标记所属窗口需要保存
                if(radius != joyStick.getStickRadius()){
                    // Only changed values are written back. For example, if the radius moves from
                    // 50 to 60 while speed and mode stay the same, just setStickRadius(60) runs
                    // and the owner is flagged once.
                    joyStick.setStickRadius(radius);
                    if(owner instanceof VirtualKeyFloatWindow){
                        ((VirtualKeyFloatWindow)owner).modified = true;
                    }else if(owner instanceof FloatKeyConfig){
                        ((FloatKeyConfig)owner).dirty = true;
                    }
                }
                if(speed != joyStick.getDeadZone()){
                    joyStick.setDeadZone(speed);
                    if(owner instanceof VirtualKeyFloatWindow){
                        ((VirtualKeyFloatWindow)owner).modified = true;
                    }else if(owner instanceof FloatKeyConfig){
                        ((FloatKeyConfig)owner).dirty = true;
                    }
                }
                if(mode != joyStick.getStickStyle()){
                    joyStick.setStickStyle(mode);
                    if(owner instanceof VirtualKeyFloatWindow){
                        ((VirtualKeyFloatWindow)owner).modified = true;
                    }else if(owner instanceof FloatKeyConfig){
                        ((FloatKeyConfig)owner).dirty = true;
                    }
                }

                // The window closes after OK even when nothing changed.
                close();
            }
        });
    }

    /**
     * Unlike the gun window, closing only hides this window and shows no other window.
     */
    private void close(){
        FloatWindowManager.hideJoystickWindow();
    }

    public void show(){
        if(rootView.getParent() == null) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(rootView, layoutParams);
        }
    }
    public void hide(){
        if(rootView.getParent() != null)
            windowManager.removeView(rootView);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Each Back event closes the window, and returning true consumes every key that reaches
        // the root view.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
        }
        return true;
    }

    /**
     * Mode 0 selects the normal icon, enables the radius bar and greys out the speed bar. Any
     * other mode value selects the eye icon and reverses which bar is enabled.
     */
    private void updateModeIcons(){
        if (mode == 0){
            normalSelectView.setCompoundDrawablesWithIntrinsicBounds(Application.getApp().getResources().getDrawable(R.drawable.icon_big_selected), null, null, null);
            eyeSelectView.setCompoundDrawablesWithIntrinsicBounds(Application.getApp().getResources().getDrawable(R.drawable.icon_big_unselected), null, null, null);

            speedBar.setEnabled(false);
            radiusBar.setEnabled(true);

        }else {
            normalSelectView.setCompoundDrawablesWithIntrinsicBounds(Application.getApp().getResources().getDrawable(R.drawable.icon_big_unselected), null, null, null);
            eyeSelectView.setCompoundDrawablesWithIntrinsicBounds(Application.getApp().getResources().getDrawable(R.drawable.icon_big_selected), null, null, null);
            speedBar.setEnabled(true);
            radiusBar.setEnabled(false);
        }
    }
}
