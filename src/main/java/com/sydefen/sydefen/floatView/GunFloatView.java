/*
 * Full-screen overlay for setting six speed values with ConfigProgressBar sliders, each from 0 to
 * 20, and sending them over BLE as one hex string. The constructor builds and wires the view, show
 * attaches it, and hide detaches it. The values live in static fields, so a new instance opens
 * with the last chosen values. Three paths send the data: the OK button, the F3 key on release,
 * and the clear button after it resets the defaults. Sending always closes the window, which hands
 * control back to the logo window through FloatWindowManager.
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

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;

public class GunFloatView implements View.OnKeyListener {

    private Activity activity;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    ConfigProgressBar gun1SpeedBar;
    ConfigProgressBar gun2SpeedBar;
    ConfigProgressBar gun3SpeedBar;
    ConfigProgressBar gun4SpeedBar;
    ConfigProgressBar gun5SpeedBar;
    ConfigProgressBar gun6SpeedBar;

    /**
     * These static values are shared by all instances and outlive the window. The slider listeners
     * write them and sendGunData reads them, and the clear button restores these same starting
     * values.
     */
    private static int gun1Speed = 2;
    private static int gun2Speed = 3;
    private static int gun3Speed = 4;
    private static int gun4Speed = 5;
    private static int gun5Speed = 9;
    private static int gun6Speed = 13;

    /**
     * The view is built at once, but it only appears after show is called.
     */
    public GunFloatView(Activity activity) {
        this.activity = activity;

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // On this early return rootView and layoutParams remain null, and show and hide
        // dereference both.
        if (inflater == null)
            return;

        rootView = inflater.inflate(R.layout.float_gun_layout, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        //设置类型
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;               //设置背景透明
        layoutParams.gravity = Gravity.START | Gravity.TOP;          //位置
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is not set, so the window can take key focus and deliver the F3 key
        // to onKey.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // The root view must be focusable in touch mode to receive key events while the user
        // interacts by touch.
        rootView.setFocusableInTouchMode(true);

        rootView.findViewById(R.id.ivgun_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        rootView.setOnKeyListener(this);

        // These two panels act as tabs: each button shows one panel and hides the other. The
        // anonymous listeners capture them as effectively final locals.
        View settingView = rootView.findViewById(R.id.gun_setting_view);
        View noteView = rootView.findViewById(R.id.gun_note_view);

        rootView.findViewById(R.id.gun_setting_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingView.setVisibility(View.VISIBLE);
                noteView.setVisibility(View.GONE);
            }
        });
        rootView.findViewById(R.id.gun_setting_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingView.setVisibility(View.GONE);
                noteView.setVisibility(View.VISIBLE);
            }
        });

        // Each slider starts at its static value within 0..20. Its listener stores the new value
        // right away, so a change persists even if the window closes without sending.
        gun1SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun1_speed);
        gun1SpeedBar.initProgress(gun1Speed,0,20);
        gun1SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                    gun1Speed = to;
            }
        });
        gun2SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun2_speed);
        gun2SpeedBar.initProgress(gun2Speed,0,20);
        gun2SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                gun2Speed = to;
            }
        });
        gun3SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun3_speed);
        gun3SpeedBar.initProgress(gun3Speed,0,20);
        gun3SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                gun3Speed = to;
            }
        });
        gun4SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun4_speed);
        gun4SpeedBar.initProgress(gun4Speed,0,20);
        gun4SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                gun4Speed = to;
            }
        });
        gun5SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun5_speed);
        gun5SpeedBar.initProgress(gun5Speed,0,20);
        gun5SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                gun5Speed = to;
            }
        });
        gun6SpeedBar = (ConfigProgressBar) rootView.findViewById(R.id.pb_gun6_speed);
        gun6SpeedBar.initProgress(gun6Speed,0,20);
        gun6SpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view,int from, int to) {
                gun6Speed = to;
            }
        });

        rootView.findViewById(R.id.ivgun_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        rootView.findViewById(R.id.tvgun_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendGunData();
            }
        });
        rootView.findViewById(R.id.tvgun_btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slider positions and the static fields are both reset to the defaults, and
                // the defaults are sent at once, which also closes the window.
                gun1SpeedBar.setValue(2);
                gun2SpeedBar.setValue(3);
                gun3SpeedBar.setValue(4);
                gun4SpeedBar.setValue(5);
                gun5SpeedBar.setValue(9);
                gun6SpeedBar.setValue(13);

                gun1Speed = 2;
                gun2Speed = 3;
                gun3Speed = 4;
                gun4Speed = 5;
                gun5Speed = 9;
                gun6Speed = 13;

                sendGunData();
            }
        });
    }

    /**
     * The logo window is shown for FloatWindowManager.mainActivity, not for the activity this view
     * was built with.
     */
    private void close(){
        FloatWindowManager.hideGunWindow();
        FloatWindowManager.showLogoWindow(FloatWindowManager.mainActivity);
    }

    /**
     * The parent check keeps repeated show calls from adding the view twice. The window always
     * reopens at the top-left corner.
     */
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
        // Only the release of F3 sends. Every other key, Back included, returns false and is left
        // to other handlers.
        if(keyCode == KeyEvent.KEYCODE_F3 && event.getAction() == KeyEvent.ACTION_UP){
            sendGunData();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Builds eight bytes as sixteen lowercase hex characters: 0xBB, 0x00, then speeds 1 to 6. With
     * the default values this gives "bb0002030405090d".
     */
    private void sendGunData() {
        StringBuffer sb = new StringBuffer();

        appendHexByte(sb, 0xBB);
        appendHexByte(sb, 0x00);
        appendHexByte(sb, gun1Speed);
        appendHexByte(sb, gun2Speed);
        appendHexByte(sb, gun3Speed);
        appendHexByte(sb, gun4Speed);
        appendHexByte(sb, gun5Speed);
        appendHexByte(sb, gun6Speed);

        // With no BLE callback registered nothing is sent, but the window still closes below.
        if(BleDataCallBackManager.getInstance().getCallback() != null){
            BleDataCallBackManager.getInstance().getCallback().sendBleGunData(sb.toString(),1);
        }

        close();
    }

    /**
     * Writes one value as at least two hex digits. For example, 13 becomes "d" and is padded to
     * "0d". Values of 1000 or more are first reduced by 754, so 1000 becomes 246 and is written as
     * "f6". Values above 255 give three or more digits, and the 0..20 slider range keeps every
     * speed within one byte.
     */
    private void appendHexByte(StringBuffer sb, int data){
        if(data >= 1000){
            data = data - 754;//计算对应的十六进制值
        }

        String hex = Integer.toHexString(data);
        if(hex.length() == 1){
            sb.append("0").append(hex);
        }else {
            sb.append(hex);
        }
    }
}
