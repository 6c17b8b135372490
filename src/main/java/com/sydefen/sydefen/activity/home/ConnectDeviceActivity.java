/*
 * Shows which external input devices are connected and lets the user open the system Bluetooth
 * settings or a device-test screen. onCreate binds the views and creates the DeviceScanner.
 * onResume rebuilds the status every time the screen comes back, so a device paired in Bluetooth
 * settings appears when the user returns. initInputDeviceStatus switches between a "nothing
 * connected" panel and a list panel, and fills the list with one inflated row per connected
 * device.
 */
package com.sydefen.sydefen.activity.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.activity.menu.DeviceTestActivity;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.util.DeviceScanner;

import java.util.List;

public class ConnectDeviceActivity extends BasicActivity {


    @Bind(R.id.ll_no_connect)
    LinearLayout llNoConnect;
    @Bind(R.id.ll_have_connect)
    LinearLayout llHaveConnect;
    @Bind(R.id.tv_have_connect)
    TextView tvHaveConnect;
    @Bind(R.id.ll_connect_devies)
    LinearLayout llConnectDevices;
    @Bind(R.id.scrollView)
    ScrollView scrollView;

    /**
     * Created in onCreate, which always runs before onResume, so initInputDeviceStatus finds it
     * set.
     */
    DeviceScanner externalDeviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        initStatusBar();
        // Must come after setContentView so the bound ids exist in the inflated layout.
        ButterKnife.bind(this);
        externalDeviceManager = new DeviceScanner(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once, so devices connected while this screen was in the
        // background are listed.
        initInputDeviceStatus();
    }

    public void initInputDeviceStatus() {
        // A null list is treated like an empty one, and both lead to the no-connection panel.
        List<ShortcutItem> list = externalDeviceManager.listConnectedDevices();
        if (null != list && list.size() > 0) {
            llNoConnect.setVisibility(View.GONE);
            llHaveConnect.setVisibility(View.VISIBLE);
            // For example, three devices give a header reading that 3 external devices are
            // connected.
            tvHaveConnect.setText("已连接上" + list.size() + "个外接设备");
            tvHaveConnect.setTextColor(getResources().getColor(R.color.black20));
            // Clearing first stops repeated resumes from stacking duplicate rows.
            llConnectDevices.removeAllViews();
            for (ShortcutItem shortcutItem : list) {
                TextView textView = (TextView) LayoutInflater.from(this).
                        inflate(R.layout.item_connect_device_one, llConnectDevices, false);
                textView.setText("" + shortcutItem.getName());
                // The device icon is drawn to the left of the name, and 0 means no drawable on the
                // other sides.
                textView.setCompoundDrawablesWithIntrinsicBounds(shortcutItem.getIconRes(), 0, 0, 0);
                llConnectDevices.addView(textView);
            }
        } else {
            tvHaveConnect.setTextColor(getResources().getColor(R.color.black666));
            llNoConnect.setVisibility(View.VISIBLE);
            llHaveConnect.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.iv_back, R.id.tv_btn_go_connect, R.id.tv_device_test})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_btn_go_connect:
                openBluetoothSettings();
                break;
            case R.id.tv_device_test:
                Intent intent = new Intent(this, DeviceTestActivity.class);
                startActivity(intent);
                // Called after startActivity so the transition applies to this launch.
                setGoPendingTransition();
                break;
        }
    }


    /**
     * 打开蓝牙设置
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // If starting the settings screen fails, the exception is caught and only printed, so the
        // tap has no visible effect.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
