/*
 * Builds a full-screen overlay that either lists the devices a DeviceScanner reports as connected
 * or shows a panel whose button opens the system Bluetooth settings. refresh rebuilds that content
 * and runs once at construction. show does not call it, so the content stays as first built unless
 * refresh is called again. The close button and the back key both run close. The go-connect button
 * starts the settings screen and then closes.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.util.DeviceScanner;

import java.util.List;

/**
 * Full-screen overlay showing either the connected devices or a prompt to open Bluetooth settings.
 * Closing returns to the logo window.
 */
public class ConnectedStatusWindow implements View.OnKeyListener {

    private View view;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;
    /**
     * refresh makes exactly one of these two panels visible and hides the other.
     */
    LinearLayout haveConnectLayout, noConnectLayout;
    LinearLayout devicesLayout;
    TextView haveConnectText;
    DeviceScanner deviceManager;

    public ConnectedStatusWindow(Activity activity) {
        this.activity = activity;
        deviceManager = new DeviceScanner(activity);
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_connected_status, null);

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
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        //添加这个设置，使子view能够响应物理按键
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);
        haveConnectLayout = view.findViewById(R.id.ll_have_connect);
        haveConnectText = view.findViewById(R.id.tv_have_connect);
        devicesLayout = view.findViewById(R.id.ll_connect_devies);
        noConnectLayout = view.findViewById(R.id.ll_no_connect);

        view.findViewById(R.id.tv_btn_go_connect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openBluetoothSettings();
                close();
            }
        });

        view.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        refresh();
    }

    public void refresh(){
        List<ShortcutItem> connectedDevices = deviceManager.listConnectedDevices();

        if (connectedDevices != null && connectedDevices.size() > 0) {
            noConnectLayout.setVisibility(View.GONE);
            haveConnectLayout.setVisibility(View.VISIBLE);
            // The device count is built into the label, so two devices put 2 in the text.
            haveConnectText.setText("已连接上"+connectedDevices.size() + "个外接设备");
            // Old rows are removed first so that repeated refresh calls do not stack duplicate
            // entries.
            devicesLayout.removeAllViews();

            for (ShortcutItem item : connectedDevices){
                // Inflating with devicesLayout as parent but attachToRoot false gives the row the
                // right layout params, but it still has to be added by hand. The cast requires the
                // row layout's root to be a TextView.
                TextView textView = (TextView) LayoutInflater.from(Application.getApp()).inflate(R.layout.item_dialog_connect_device_one, devicesLayout, false);
                // Concatenating with "" turns a null name into the text "null".
                textView.setText("" + item.getName());
                // getIconRes is the resource id of the left drawable; 0 means no icon.
                textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                devicesLayout.addView(textView);
            }
        }else{
            haveConnectText.setTextColor(Application.getApp().getResources().getColor(R.color.black666));
            noConnectLayout.setVisibility(View.VISIBLE);
            haveConnectLayout.setVisibility(View.GONE);
        }
    }

    private void openBluetoothSettings()//调用系统蓝牙设置界面
    {
        Logger.logDebug("--openSetting--","---111-");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK starts settings in its own task. The start goes through
        // FloatWindowManager.mainActivity, not this window's activity. Any exception, for example
        // no screen for the action, is only logged, and the caller still closes the window.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            FloatWindowManager.mainActivity.startActivity(intent);
        }catch (Exception e){
            Logger.logDebug("--openSetting--","----");
        }
    }


    public void show()
    {
        // Adding an attached view throws, so the view is added only while it has no parent, at the
        // top-left corner.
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
        // The action is not checked, so close runs on both the press and the release of back.
        // Every key is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
        }
        return true;
    }

    private void close(){
        // The status window is hidden before the logo window is shown.
        FloatWindowManager.hideStatusWindow();
        FloatWindowManager.showLogoWindow(activity);
    }
}
