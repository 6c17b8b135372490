/*
 * Builds the full-screen menu overlay and routes its buttons to the other floating windows. Each
 * handled click first asks FloatWindowManager to hide the menu, then shows the next window. Key
 * config and mode switch first check UpointUtils.adapterConnected. refreshStatus asks a
 * DeviceScanner for connected devices and swaps the status icon and label to match. show calls it
 * every time, even when the view is already attached. onKey only logs and returns false, so key
 * events keep their default handling.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.DeviceScanner;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.ScreenUtils;

import java.util.List;

/**
 * Full-screen menu overlay. Each button hides the menu window and opens another window through
 * FloatWindowManager. A click on any other registered view, including the background, falls to
 * onDefaultClick.
 */
public class BossMenuWindow implements View.OnClickListener, View.OnKeyListener {

    private View view;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;

    /**
     * One scanner per menu instance, reused by every refreshStatus call.
     */
    DeviceScanner deviceManager;
    ImageView statusIcon;
    TextView statusText;

    public BossMenuWindow(Activity activity) {
        this.activity = activity;
        deviceManager = new DeviceScanner(this.activity);
        initView();
    }

    public void refreshStatus(){
        List<ShortcutItem> connectedDevices = deviceManager.listConnectedDevices();
        // A null list and an empty list both count as no connection.
        if (connectedDevices != null && connectedDevices.size() > 0) {
            // The icon and the label are always set together in each branch, so they cannot show
            // different states.
            statusIcon.setImageDrawable(Application.getApp().getResources().getDrawable(R.drawable.icon_dialog_boss_btn_connected));
            statusText.setText("已连接");
        }else {
            statusIcon.setImageDrawable(Application.getApp().getResources().getDrawable(R.drawable.icon_dialog_boss_btn));
            statusText.setText("未连接");
        }
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_boss_menu, null);
        statusIcon = view.findViewById(R.id.iv_status);
        statusText = view.findViewById(R.id.tv_status);

        //处理刘海屏幕
        if(ScreenUtils.hasNotch(activity)){
            // The cast requires the cycle menu's layout params to be FrameLayout params. With a
            // notch, a -60dp left margin shifts the cycle menu left.
            FrameLayout layout = view.findViewById(R.id.fl_cycle_menu);
            FrameLayout.LayoutParams cycleMenuParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            cycleMenuParams.leftMargin = ScreenUtils.dpToPx(activity, -60);
            layout.setLayoutParams(cycleMenuParams);
        }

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
        // FLAG_NOT_FOCUSABLE is left out, so this full-screen window takes focus and key events
        // and covers all touches while shown.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        //添加这个设置，使子view能够响应物理按键
        view.setFocusableInTouchMode(true);
        // A click on the root view hits the default case, so tapping outside the buttons returns
        // to the logo window.
        view.setOnClickListener(this);
        // Registered so key events can reach onKey, where they are logged.
        view.setOnKeyListener(this);
        view.findViewById(R.id.tv_btn_alpha).setOnClickListener(this);
        view.findViewById(R.id.tv_btn_question).setOnClickListener(this);
        view.findViewById(R.id.tv_btn_switch_model).setOnClickListener(this);
        view.findViewById(R.id.tv_btn_config_key).setOnClickListener(this);
        view.findViewById(R.id.ll_connect_status).setOnClickListener(this);

    }

    public void show()
    {
        if(view.getParent() == null) {

            layoutParams.x = 0;
            layoutParams.y = 0;

            windowManager.addView(view, layoutParams);

        }
        // Runs whether or not the view was just added, so calling show again on an open menu
        // refreshes the connection status.
        refreshStatus();
    }

    public void hide()
    {
        if(view.getParent() != null) {
            windowManager.removeView(view);
        }
    }


    private void onDefaultClick() {
        FloatWindowManager.hideMenuWindow();
        FloatWindowManager.showLogoWindow(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_btn_alpha:{
                FloatWindowManager.hideMenuWindow();
                // Opens both the alpha window and the logo window, in that order.
                FloatWindowManager.showAlphaWindow(activity);
                FloatWindowManager.showLogoWindow(activity);
                break;
            }
            case R.id.tv_btn_config_key:{
                // While UpointUtils.adapterConnected is false, both this button and switch-model fall back
                // to the status window.
                if(UpointUtils.adapterConnected){
                    // The menu and the virtual key window are both hidden before openKeyConfig
                    // chooses the next window.
                    FloatWindowManager.hideMenuWindow();
                    FloatWindowManager.hideVirtualKeyWindow();
                    openKeyConfig();
                }else {
                    FloatWindowManager.hideMenuWindow();
                    FloatWindowManager.showStatusWindow(activity);
                }
                break;
            }
            case R.id.tv_btn_question:{
                FloatWindowManager.hideMenuWindow();
                FloatWindowManager.showSensibilityWindow(activity);
                break;
            }
            case R.id.tv_btn_switch_model:{
                if(UpointUtils.adapterConnected){
                    FloatWindowManager.hideMenuWindow();
                    FloatWindowManager.showGunWindow(activity);
                }else {
                    FloatWindowManager.hideMenuWindow();
                    FloatWindowManager.showStatusWindow(activity);
                }
                break;
            }

            // Unlike key config and mode switch, the status row opens the status window whatever
            // the adapter state.
            case R.id.ll_connect_status:{
                FloatWindowManager.hideMenuWindow();
                FloatWindowManager.showStatusWindow(activity);
                break;
            }
            // Any registered view without its own case, including the root, ends up here.
            default:{
                onDefaultClick();
            }
        }
    }

    /**
     * Only reached while UpointUtils.adapterConnected is true.
     */
    private void openKeyConfig(){
        //判断是否已经配置按键，如果没有配置过，弹出按键配置弹窗
        if(KeyConfigManager.getInstance().getConfigId() == 0){
            FloatWindowManager.showGamepadWindow(activity);
        }else {
            FloatWindowManager.showKeyboardWindow(activity);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key code and event is logged, then false lets the event continue to default
        // handling.
        FloatLogger.logWithLabel("FloatBossMenu", keyCode + "," + event);
        return false;
    }
}
