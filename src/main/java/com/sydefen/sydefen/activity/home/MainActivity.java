/*
 * Home screen that lists the user's game apps and connected peripherals and drives a Bluetooth LE
 * accessory. A scan result, an ACL broadcast or the peripheral list supplies connectedAddress.
 * Message 2030 then binds LightBleService, and when the service reports ready it posts 2098 to
 * start a firmware upload. Notifications arrive in onCharacteristicChanged, which turns version
 * packets, length acknowledgements and cursor coordinates into handler messages. Configuration
 * strings come in through sendBleData and are written one at a time, each waiting for a matching
 * acknowledgement or a 3-second timeout. The receiver, service connection and handler share
 * bleService, upgradeTask and connectedAddress, and all three are reset together on teardown.
 */
package com.sydefen.sydefen.activity.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.activity.menu.ConfigActivity;
import com.sydefen.sydefen.activity.selectapp.SelectAppActivity;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.cache.GameAppStore;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.entity.AppIconInfo;
import com.sydefen.sydefen.entity.AppInfo;
import com.sydefen.sydefen.entity.GameApp;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.floatView.FloatWindowManager;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.update.AppUpdater;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.BleDataCallback;
import com.sydefen.sydefen.upointble.BleUuids;
import com.sydefen.sydefen.upointble.CharacteristicChangeListener;
import com.sydefen.sydefen.upointble.FirmwareUploader;
import com.sydefen.sydefen.upointble.GunValueListener;
import com.sydefen.sydefen.upointble.LightBleService;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.upointble.ServiceReadyListener;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.DeviceScanner;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;
import com.sydefen.sydefen.util.VirtualKeyPrefs;
import com.sydefen.sydefen.util.WindowUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class MainActivity extends BasicActivity implements BleDataCallback, CharacteristicChangeListener {

    StaggeredGridLayoutManager layoutManager;
    InstalledAppAdapter adapter;//RecyclerView的适配器
    /**
     * Rows shown in the grid. refreshAppList, addSelectedApps and deleteApp change it and then
     * notify the adapter, and updateAppSelected and clearAppSelection use adapter positions as
     * indexes into it.
     */
    public List<AppInfo> appList = new ArrayList<>();
    @Bind(R.id.iv_btn_menu)
    ImageView iv_btn_menu;

    @Bind(R.id.recyclerView)
    RecyclerView recyclerView;//RecyclerView控件

    @Bind(R.id.tv_connect_status)
    TextView tvConnectStatus;

    /**
     * Source of the peripheral list (ShortcutItem entries with name, address and position). The
     * status line, the address lookup, onResume and onServiceConnected all read this list before
     * falling back to UpointUtils.connectedDevices.
     */
    DeviceScanner deviceManager;

    MainActivityReceiver receiver;

    /**
     * Shared by the notice popup and the firmware-upgrade popup, so showing either one dismisses
     * whichever is currently held here.
     */
    PopupWindow noticePopup;

    PopupWindow kefuPopup;

    /**
     * Persists the user's game list. refreshAppList reads it, addSelectedApps writes to it and
     * deleteApp removes from it.
     */
    GameAppStore gameAppStore;

    /**
     * Address of the accessory to connect to. It is set from a scan result, an ACL_CONNECTED
     * broadcast or the first peripheral at position 1. It is cleared when the service disconnects
     * or Bluetooth turns back on. If it is still null inside onServiceConnected, the service is
     * closed and unbound again.
     */
    private String connectedAddress;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by ACL_DISCONNECTED; while true, the next ACL_CONNECTED adopts the new device's address
     * even if one is already known.
     */
    private boolean disconnected = false;
    private LightBleService bleService;
    /**
     * True while a sendBleGunData exchange with a listener is outstanding. While it is set,
     * ACL_CONNECTED is ignored, and ACL_DISCONNECTED drops the address and rescans. A version
     * reply or a completed upgrade clears it.
     */
    private boolean waitingCallback;
    /**
     * Set by sendBleData with a count of 0 or less, meaning the next queued entry must first be
     * preceded by the header write. It is cleared once that header is sent or an acknowledged
     * write moves the queue on.
     */
    private boolean headerPending;

    private int screenWidth;
    private int floatMargin;

    /**
     * onCreate sets widthScale to the real screen width over 1080 and heightScale to the real
     * height over 2160, and onCharacteristicChanged uses them to turn device coordinates into
     * pixels. On a 1080x2340 panel they are 1.0 and about 1.083.
     */
    private float widthScale;//宽的比例
    private float heightScale;//高的比例

    /**
     * Entries from sendBleData waiting to be written. pendingData holds the string most recently
     * written, and the device's acknowledgement length is compared against it. Message 2050
     * advances the queue; 2051 and 4000 clear it.
     */
    private LinkedList<String> pendingQueue = new LinkedList<>();
    private String pendingData;


    /**
     * Runs for every scan result. The first device whose name contains "DOWNLAOD-V" supplies
     * connectedAddress when none is known. While bleService is null, every result after that, once
     * an address exists, posts 2030 to bind the service and refreshes the shared device list.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && device.getName() != null) {
                if (device.getName().contains("DOWNLAOD-V") && connectedAddress == null) {
                    connectedAddress = device.getAddress();
                }
                if (connectedAddress != null && bleService == null) {
                    Logger.logDebug("--", "--LeScanCallback-----" + device.getName());
                    handler.sendEmptyMessage(2030);
                    UpointUtils.collectConnectedDevices();
                }
            }
        }
    };

    TextView hardUpdateText;
    /**
     * Set when a firmware head has been sent; while true, notifications without a characteristic
     * advance the upload. onServiceConnected and onServiceDisconnected both reset it.
     */
    private boolean upgrading;

    /**
     * The service connection.
     */
    private ServiceConnection bleConnection = new ServiceConnection() {

        // Works out which device to use before connecting. An address already set wins, then the
        // deviceManager entry at position 1, then the matching entry in
        // UpointUtils.connectedDevices. With no address, the service is closed and unbound so a
        // later 2030 can bind again. Otherwise this activity becomes the notification listener,
        // the scan stops if connect succeeds, and readiness later posts 2098.
        @Override
        public void onServiceConnected(ComponentName unused, IBinder service) {
            bleService = ((LightBleService.LightBleBinder) service).getService();
            upgrading = false;
            // If initialize() fails, bleService stays null, so every send path shows the
            // not-connected toast until a later bind succeeds.
            if (bleService != null && bleService.initialize()) {
                Logger.logDebug("---", "-----ServiceConnection------1");
                List<ShortcutItem> list = deviceManager.listConnectedDevices();
                if (connectedAddress == null) {
                    if (list != null && list.size() > 0) {
                        for (ShortcutItem shortcutItem : list) {
                            if (shortcutItem.getPosition() == 1) {
                                connectedAddress = shortcutItem.getAddress();
                                break;
                            }
                        }
                    }
                }
                if (connectedAddress == null) {
                    if (UpointUtils.connectedDevices.size() > 0) {
                        for (ShortcutItem shortcutItem : UpointUtils.connectedDevices) {
                            if (shortcutItem.getPosition() == 1) {
                                connectedAddress = shortcutItem.getAddress();
                                break;
                            }
                        }
                    }
                }
                Logger.logDebug("---", "-----ServiceConnection------2");
                if (connectedAddress == null) {
                    if (bleService != null) {
                        bleService.disconnect();
                        bleService.close();
                        bleService = null;
                    }
                    // An unbind failure is swallowed so the rest of the reset, clearing
                    // upgradeTask, still runs.
                    try {
                        unbindService(bleConnection);
                    } catch (Exception e) {
                    }
                    upgradeTask = null;
                    return;
                }
                Logger.logDebug("---", "-----ServiceConnection------3");
                bleService.setCharacteristicListener(MainActivity.this);
                // When connect returns false the scan keeps running. bleService is now set,
                // though, so scanCallback no longer posts 2030.
                if (bleService.connect(connectedAddress)) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }

                }

                Logger.logDebug("---", "-----ServiceConnection------4");
                // onServiceReady only posts 2098, so the firmware head, popup and listener calls
                // run in handleMessage rather than in the service's callback.
                bleService.setConnectionListener(new ServiceReadyListener() {
                    @Override
                    public void onServiceReady() {
                        handler.sendEmptyMessage(2098);
                    }
                });

            } else {
                bleService = null;
            }
        }


        // Resets all connection state, including the shared device list and connectedAddress. The
        // next scan result or ACL_CONNECTED broadcast then starts the connect sequence from
        // scratch.
        @Override
        public void onServiceDisconnected(ComponentName unused) {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
                bleService = null;
            }
            try {
                unbindService(bleConnection);
            } catch (Exception e) {
            }
            UpointUtils.connectedDevices.clear();
            upgrading = false;
            upgradeTask = null;
            connectedAddress = null;
        }
    };

    /**
     * Created by message 2098 for each ready connection and dropped wherever the service is torn
     * down. onCharacteristicChanged forwards replies on the upgrade characteristic to it.
     */
    private FirmwareUploader upgradeTask;
    /**
     * Timestamps, oldest first, of the last two orientation readings between 80 and 100 degrees.
     * orientationListener uses them to decide when to post 2020.
     */
    public long[] mHits = new long[2];
    /**
     * Stays -1 until the device sends its version packet; checkNotice starts a download only once
     * this is positive.
     */
    private int hardOldCode = -1;//硬件版本
    /**
     * The s value from the notice JSON when it is greater than 1. While it is 0,
     * onCharacteristicChanged never starts a download from a version packet.
     */
    private int noticeVersion;
    /**
     * Blank values and the literal text "null" from the JSON are stored as null, and
     * downloadHardUpdate returns at once while it is null.
     */
    private String hardUpdateUrl = null;//硬件固件下载地址

    /**
     * Starts the LE scan on a new thread, with results going to scanCallback. It is called at
     * startup when Bluetooth is already on, when Bluetooth turns on, and after a disconnect during
     * a pending sendBleGunData exchange.
     */
    private void startScan() {
        new Thread() {
            @Override
            public void run() {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            }
        }.start();
    }

    /**
     * Last accepted click time per view id; onClick drops a second click on the same view within
     * one second of it.
     */
    Map<Integer, Long> clickTimes = new HashMap<>();
    /**
     * exitPending holds the two-step back-press state, and message 9898 clears it after 2 seconds.
     * exiting keeps a further press from running the shutdown twice.
     */
    boolean exitPending = false, exiting = false;

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("MainActivity", "onPause");
    }

    /**
     * Single dispatcher for BLE, overlay and popup work posted by the receiver, the service
     * connection, BLE notifications and timers. Branches that end in return stop there. The others
     * fall through to the isFinishing check and the 9898 and config handling below, where their
     * own codes match nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2000) {//检查是否有悬浮窗权限,如果没有显示提示
                if (!checkAlertWindowsPermission(MainActivity.this)) {
                    showOverlayTip();
                    return;
                }
            } else if (msg.what == 2002) {
                // Sent when the configuration broadcast reports landscape. Floating windows are
                // hidden, and a toast warns if no characteristics have been discovered.
                FloatWindowManager.hideAllFloatWindows();
                if (bleService == null || bleService.getCharacteristics().size() <= 0) {
                    ToastUtils.showToast(MainActivity.this, "没有连接到蓝牙");
                    return;
                }
            } else if (msg.what == 2003) {//切换到竖屏,要隐藏悬浮窗
                FloatWindowManager.hideAllFloatWindows();
                hideMouse();
                FloatWindowManager.hideLogoWindow();
            } else if (msg.what == 2005) {
                hideMouse();
            } else if (msg.what == 2006) {//更新鼠标位置
                moveMouse(msg.arg1, msg.arg2);
            } else if (msg.what == 2007) {//隐藏鼠标
                hideMouse();
            } else if (msg.what == 2020) {
                ToastUtils.showToast(MainActivity.this, "手机拿反了");
                return;
            } else if (msg.what == 2030) {//连接
                // Binding is asynchronous, and the actual connect happens in
                // bleConnection.onServiceConnected. BIND_AUTO_CREATE creates the service if it is
                // not running.
                try {
                    Intent bindIntent = new Intent(MainActivity.this, LightBleService.class);
                    bindService(bindIntent, bleConnection, BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Logger.logDebug("-----", "------2030------");
                }
                return;
            } else if (msg.what == 2050) {//数据发送成功
                // Posted 10 ms after an acknowledgement whose length matched pendingData. An empty
                // queue means the last write was confirmed. Otherwise the head entry becomes
                // pendingData and is written with removeFirst. Example with E1 and E2 queued: the
                // header ack sends and removes E1, E1's ack sends E2, and E2's ack finds the queue
                // empty and shows the success toast.
                if (pendingQueue.size() == 0) {//发送完毕
                    ToastUtils.showToast(MainActivity.this, "数据配置成功");
                    pendingData = null;
                    return;
                } else {
                    headerPending = false;
                }
                try {
                    if (!pendingQueue.isEmpty()) {
                        Logger.logDebug("---" + pendingQueue.isEmpty(), pendingData + "-----sendBleDevicwData------" + pendingQueue.getFirst());
                        pendingData = pendingQueue.getFirst();
                        sendPendingData(true);
                        return;
                    }
                } catch (Exception e) {
                }
                sendPendingData(false);
            } else if (msg.what == 2051) {//数据发送失败
                // On a length mismatch the queue is dropped, and 4000 then shows the failure toast
                // and resets pendingData and headerPending.
                pendingQueue.clear();
                sendEmptyMessage(4000);
            } else if (msg.what == 2098) {
                upgradeTask = new FirmwareUploader(bleService);
                if (upgradeTask != null) {
                    upgrading = true;
                    if (upgradeTask.sendHead()) {
                        if (progressCallback == null) {
                            showHardUpdatePopup();
                        } else {
                            progressCallback.onGunValue(0, 300);
                        }
                        upgradeTask.sendFirmware();
                    }
                }
                return;
            } else if (msg.what == 2099) {
                if (upgradeTask != null) {
                    if (upgradeTask.sendNextChunk()) {
                        if (progressCallback == null) {
                            if (noticePopup != null) {
                                noticePopup.dismiss();
                                noticePopup = null;
                            }
                            ToastUtils.showToast(MainActivity.this, "硬件升级成功");
                        } else {
                            waitingCallback = false;
                            progressCallback.onGunValue(0, 200);
                        }
                    } else {
                        Logger.logDebug("------", "---500----" + upgradeTask.getProgress());
                        if (progressCallback == null) {
                            if (hardUpdateText != null) {
                                hardUpdateText.setText("" + upgradeTask.getProgress());
                            }
                        } else {
                            progressCallback.onGunValue(upgradeTask.getProgress(), 500);
                        }
                    }
                }
                return;
            } else if (msg.what == 3000) {
                initInputDeviceStatus();
                return;
            } else if (msg.what == 4000) {
                pendingQueue.clear();
                pendingData = null;
                headerPending = false;
                ToastUtils.showToast(MainActivity.this, "发送数据失败,请重新配置");
                return;
            }
            // Only messages that did not return above reach this point. The exit timer and the
            // config dialog are skipped once the activity is finishing, so no dialog is built for
            // a closing window.
            if (isFinishing()) {
                return;
            }
            try {
                if (9898 == msg.what) {
                    exitPending = false;
                } else if (msg.what == configWhat) {
                    showConfigDialog(MainActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs from onCreate after the adapter is created, because refreshAppList ends with
     * adapter.notifyDataSetChanged().
     */
    private void initData() {
        initInputDeviceStatus();
        fetchConfig();
        checkNotice();
        refreshAppList();
    }

    /**
     * Rebuilds appList and the session tags from the stored game apps, keeping only packages that
     * are still installed. getApplicationInfo throws NameNotFoundException for an uninstalled
     * package, and that entry is skipped but left in the store. Icons come from the installed app
     * and names from the stored record.
     */
    private void refreshAppList() {
        if (appList == null) {
            appList = new ArrayList<>();
        } else {
            appList.clear();
        }
        UserSession.getInstance().getTags().clear();
        List<GameApp> list = gameAppStore.getAllApps();
        PackageManager mPackageManager = getPackageManager();
        if (list != null) {
            for (GameApp gameApp : list) {
                try {
                    ApplicationInfo appInfo = mPackageManager.getApplicationInfo(gameApp.getPackageName(), 0);
                    AppInfo info = new AppInfo();
                    info.setPackageName(gameApp.getPackageName());
                    info.setName(gameApp.getName());
                    info.setIcon(appInfo.loadIcon(mPackageManager));
                    UserSession.getInstance().getTags().add(info.getPackageName());
                    appList.add(info);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The callback handles the notice JSON. With s equal to 1, the "notice" text is shown once per
     * distinct "d" value, which is remembered under NOTICE_D. With s above 1, s is stored as
     * noticeVersion and "notice" as the firmware URL. Either this callback or the device's version
     * packet may arrive first, so each compares against the other's value before calling
     * downloadHardUpdate.
     */
    private void checkNotice() {
        com.b.a.a.a_2.d().a("http://203.0.113.10:8080/update/notice_float.json").a().b(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, int i) {
                int s = com.sydefen.sydefen.util.JsonUtils.getIntOrDefault(json, "s", -1);
                Logger.log("测试", "notice = " + json);
                if (s == 1) {
                    String msg = com.sydefen.sydefen.util.JsonUtils.getString(json, "notice");
                    String d = com.sydefen.sydefen.util.JsonUtils.getString(json, "d");
                    String savedD = VirtualKeyPrefs.getString("NOTICE_D", "");
                    Logger.log("测试", savedD + "," + d);
                    if (StringUtils.isNotEmpty(d) && StringUtils.isNotEmpty(msg)) {
                        // Example: saved d "3" and received d "4", so "4" is stored and the popup
                        // shown; a later response still carrying "4" shows nothing.
                        if (StringUtils.isEmpty(savedD) || !savedD.equals(d)) {
                            VirtualKeyPrefs.putString("NOTICE_D", d);
                            showNoticePopup(msg);
                        }
                    }
                } else if (s > 1) {//有硬件升级
                    noticeVersion = s;
                    hardUpdateUrl = com.sydefen.sydefen.util.JsonUtils.getString(json, "notice");
                    if (hardUpdateUrl != null && TextUtils.isEmpty(hardUpdateUrl)) {
                        hardUpdateUrl = null;
                    }
                    if ("null".equals(hardUpdateUrl)) {
                        hardUpdateUrl = null;
                    }
                    // hardOldCode is still -1 if the device has not reported yet, and the version
                    // packet then makes the comparison itself. Example: device version 3 with
                    // notice version 5 starts the download.
                    if (hardOldCode > 0 && hardOldCode < noticeVersion) {
                        downloadHardUpdate();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {

            }
        });
    }

    /**
     * Downloads hardUpdateUrl on a new thread into upoint.bin under UpointUtils.rootDir, replacing
     * any earlier file, and only when external storage is mounted. The listener, if set, gets (0,
     * 100) from this download thread once the whole body is written. Failures are only printed,
     * and streams and the connection are closed in finally.
     */
    private void downloadHardUpdate() {
        if (hardUpdateUrl == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(hardUpdateUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        is = conn.getInputStream();

                        File direc = new File(UpointUtils.rootDir);
                        if (!direc.exists()) {
                            // mkdir creates only the final path element, so the parent of rootDir
                            // must already exist for the folder to appear.
                            direc.mkdir();
                        }
                        File firmwareFile = new File(UpointUtils.rootDir, "upoint.bin");
                        if (firmwareFile.exists()) {
                            firmwareFile.delete();
                        }
                        fos = new FileOutputStream(firmwareFile);
                        byte buf[] = new byte[1024];
                        while (true) {
                            // read returns -1 at end of stream; a return of 0 is treated as the
                            // end as well.
                            int readsize = is.read(buf);
                            if (readsize <= 0) {
                                break;
                            }
                            fos.write(buf, 0, readsize);
                        }
                        if (progressCallback != null) {
                            progressCallback.onGunValue(0, 100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * While true, dispatchTouchEvent swallows every touch on the activity. The popups set it and
     * their dismiss listeners clear it. The update dialogs set it with no dismiss listener here,
     * so it stays set until the CLOSE_FORCE_PROPUP broadcast, a popup dismissal, fetchConfig or
     * the next showConfigDialog.
     */
    boolean dialogShowing = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the event without passing it to any view, which blocks the grid
        // and buttons behind a popup or dialog.
        if (dialogShowing) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Rebuilds the status line from deviceManager's list, or from UpointUtils.connectedDevices
     * when that list is empty. Along the way it sets connectedAddress to the first entry at
     * position 1, replacing any earlier value. Example: entries named A and B give "已连接2个外设：A,B"
     * with the connected icon. With no entries, the warning icon and text are shown.
     */
    public void initInputDeviceStatus() {
        try {
            List<ShortcutItem> list = deviceManager.listConnectedDevices();
            if (list != null && list.size() > 0) {
                String statusText = "已连接" + list.size() + "个外设：";
                for (ShortcutItem item : list) {
                    if (item.getPosition() == 1) {
                        connectedAddress = item.getAddress();
                        break;
                    }
                }
                boolean first = true;
                for (ShortcutItem item : list) {
                    if (first) {
                        first = false;
                    } else {
                        statusText += ",";
                    }
                    statusText += item.getName();
                }
                tvConnectStatus.setText(statusText);
                tvConnectStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_connect, 0, 0, 0);

            } else {
                if (UpointUtils.connectedDevices.size() > 0) {
                    String statusText = "已连接" + UpointUtils.connectedDevices.size() + "个外设：";
                    for (ShortcutItem item : UpointUtils.connectedDevices) {
                        if (item.getPosition() == 1) {
                            connectedAddress = item.getAddress();
                            break;
                        }
                    }
                    boolean first = true;
                    for (ShortcutItem item : UpointUtils.connectedDevices) {
                        if (first) {
                            first = false;
                        } else {
                            statusText += ",";
                        }
                        statusText += item.getName();
                    }
                    tvConnectStatus.setText(statusText);
                    tvConnectStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_connect, 0, 0, 0);

                } else {
                    tvConnectStatus.setText("未连接任何外接设备");
                    tvConnectStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles the system and app broadcasts registered in onCreate. It calls back through the
     * activity field for status refreshes but also reads and writes the enclosing activity's
     * fields directly. These are the same instance, because onCreate passes this.
     */
    public class MainActivityReceiver extends BroadcastReceiver {

        MainActivity activity;

        public MainActivityReceiver(MainActivity activity) {
            this.activity = activity;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.logDebug("------------", "-----getAction------" + action);
            if ("INPUT_DEVICE_STATUS_CHANGE".equals(action)) {
                activity.initInputDeviceStatus();
            } else if ("CLOSE_FORCE_PROPUP".equals(action)) {
                dialogShowing = false;
            } else if (android.content.Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // Orientation is read from the application's resources when the broadcast arrives;
                // values other than portrait and landscape post nothing.
                int orientation = com.sydefen.sydefen.application.Application.getApp().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    handler.sendEmptyMessage(2003);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    handler.sendEmptyMessage(2002);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Ignored while a sendBleGunData exchange with a listener is outstanding.
                // Otherwise, when no address is known or a disconnect was seen, the new device's
                // address is adopted and the old service connection is torn down. Message 2030
                // then rebinds, so the new address goes through onServiceConnected. The catch
                // still clears bleService when unbinding fails, so the rebind is not blocked.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (waitingCallback) {
                    return;
                }
                if (connectedAddress == null || disconnected) {
                    if (device != null) {
                        connectedAddress = device.getAddress();
                    }
                    Logger.logDebug("------------", connectedAddress + "-----getAction------" + action);
                    try {
                        if (bleService != null) {
                            bleService.disconnect();
                            bleService.close();
                            bleService = null;
                        }
                        unbindService(bleConnection);
                    } catch (Exception e) {
                        bleService = null;
                    }
                    upgradeTask = null;
                    if (bleService == null) {
                        handler.sendEmptyMessage(2030);
                        UpointUtils.collectConnectedDevices();
                        activity.initInputDeviceStatus();
                        // Message 3000 rebuilds the status line again 2 seconds later.
                        handler.sendEmptyMessageDelayed(3000, 2000);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // EXTRA_STATE defaults to 0 when missing, which matches neither STATE_ON nor
                // STATE_OFF, so such a broadcast does nothing.
                int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Logger.logDebug("------------", connectedAddress + "-----getAction------" + status);
                // When Bluetooth comes on, any stored address is dropped and a fresh scan finds
                // the device again. After onCreate calls enable(), this is also how startup
                // continues.
                if (bluetoothAdapter != null && BluetoothAdapter.STATE_ON == status) {
                    connectedAddress = null;
                    startScan();
                }
                if (BluetoothAdapter.STATE_OFF == status) {
                    UpointUtils.connectedDevices.clear();
                    activity.initInputDeviceStatus();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Every disconnect clears the peripheral list and refreshes the status line. Only
                // while a sendBleGunData exchange is outstanding is the service also torn down and
                // a new scan started, so the device can be picked up again by scanCallback's name
                // rule.
                disconnected = true;
                UpointUtils.connectedDevices.clear();
                activity.initInputDeviceStatus();
                if (waitingCallback) {
                    connectedAddress = null;
                    try {
                        if (bleService != null) {
                            bleService.disconnect();
                            bleService.close();
                            bleService = null;
                        }
                        unbindService(bleConnection);
                    } catch (Exception e) {
                        bleService = null;
                    }
                    upgradeTask = null;
                    startScan();
                }
                Logger.logDebug("------------" + waitingCallback, (bleService == null) + "-----getAction------" + action);
            }
        }
    }

    /**
     * Undoes onCreate's registrations: the receiver, the scan, the orientation listener, the
     * service binding and the BleDataCallBackManager callback, so none of them call back into a
     * destroyed activity. unbindService sits in the try because it throws when the connection is
     * not registered.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (appList != null) {
            appList.clear();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        orientationListener.disable();
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
                bleService = null;
            }
            unbindService(bleConnection);
        } catch (Exception e) {
        }
        upgradeTask = null;
        BleDataCallBackManager.getInstance().reset();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initStatusBar();
        ButterKnife.bind(this);
        FloatWindowManager.mainActivity = this;
        gameAppStore = new GameAppStore(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Display display = getWindowManager().getDefaultDisplay();
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, so windowWidth and windowHeight are
            // the full panel size in the orientation the activity was created in.
            display.getRealMetrics(dm);
            KeyConfigManager.windowWidth = dm.widthPixels;
            KeyConfigManager.windowHeight = dm.heightPixels;
            heightScale = KeyConfigManager.windowHeight / 2160f;
            Logger.logDebug("---", KeyConfigManager.windowHeight + "--realDisplayMetrics----" + ScreenUtils.getStatusBarHeight(this));
            screenWidth = dm.widthPixels;
            widthScale = screenWidth / 1080f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shared device state is reset so this activity does not reuse a list left from an earlier
        // instance.
        UpointUtils.adapterConnected = false;
        UpointUtils.connectedDevices.clear();
        // floatMargin enlarges the cursor overlay by 18 dp in each direction.
        floatMargin = ScreenUtils.dpToPx(this, 18);
        deviceManager = new DeviceScanner(this);
        receiver = new MainActivityReceiver(this);
        // Register for system Bluetooth events
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("INPUT_DEVICE_STATUS_CHANGE");
        filter.addAction("CLOSE_FORCE_PROPUP");
        registerReceiver(receiver, filter);
        // This activity is registered as the BleDataCallback, whose sendBleData and sendBleGunData
        // are implemented below; onDestroy resets the manager.
        BleDataCallBackManager.getInstance().setCallback(this);
        // Four columns with vertical scrolling; setOrientation repeats the value already given to
        // the constructor.
        layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);//RecyclerView设置布局管理器
        adapter = new InstalledAppAdapter(this);//初始化适配器
        recyclerView.setAdapter(adapter);//RecyclerView设置适配器
        // A touch-down anywhere on the grid clears the current selection. Returning false still
        // lets the RecyclerView scroll and handle item touches.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        //隐藏选中状态
                        clearAppSelection();
                        break;
                }

                return false;
            }
        });

        initData();

        // Overlay permission is checked 1 second after start through message 2000, which shows the
        // tip popup if it is missing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(2000);
            }
        }, 1000);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mouseWindowParams = new WindowManager.LayoutParams();
        // Overlays need TYPE_APPLICATION_OVERLAY from API 26 onwards; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mouseWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mouseWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        mouseWindowParams.format = PixelFormat.RGBA_8888;
        // The overlay neither takes focus nor receives touches, so input passes through to the app
        // underneath.
        mouseWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mouseWindowParams.gravity = Gravity.START | Gravity.TOP;
        // Width takes windowHeight and height takes windowWidth because the sizes were read in the
        // creation orientation, while moveMouse shows the cursor only in landscape. After a
        // portrait start, this covers the landscape screen plus the margin.
        mouseWindowParams.width = KeyConfigManager.windowHeight + floatMargin;
        mouseWindowParams.height = KeyConfigManager.windowWidth + floatMargin;
        mouseView = View.inflate(MainActivity.this, R.layout.show_mouse_layout, null);
        mouseView.setFocusable(false);
        mouseView.setFocusableInTouchMode(false);
        View mouseRootView = mouseView.findViewById(R.id.show_mouse_view);
        mouseRootView.setFocusable(false);
        mouseRootView.setFocusableInTouchMode(false);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mouseRootView.getLayoutParams();
        layoutParams.height = KeyConfigManager.windowWidth + floatMargin;
        layoutParams.width = KeyConfigManager.windowHeight + floatMargin;
        mouseView.setLayoutParams(layoutParams);
        mouseImage = (ImageView) mouseView.findViewById(R.id.show_mouse_img);
        mouseImage.bringToFront();
        mouseImage.setFocusable(false);
        mouseImage.setFocusableInTouchMode(false);
        // moveMouse places the cursor by editing these margins; the overlay window itself stays at
        // 0,0.
        mouseLayoutParams = (ViewGroup.MarginLayoutParams) mouseImage.getLayoutParams();
        // A rotation between 80 and 100 degrees posts 2020 ("手机拿反了"), but a reading is skipped
        // when the previous one in that range came within 500 ms. Example: readings at 1000 ms and
        // 1200 ms skip the second, since 1000 ≥ 700. A reading at 2000 ms after the one at 1200
        // posts, since 1200 < 1500. Leaving the range removes any queued 2020.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // 手机持续倒置时提示拿反了
                if (rotation > 80 && rotation < 100) {
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    //实现数组中的数据移位操作:左移
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    //获取系统开机至今所经过的毫秒数
                    if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                        return;
                    }
                    handler.sendEmptyMessage(2020);
                } else {
                    handler.removeMessages(2020);
                }
            }
        };
        // canDetectOrientation is false without a usable sensor, and the listener then stays
        // disabled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // If Bluetooth is already on, the scan starts now. Otherwise enable() is asynchronous, and
        // the STATE_ON broadcast handled by the receiver starts the scan.
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter.isEnabled()) {
            UpointUtils.collectConnectedDevices();
            startScan();
        } else {
            bluetoothAdapter.enable();
        }
    }

    /**
     * A second debounce on top of the binder's listener: a click on the same view within 1000 ms
     * of that view's last accepted click is dropped. Example: clicks at 0 and 800 ms run once. A
     * third click at 1500 ms runs, because it is compared with 0, the last accepted click, and
     * 1500 − 1000 is not below 0.
     */
    @OnClick({R.id.iv_btn_menu, R.id.ll_btn_kefu, R.id.ll_connect_status})
    public void onClick(View v) {
        if (clickTimes.get(v.getId()) != null) {
            if (System.currentTimeMillis() - 1000L < clickTimes.get(v.getId())) {
                return;
            }
        }
        clickTimes.put(v.getId(), System.currentTimeMillis());
        int id = v.getId();
        switch (id) {
            case R.id.ll_connect_status:
                openConnectDevice();
                break;
            case R.id.ll_btn_kefu:
                //联系客服
                showKefuPopup();
                break;
            case R.id.iv_btn_menu:
                //打开菜单界面
                openConfig();
                break;
            default:
                break;
        }
    }

    private void openConnectDevice() {
        Intent intent = new Intent(this, ConnectDeviceActivity.class);
        startActivity(intent);
        setGoPendingTransition();
    }

    /**
     * The row flag is cleared only if the position is still inside appList, but notifyItemChanged
     * is sent either way. Resetting selectedPosition to -1 afterwards makes repeated calls do
     * nothing.
     */
    private void clearAppSelection() {
        adapter.selectionActive = false;
        if (adapter.selectedPosition != -1) {
            if (appList.size() > adapter.selectedPosition) {
                appList.get(adapter.selectedPosition).setSelected(false);
            }
            adapter.notifyItemChanged(adapter.selectedPosition);
            adapter.selectedPosition = -1;
        }
    }

    private void openConfig() {
        clearAppSelection();
        startActivity(new Intent(this, ConfigActivity.class));
        setGoPendingTransition();
    }

    /**
     * Out-of-range indexes are ignored. Only the model flag changes here; no adapter notification
     * is sent.
     */
    public void updateAppSelected(int index, boolean selected) {
        if (appList.size() > index) {
            appList.get(index).setSelected(selected);
        }
    }

    /**
     * The notice and upgrade popups are not focusable, so back reaches the activity. It closes
     * such a popup first, and only a press with no popup open counts toward exiting.
     */
    @Override
    public void onBackPressed() {
        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopup.dismiss();
        } else {
            handleBackPress();
        }
    }

    /**
     * The first press shows a toast and sets exitPending, and message 9898 clears it 2 seconds
     * later. A second press inside that window finishes the activity and kills the process.
     * exiting keeps a further press from repeating that.
     */
    private void handleBackPress() {
        try {
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessageDelayed(9898, 2000);
            } else {
                if (exiting) {
                    return;
                }
                exiting = true;
                try {
                    ToastUtils.cancelToast();
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the noticePopup field, so an open notice is dismissed and replaced, and message 2099
     * dismisses this popup when the upgrade completes. hardUpdateText is the view 2099 writes
     * progress into. The popup is 600 by 400 pixels, not focusable, and dims the window to 0.6
     * until dismissed.
     */
    private void showHardUpdatePopup() {
        try {
            if (noticePopup != null) {
                noticePopup.dismiss();
            }
            dialogShowing = true;
            View contentView = LayoutInflater.from(com.sydefen.sydefen.application.Application.getApp()).inflate(R.layout.hard_update_layout, null, false);
            noticePopup = new PopupWindow(contentView, 600, 400);
            noticePopup.setFocusable(false);
            noticePopup.setOutsideTouchable(false);
            hardUpdateText = (TextView) contentView.findViewById(R.id.hard_update_tx);
            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setWindowAlpha(MainActivity.this, 0.6f);
            noticePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setWindowAlpha(MainActivity.this, 1f);
                    dialogShowing = false;
                }
            });
            noticePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, padding values below 16 with a leading zero;
     * null or empty input gives null. Example: {0x0A, 0xFF} gives "0aff". onCharacteristicChanged
     * parses the result at fixed two-character offsets, so the fixed width matters.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Any notification first cancels the pending 4000 timeout. The payload is then sorted in this
     * order: the upgrade characteristic goes to upgradeTask; hex containing "dd" and longer than
     * 10 characters is a version packet; exactly 4 characters is a length acknowledgement; a first
     * byte of 0 hides the cursor; anything else is a cursor position. A null characteristic during
     * an upgrade schedules the next chunk. Exceptions from malformed payloads are dropped.
     */
    @Override
    public void onCharacteristicChanged(byte[] value, BluetoothGattCharacteristic characteristic) {
        try {
            handler.removeMessages(4000);
            if (characteristic != null) {
                if (characteristic.getUuid().toString().equals(BleUuids.upgradeCharacteristicUuid)) {
                    upgradeTask.onHeadReceived(value);
                    return;
                }
                String hexString = bytesToHex(value);
                if (hexString.contains("dd") && hexString.length() > 10) {//硬件版本数据
                    // The third byte becomes hardOldCode. Example: "01dd05000000" gives 5. With
                    // noticeVersion 7 and a URL, the download starts. Otherwise waitingCallback is
                    // cleared and the listener gets (0, 400).
                    hardOldCode = Integer.valueOf(hexString.substring(4, 6), 16);
                    Logger.logDebug("----", noticeVersion + "----mHardOldCode------" + hardOldCode);
                    if (noticeVersion > 0 && hardOldCode < noticeVersion && hardUpdateUrl != null) {
                        downloadHardUpdate();
                    } else {
                        waitingCallback = false;
                        if (progressCallback != null) {
                            progressCallback.onGunValue(0, 400);
                        }
                    }
                    return;
                }
                if (hexString.length() == 4) {//数据长度应答
                    // The second byte is compared with half of pendingData's length, because
                    // pendingData is hex text with two characters per byte. Example: reply "0a02"
                    // means 2, matching pendingData "aa05", so 2050 follows in 10 ms; any other
                    // value posts 2051. With no pendingData the reply is ignored.
                    int length = Integer.valueOf(hexString.substring(2, 4), 16);
                    if (pendingData != null) {
                        if (pendingData.length() == length * 2) {
                            handler.sendEmptyMessageDelayed(2050, 10);
                        } else {
                            handler.sendEmptyMessage(2051);
                        }
                    }
                    return;
                } else if (Integer.valueOf(hexString.substring(0, 2), 16) == 0) {//隐藏鼠标
                    handler.sendEmptyMessage(2007);
                } else {//鼠标移动
                    Message msg = new Message();
                    msg.what = 2006;
                    // x and y are little-endian 16-bit values in bytes 1–2 and 3–4, scaled to
                    // pixels. Example: "01e803b004" gives x 0x03e8 = 1000 and y 0x04b0 = 1200.
                    // With heightScale 1.083 and widthScale 1.0, that becomes 1083 and 1200.
                    int x = Integer.valueOf(hexString.substring(4, 6) + hexString.substring(2, 4), 16);
                    msg.arg1 = (int) (x * heightScale);
                    int y = Integer.valueOf(hexString.substring(8, 10) + hexString.substring(6, 8), 16);
                    msg.arg2 = (int) (y * widthScale);
                    handler.sendMessage(msg);
                }
            } else {
                // Without a characteristic the call matters only during an upgrade, where it
                // schedules 2099 after 5 ms to send the next chunk.
                if (upgrading) {
                    handler.sendEmptyMessageDelayed(2099, 5);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listener from the last sendBleGunData call that took one. The download, upgrade and version
     * paths send it (progress, code) pairs. When it is null, those paths use the popup and toasts
     * instead.
     */
    private GunValueListener progressCallback;

    /**
     * Writes entry to every discovered characteristic that has the write UUID and the notify
     * property, without queueing or waiting for an acknowledgement. Types 1 to 4 report the
     * immediate write result as a toast; other types stay silent.
     */
    @Override
    public void sendBleGunData(String entry, int type) {
        if (bleService != null && bleService.getCharacteristics().size() > 0) {
            for (int i = 0; i < bleService.getCharacteristics().size(); i++) {
                BluetoothGattCharacteristic characteristic = bleService.getCharacteristics().get(i);
                boolean notifiable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                if (notifiable && BleUuids.writeCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                    boolean success = bleService.writeString(characteristic, entry);
                    if (type > 0 && type < 5) {
                        ToastUtils.showToast(MainActivity.this, success ? "数据配置成功" : "发送数据失败,请重新配置");
                    }
                    Logger.logDebug("--sendUpdateData--", "------sendBleGunData--" + entry);
                }
            }
        } else {
            ToastUtils.showToast(MainActivity.this, "没有连接到蓝牙");
        }
    }

    /**
     * Same write as the overload above, but first stores the listener and sets waitingCallback.
     * That changes how ACL broadcasts are handled until a version reply or a completed upgrade
     * clears it. Nothing is stored when no matching characteristic exists.
     */
    @Override
    public void sendBleGunData(String entry, GunValueListener progressCallback) {
        if (bleService != null && bleService.getCharacteristics().size() > 0) {
            for (int i = 0; i < bleService.getCharacteristics().size(); i++) {
                BluetoothGattCharacteristic characteristic = bleService.getCharacteristics().get(i);
                boolean notifiable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                if (notifiable && BleUuids.writeCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                    this.progressCallback = progressCallback;
                    waitingCallback = true;
                    bleService.writeString(characteristic, entry);
                }
            }
        } else {
            ToastUtils.showToast(MainActivity.this, "没有连接到蓝牙");
        }
    }

    /**
     * A count of 0 or less starts a new batch: the queue is emptied and headerPending is set. The
     * first entry after that with a positive count sends the header built from appendHex of 170
     * and of count (count 3 gives "aa03"). Later entries only join the queue, and message 2050
     * sends them one by one as acknowledgements arrive.
     */
    @Override
    public void sendBleData(String entry, int count) {
        if (count > 0) {
            pendingQueue.addLast(entry);
            if (headerPending) {
                headerPending = false;
                StringBuffer buffer = new StringBuffer();
                appendHex(buffer, 170);
                appendHex(buffer, count);
                pendingData = buffer.toString();
                sendPendingData(false);
            }
        } else {
            headerPending = true;
            pendingQueue.clear();
        }
    }

    /**
     * Appends value in hex, zero-padded when it has one digit; longer results are appended
     * unpadded. Values of 1000 or more are first reduced by 754. Examples: 5 gives "05", 170 gives
     * "aa", 300 gives "12c", and 1000 becomes 246 and gives "f6".
     */
    private void appendHex(StringBuffer buffer, int value) {
        if (value >= 1000) {
            value -= 754;
        }
        String hexString = Integer.toHexString(value);
        if (hexString.length() == 1) {
            buffer.append("0");
            buffer.append(hexString);
        } else {
            buffer.append(hexString);
        }
    }

    /**
     * 发送待发送的数据,发送后可移除队列头
     */
    private synchronized void sendPendingData(boolean removeFirst) {
        // Writes pendingData to each notifiable characteristic with the write UUID and schedules
        // the 4000 timeout 3 seconds later; the next notification cancels it. With removeFirst,
        // the queue head is dropped after the write, which is how message 2050 walks the queue.
        // The header write passes false because the header is never in the queue.
        if (bleService != null && bleService.getCharacteristics().size() > 0) {
            for (int i = 0; i < bleService.getCharacteristics().size(); i++) {
                BluetoothGattCharacteristic characteristic = bleService.getCharacteristics().get(i);
                boolean notifiable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                if (notifiable && BleUuids.writeCharacteristicUuid.equals(characteristic.getUuid().toString())) {
                    bleService.writeString(characteristic, pendingData);
                    Logger.logDebug("---", pendingData + "-----sendBleDevicwData----111--");
                    handler.sendEmptyMessageDelayed(4000, 3000);
                    if (removeFirst) {
                        try {
                            if (!pendingQueue.isEmpty()) {
                                if (pendingQueue.size() > 0) {
                                    pendingQueue.remove(0);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            ToastUtils.showToast(MainActivity.this, "没有连接到蓝牙");
        }
    }

    /**
     * 配置升级弹窗
     */
    protected void showConfigDialog(Activity activity) {
        // Decides from the fetched config whether an app update exists and records the answer in
        // UserSession. For a new version, s 1 shows the normal dialog and s 2 the forced one. Each
        // sets dialogShowing, which blocks touches until the CLOSE_FORCE_PROPUP broadcast or
        // another reset. Any other s shows nothing but still enables the session flag.
        try {
            dialogShowing = false;
            AppUpdater updater = new AppUpdater(this, configJson);
            if (updater.hasNewVersion()) {
                UserSession.getInstance().setEnabled(true);
                int s = com.sydefen.sydefen.util.JsonUtils.getInt(configJson, "s");
                if (s == 1) {
                    dialogShowing = true;
                    updater.showUpdateDialog(activity);
                } else if (s == 2) {
                    dialogShowing = true;
                    updater.showForceUpdateDialog(activity);
                }
            } else {
                UserSession.getInstance().setEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Written by fetchConfig's callback and read in showConfigDialog once configWhat (8088)
     * reaches the handler.
     */
    private JSONObject configJson = null;
    private final int configWhat = 8088;

    /**
     * The response goes to the handler through configWhat rather than being shown here, so the
     * dialog is built in handleMessage and skipped if the activity is finishing. A null body or an
     * error leaves configJson unchanged and shows nothing.
     */
    protected void fetchConfig() {
        dialogShowing = false;
        com.b.a.a.a_2.e().a("http://203.0.113.10:8080/update/config_float.json").a().b(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, int i) {
                try {
                    if (json != null) {
                        configJson = json;
                        handler.sendEmptyMessage(configWhat);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {
            }
        });
    }

    /**
     * Refreshes the status line every time the activity returns. It then binds the service when
     * the peripheral list yields an address but nothing is bound yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initInputDeviceStatus();
        List<ShortcutItem> list = deviceManager.listConnectedDevices();
        if (connectedAddress == null && list != null && list.size() > 0) {
            for (ShortcutItem item : list) {
                if (item.getPosition() == 1) {
                    connectedAddress = item.getAddress();
                    break;
                }
            }
        }
        Logger.logDebug("-------------", (bleService == null) + "-----onResume-------" + connectedAddress);
        if (bleService == null && connectedAddress != null) {//连接
            handler.sendEmptyMessage(2030);
        }
    }

    /**
     * When a service is bound but UpointUtils.adapterConnected is false, this reconnects to the
     * stored address. Failures are ignored, leaving the scan and broadcast paths to reconnect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (connectedAddress != null && bleService != null && !UpointUtils.adapterConnected) {
                bleService.connect(connectedAddress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a focusable popup, dismissed by an outside touch, with the contact number from
     * UserSession.getAppKey. The button opens a chat URI when the package checked below is
     * installed, or copies the number to the clipboard otherwise. setBackgroundDrawable is what
     * lets an outside touch dismiss a PopupWindow on older platform versions.
     */
    private void showKefuPopup() {
        try {
            if (kefuPopup != null) {
                kefuPopup.dismiss();
            }
            View contentView = LayoutInflater.from(com.sydefen.sydefen.application.Application.getApp()).inflate(R.layout.pop_contact_kefu, null, false);
            contentView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kefuPopup.dismiss();
                }
            });
            TextView kefuTx = (TextView) contentView.findViewById(R.id.tv_kefu);
            final String kefu = "客服QQ：" + UserSession.getInstance().getAppKey();
            kefuTx.setText(kefu);
            TextView tv_btn = (TextView) contentView.findViewById(R.id.tv_btn);
            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
            } catch (Exception e) {
            }
            final boolean qqInstalled = info != null;
            if (qqInstalled) {
                tv_btn.setText("立即联系");
            } else {
                tv_btn.setText("复制QQ号码");
            }
            tv_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The label prefix and both the ASCII and full-width colons are stripped,
                        // leaving only the appended app key.
                        String qq = kefu.replace("客服QQ", "").replace(":", "").replace("：", "");
                        if (qqInstalled) {
                            //跳转到QQ聊天页面
                            String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1&src_type=wpa";
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
                            startActivity(i);
                        } else {
                            //得到剪贴板管理器
                            ClipboardManager clipboard = (ClipboardManager) com.sydefen.sydefen.application.Application.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(qq);//复制内容
                            ToastUtils.showToast(com.sydefen.sydefen.application.Application.getApp(), "复制客服QQ号码成功");
                        }
                        kefuPopup.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            kefuPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            kefuPopup.setBackgroundDrawable(new BitmapDrawable());
            kefuPopup.setFocusable(true);
            kefuPopup.setOutsideTouchable(true);
            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setWindowAlpha(MainActivity.this, 0.6f);
            kefuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setWindowAlpha(MainActivity.this, 1f);
                }
            });
            kefuPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full-screen, non-focusable popup with the server's notice text. It replaces any popup held
     * in noticePopup, dims the window and sets dialogShowing until the OK button or a back press
     * dismisses it.
     */
    private void showNoticePopup(String msg) {
        try {
            if (noticePopup != null) {
                noticePopup.dismiss();
            }
            dialogShowing = true;
            View contentView = LayoutInflater.from(com.sydefen.sydefen.application.Application.getApp()).inflate(R.layout.pop_notice, null, false);
            contentView.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticePopup.dismiss();
                }
            });
            ((TextView) contentView.findViewById(R.id.tv_notice)).setText(msg);
            noticePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            noticePopup.setFocusable(false);
            noticePopup.setOutsideTouchable(false);
            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setWindowAlpha(MainActivity.this, 0.6f);
            noticePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setWindowAlpha(MainActivity.this, 1f);
                    dialogShowing = false;
                }
            });
            noticePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app picker with request code 888; onActivityResult reads its "info" list on
     * RESULT_OK.
     */
    public void addGame() {
        Intent intent = new Intent(this, SelectAppActivity.class);
        startActivityForResult(intent, 888);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 888 is handled; a null or empty list changes nothing.
        if (Activity.RESULT_OK == resultCode && 888 == requestCode) {
            if (data != null) {
                ArrayList<AppIconInfo> list = (ArrayList<AppIconInfo>) data.getSerializableExtra("info");
                if (list != null) {
                    if (list != null && list.size() > 0) {
                        addSelectedApps(list);
                    }
                }
            }
        }
    }

    /**
     * 将已选择的App添加至列表
     */
    private void addSelectedApps(ArrayList<AppIconInfo> list) {
        // Adds each picked app not already in appList (matched by package name) and persists it
        // with the current time as its add time. Apps already listed are skipped, but their
        // package is still added to the session tags. One notifyDataSetChanged covers the whole
        // batch.
        if (appList == null) {
            appList = new ArrayList<>();
        }
        for (AppIconInfo icon : list) {
            boolean exists = false;
            for (int i = 0; i < appList.size(); i++) {
                if (appList.get(i).getPackageName().equals(icon.getPackageName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                AppInfo info = new AppInfo();
                info.setPackageName(icon.getPackageName());
                info.setIcon(icon.getIcon());
                info.setName(icon.getLabel());
                appList.add(info);
                GameApp gameApp = new GameApp();
                gameApp.setPackageName(icon.getPackageName());
                gameApp.setAddTime(System.currentTimeMillis());
                gameApp.setName(icon.getLabel());
                gameAppStore.saveApp(gameApp);
            }
            UserSession.getInstance().getTags().add(icon.getPackageName());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the first row whose package matches, deletes it from the store and the session tags,
     * and refreshes the whole grid. If no row matches, nothing changes, including the store.
     */
    public void deleteApp(AppInfo info, int position) {
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).getPackageName().equals(info.getPackageName())) {
                appList.remove(i);
                gameAppStore.removeApp(info.getPackageName());
                adapter.notifyDataSetChanged();
                UserSession.getInstance().getTags().remove(info.getPackageName());
                break;
            }
        }
    }

    /**
     * The checks run in order: overlay permission first (the tip popup otherwise), then a
     * connected service with characteristics (the connect screen otherwise). Only then is the game
     * started and its key layout loaded into the managers. The logo floating window is shown even
     * when the package has no launch intent.
     */
    public void startApp(AppInfo info) {
        if (!checkAlertWindowsPermission(MainActivity.this)) {
            showOverlayTip();
            return;
        }
        if (bleService == null || bleService.getCharacteristics().size() == 0) {
            openConnectDevice();
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(info.getPackageName());
        if (intent != null) {//加载App配置
            ConfigManager.getInstance().setPackageName(info.getPackageName());
            startActivity(intent);
            loadConfig(info.getPackageName());
        }
        FloatWindowManager.showLogoWindow(this);
    }

    /**
     * Applies the saved GameRecord for the package. The layout string is turned back into bytes
     * with ISO-8859-1, which maps each char U+0000–U+00FF to one byte of the same value, then
     * parsed and pushed into KeyConfigManager and ConfigManager. No record means nothing changes;
     * parse errors are only printed.
     */
    public void loadConfig(String packageName) {
        try {
            GameRecord record = UpointUtils.loadConfig(packageName);
            if (record == null) {
                return;
            }
            KeyLayout layout = KeyConfigManager.parseConfig(record.getSerializedLayout().getBytes("ISO-8859-1"));
            KeyConfigManager.getInstance().applyKeys(record.getName(), layout.getKeys());
            KeyConfigManager.getInstance().setEnabled(layout.isEnabled());
            KeyConfigManager.getInstance().setCursorSpeed(layout.getCursorSpeed());
            ConfigManager.getInstance().updateConfigTime(record.getName(), record.getPackageName(), record.getMode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private PopupWindow overlayTipPopup;

    /**
     * Full-screen tip shown when overlay permission is missing. Its OK button opens the system
     * overlay-permission screen for this package. startApp and message 2000 check the permission
     * again.
     */
    private void showOverlayTip() {
        try {
            if (overlayTipPopup != null) {
                overlayTipPopup.dismiss();
            }
            Logger.logDebug("--showPopTipFloat--", "------");
            dialogShowing = true;
            View contentView = LayoutInflater.from(com.sydefen.sydefen.application.Application.getApp()).inflate(R.layout.pop_tip_no_float_rate, null, false);
            contentView.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayTipPopup.dismiss();
                    // 打开悬浮窗权限设置
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, 100);
                }
            });
            overlayTipPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlayTipPopup.setFocusable(false);
            overlayTipPopup.setOutsideTouchable(false);
            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setWindowAlpha(MainActivity.this, 0.6f);
            overlayTipPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setWindowAlpha(MainActivity.this, 1f);
                    dialogShowing = false;
                }
            });
            overlayTipPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cursor overlay parts built in onCreate. mouseView is attached to windowManager on the first
     * moveMouse and detached by hideMouse, and mouseImage is placed inside it through
     * mouseLayoutParams.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams mouseWindowParams;
    private ImageView mouseImage;
    private ViewGroup.MarginLayoutParams mouseLayoutParams;
    private View mouseView;
    private OrientationEventListener orientationListener;

    /**
     * Does nothing in portrait. The overlay window is attached on first use at 0,0, and the cursor
     * is placed by margins with y flipped against screenWidth. Example: screenWidth 1080, x 1083
     * and y 200 give leftMargin 1083 and topMargin 880.
     */
    private void moveMouse(int x, int y) {
        if (Application.getApp().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        if (mouseView.getParent() == null) {
            mouseWindowParams.x = 0;
            mouseWindowParams.y = 0;
            windowManager.addView(mouseView, mouseWindowParams);
        }
        mouseLayoutParams.topMargin = screenWidth - y;
        mouseLayoutParams.leftMargin = x;
        mouseImage.setLayoutParams(mouseLayoutParams);
    }

    /**
     * Removes the overlay only when it is attached, since WindowManager.removeView throws for a
     * view it does not hold. Messages 2003, 2005 and 2007 all end here.
     */
    private void hideMouse() {
        if (mouseView.getParent() != null) {
            windowManager.removeView(mouseView);
        }
    }

    /**
     * 权限管理
     */
    public  boolean checkAlertWindowsPermission(final Context context) {
        // Before API 23 overlay permission is granted at install, so the result is true. From API
        // 23 it is Settings.canDrawOverlays for this activity.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                return true;
            }else {
                return false;
            }
        }else{
            return true;
        }
    }

}
