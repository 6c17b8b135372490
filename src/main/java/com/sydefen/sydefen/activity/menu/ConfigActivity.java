/*
 * Drives a settings menu screen. It shows login status and offers login and logout, opens help,
 * about, device test and virtual key screens, checks for app updates and runs a hardware update
 * through the BLE callback. onCreate binds views, registers LogoutReceiver for two broadcast
 * actions and draws the login state, and onDestroy unregisters the receiver. Network replies go to
 * updateHandler, which runs applyUpdate, and BLE status codes go to messageHandler. The shared
 * updating flag is set while an update dialog or the hardware progress popup is up, and it makes
 * onKeyDown swallow the back key.
 */
package com.sydefen.sydefen.activity.menu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.b.a.a.a_2;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.activity.common.WebViewActivity;
import com.sydefen.sydefen.activity.login.LoginActivity;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.update.AppUpdater;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.GunValueListener;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.JsonUtils;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;
import com.sydefen.sydefen.util.WindowUtils;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Registered in onCreate for ACTION_LOGIN_OUT and CLOSE_FORCE_PROPUP, and unregistered in
     * onDestroy.
     */
    LogoutReceiver logoutReceiver;

    /**
     * Turns BLE status codes into UI changes. 400 shows the same up-to-date toast as applyUpdate,
     * 100 opens the force-update popup, 200 closes the progress popup and toasts, and 300 and 500
     * only log. onGunValue forwards every code here except 500.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what ==400) {
                ToastUtils.showToast(ConfigActivity.this, "当前已经是最新版本");
            } else if (msg.what == 100) {
                showForceUpdatePopup();
            } else if (msg.what == 200) {
                Logger.logDebug("------","---200----");
                // Dismissing runs the popup's dismiss listener, which restores window alpha and
                // clears updating. Nulling the field keeps a later showHardUpdatePopup from
                // dismissing it a second time.
                if (hardUpdatePopup != null) {
                    hardUpdatePopup.dismiss();
                    hardUpdatePopup = null;
                }
                ToastUtils.showToast(ConfigActivity.this, "硬件升级成功");
            } else if (msg.what == 300) {
                Logger.logDebug("------","---300----");
            } else if (msg.what == 500) {
                Logger.logDebug("------","---500----");

            }
        }
    };

    /**
     * forceUpdatePopup asks whether to start the hardware update. hardUpdatePopup shows progress,
     * and hardUpdateText receives the progress value.
     */
    PopupWindow forceUpdatePopup;
    PopupWindow hardUpdatePopup;
    TextView hardUpdateText;

    /**
     * Shows a fixed 600 by 400 progress popup and sets updating, so back is blocked until the
     * popup is dismissed. Any earlier instance is dismissed first; its listener clears updating
     * before the flag is set again here, so the order matters. Because the popup is not
     * outside-touchable, taps outside do not close it.
     */
    private void showHardUpdatePopup ( ) {
        try {
            if (hardUpdatePopup != null) {
                hardUpdatePopup.dismiss();
            }
            updating = true;
            View popView = LayoutInflater.from(Application.getApp()).inflate(R.layout.hard_update_layout, null, false);
            hardUpdatePopup = new PopupWindow(popView, 600, 400);
            hardUpdatePopup.setFocusable(false);
            hardUpdatePopup.setOutsideTouchable(false);
            hardUpdateText = popView.findViewById(R.id.hard_update_tx);
            ViewGroup rootView = findViewById(android.R.id.content);
            // Dims the activity window to 0.6 alpha, and the dismiss listener restores it to 1.
            WindowUtils.setBackgroundAlpha(this, 0.6f);
            hardUpdatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setBackgroundAlpha(ConfigActivity.this, 1f);
                    updating = false;
                }
            });

            hardUpdatePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Bind(R.id.iv_login)
    ImageView ivLogin;
    @Bind(R.id.tv_login_out)
    TextView tvLoginOut;
    @Bind(R.id.tv_login_status)
    TextView tvLoginStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        initStatusBar();
        ButterKnife.bind(this);


        logoutReceiver = new LogoutReceiver();
        // The action strings are literals, so senders elsewhere must use exactly these values to
        // reach LogoutReceiver.
        IntentFilter filter = new IntentFilter("ACTION_LOGIN_OUT");
        filter.addAction("CLOSE_FORCE_PROPUP");
        registerReceiver(logoutReceiver, filter);
        // Must come after ButterKnife.bind, because it uses the bound views and replaces the click
        // listeners on ivLogin and tvLoginStatus.
        refreshLoginState();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
    }
    /**
     * Serves every bound id, and while logged out it also serves ivLogin and tvLoginStatus through
     * refreshLoginState. It dispatches on the view id.
     */
    @Override
    @OnClick({R.id.iv_back,R.id.iv_login,R.id.tv_login_status,R.id.ll_device_test,R.id.ll_help,R.id.ll_aboutus,R.id.ll_check_update,R.id.ll_question,R.id.ll_virtualkey_manage,R.id.tv_login_out,R.id.hard_check_update})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_out:
                    logout();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            // Reached only while logged out, because refreshLoginState removes these listeners
            // after login.
            case R.id.iv_login:
            case R.id.tv_login_status:
                openLogin();
                break;
            case R.id.ll_check_update:
                checkUpdate();
                break;
            case R.id.ll_aboutus: {
                Intent intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                setGoPendingTransition();
            }break;
            case R.id.ll_help: {
                Intent intent = new Intent(this, WebViewActivity.class);
                String url = "https://mp.weixin.qq.com/s/X7n4ZtT9WIDbTdPd1VuZ8w";
                intent.putExtra("title", "使用教程");
                intent.putExtra("url", url);
                startActivity(intent);
                setGoPendingTransition();
            }break;
            case R.id.ll_question: {
                Intent intent = new Intent(this, WebViewActivity.class);
                String url = "http://203.0.113.10:8080/help_float.html";
                intent.putExtra("title", "常见问题");
                intent.putExtra("url", url);
                startActivity(intent);
                setGoPendingTransition();
            }break;
            case R.id.ll_virtualkey_manage:
                openVirtualKeyManager();
                break;
            case R.id.ll_device_test:
                openDeviceTest();
                break;
            // Sends a two-byte command as hex text: appendHex turns 0xcc and 0x01 into "cc" and
            // "01", which gives "cc01". Nothing is sent if no BLE callback is registered.
            case R.id.hard_check_update:
                StringBuffer buffer = new StringBuffer();
                appendHex(buffer, 0xcc);
                appendHex(buffer, 0x01);

                if (BleDataCallBackManager.getInstance().getCallback() != null) {
                    BleDataCallBackManager.getInstance().getCallback().sendBleGunData(buffer.toString(), new GunValueListener() {
                        // Code 500 carries progress and writes it straight into the popup text.
                        // Every other code goes through messageHandler, whose no-argument Handler
                        // was created with the activity on the main thread.
                        @Override
                        public void onGunValue(float progress, int code) {
                            if(code == 500){
                                if (hardUpdateText != null)
                                    hardUpdateText.setText(progress+"");
                            }else {
                                messageHandler.sendEmptyMessage(code);
                            }
                        }
                    });
                }
                break;
        }
    }
    /**
     * Asks whether to start a hardware update. The button sends "cccc" (0xcc twice) through the
     * BLE callback with 0 as the second argument, then dismisses this popup and opens the progress
     * popup. Without a callback the send is skipped, but the progress popup still opens.
     */
    private void showForceUpdatePopup() {
        if (forceUpdatePopup != null) {
            forceUpdatePopup.dismiss();
        }
        ViewGroup rootView = findViewById(android.R.id.content);
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_update_force, rootView, false);
        TextView tvDesc = popView.findViewById(R.id.tv_desc);
        tvDesc.setText("硬件版本有更新，是否升级？");
        TextView tvBtnUpdate =  popView.findViewById(R.id.tv_btn_update);
        LinearLayout llProgress = popView.findViewById(R.id.ll_progress);
        tvBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvBtnUpdate.setVisibility(View.GONE);
                llProgress.setVisibility(View.GONE);
                StringBuffer stringBuffer = new StringBuffer();
                appendHex(stringBuffer, 0xcc);

                appendHex(stringBuffer, 0XCC);
                if (BleDataCallBackManager.getInstance().getCallback() != null) {
                    BleDataCallBackManager.getInstance().getCallback().sendBleGunData(stringBuffer.toString(), 0);

                }
                if(forceUpdatePopup !=null)
                    forceUpdatePopup.dismiss();

                    showHardUpdatePopup();

            }
        });

        // MATCH_PARENT width and WRAP_CONTENT height. With the popup non-focusable and not
        // outside-touchable, only the button closes it.
        forceUpdatePopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        forceUpdatePopup.setFocusable(false);
        forceUpdatePopup.setOutsideTouchable(false);
        WindowUtils.setBackgroundAlpha(this, 0.7f);
        forceUpdatePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // The listener is attached after showAtLocation; dismissal can only happen later, so the
        // alpha reset to 1 still runs.
        forceUpdatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowUtils.setBackgroundAlpha(ConfigActivity.this, 1f);
            }
        });

    }


    /**
     * Appends the value as lowercase hex, left-padded to two digits: 1 gives "01" and 0xcc gives
     * "cc". Values of 1000 or more are shifted by the subtraction below before conversion. Results
     * above 0xff give more than two digits.
     */
    private void appendHex(StringBuffer stringBuffer, int value) {
        if(value >= 1000){
            value = value - 10000 + 9246;
        }
        String s = Integer.toHexString(value);
        if (s.length() == 1) {
            stringBuffer.append("0");
            stringBuffer.append(s);
        } else {
            stringBuffer.append(s);
        }
    }

    private void openDeviceTest() {
        Intent intent = new Intent(this, DeviceTestActivity.class);
        startActivity(intent);
        setGoPendingTransition();
    }

    /**
     * Clears the session and combine mode, then redraws the login views, so the logout text hides
     * and the login click listeners come back.
     */
    private void logout() {//退出登录
        UserSession.getInstance().logout();
        ConfigManager.getInstance().setCombineMode(false);
        refreshLoginState();
    }

    private void openVirtualKeyManager() {
        Intent intent = new Intent(this, VirtualKeyManagerActivity.class);
        startActivity(intent);
        setGoPendingTransition();
    }
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 888 is matched in onActivityResult to refresh the view and sync settings
        // after a login.
        startActivityForResult(intent, 888);
        setGoPendingTransition();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts, so a cancelled login leaves the screen unchanged.
        if (RESULT_OK == resultCode) {
            if (requestCode == 888) {
                refreshLoginState();
                syncUserConfig();
            }
        }
    }

    /**
     * Runs only when a phone number is stored. It passes the url, the login token as t and the
     * device id as i through a_2's call chain. A reply with an empty err replaces the synced
     * configs with array l, and a non-empty err is shown as a toast. onError does nothing.
     */
    private void syncUserConfig() {
        if (StringUtils.isNotEmpty(UserSession.getInstance().getPhoneNumber())) {
            String url = "http://203.0.113.10:8080/DataMobileApi?fn=conflist";
            a_2.e()
                    .a(url)
                    .a("t", UserSession.getInstance().getLoginToken())
                    .a("i", UserSession.getInstance().getDeviceId() + "")
                    .a()
                    .b(new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject resp, int id) {
                            String err = JsonUtils.getString(resp, "err");
                            FloatLogger.logWithLabel("悬浮窗", "同步登录用户设置 " + resp);
                            if (StringUtils.isEmpty(err)) {
                                JSONArray jsonArray = JsonUtils.getJsonArray(resp, "l");
                                if (jsonArray != null) {

                                    int n = jsonArray.length();

                                    // The old synced configs are deleted before any insert. A
                                    // reply whose array l is empty therefore clears them, while a
                                    // missing l leaves them untouched. An entry that fails to
                                    // parse is skipped, and the rest are still inserted.
                                    ConfigManager.getInstance().deleteSyncedConfigs();

                                        for (int i = 0; i < n; i++) {
                                            try {
                                                JSONObject config = jsonArray.getJSONObject(i);
                                                ConfigManager.getInstance()
                                                        .insertSyncedConfig(
                                                                JsonUtils.getString(config, "n")
                                                                ,JsonUtils.getString(config, "p")
                                                                ,JsonUtils.getInt(config,"ct")
                                                                ,JsonUtils.getString(config, "cfg")
                                                                ,JsonUtils.getLong(config, "ci")
                                                                ,JsonUtils.getLong(config, "ut"));
                                            } catch (JSONException exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                }

                            } else {
                                ToastUtils.showToast(ConfigActivity.this, err);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception ex, int id) {

                        }
                    });
        }

    }

    /**
     * Logged in means a non-empty phone number. In that case the masked number is shown and the
     * login click listeners are removed. Otherwise placeholder text is shown and clicks on the
     * icon or status text open login.
     */
    private void refreshLoginState() {
        String phoneNumber = UserSession.getInstance().getPhoneNumber();
        if (StringUtils.isNotEmpty(phoneNumber)) {
            //已经登录
            ivLogin.setOnClickListener(null);
            tvLoginStatus.setOnClickListener(null);
            tvLoginStatus.setText(StringUtils.maskPhone(phoneNumber));
            tvLoginOut.setVisibility(View.VISIBLE);
            ivLogin.setImageResource(R.drawable.icon_login);
        } else {
            //未登录
            ivLogin.setOnClickListener(this);
            tvLoginStatus.setOnClickListener(this);
            tvLoginStatus.setText("未登录");
            tvLoginOut.setVisibility(View.GONE);
            ivLogin.setImageResource(R.drawable.icon_not_login);
        }
    }

    /**
     * Clears updating, then requests the update JSON. A non-null reply is stored in updateInfo and
     * handed to updateHandler with what 8088, so applyUpdate runs from the Handler. Errors are
     * only logged.
     */
    private void checkUpdate() {
        updating = false;
        String checkVersionUrl = "http://203.0.113.10:8080/update/config_float.json";

        a_2.e().a(checkVersionUrl).a().b(new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                FloatLogger.logWithLabel("UPDATE_URL", e.toString() );
            }

            @Override
            public void onSuccess(JSONObject json,int id) {
                FloatLogger.logObject("UPDATE_URL",json);
                if (json != null) {
                    try {
                        updateInfo = json;
                        updateHandler.sendEmptyMessage(updateInfoWhat);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        });
    }

    boolean updating = false;
    private JSONObject updateInfo = null;
    /**
     * Builds an AppUpdater from the last stored updateInfo and records hasNewVersion in
     * UserSession. With a new version, scene s of 1 shows the normal dialog and 2 the forced one,
     * each setting updating; any other scene shows nothing. Without a new version it shows the
     * up-to-date toast.
     */
    protected void applyUpdate(final Activity context) {
        try {
            updating = false;
            AppUpdater updater = new AppUpdater(this, updateInfo);
            boolean enabled = updater.hasNewVersion();
            UserSession.getInstance().setEnabled(enabled);
            if (enabled) {
                int scene = JsonUtils.getInt(updateInfo, "s");
                if (scene == 1) {
                    updating = true;
                    updater.showUpdateDialog(context);
                } else if (scene == 2) {
                    updating = true;
                    updater.showForceUpdateDialog(context);
                }
            } else {
                ToastUtils.showToast(this,"当前已经是最新版本");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final int updateInfoWhat = 8088;
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the work once the activity is finishing, so no update dialog opens on a
            // closing screen.
            if(isFinishing())return;
            try {
                switch (msg.what) {
                    case updateInfoWhat:

                        applyUpdate(ConfigActivity.this);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While updating is true the back key is consumed, so the user cannot leave during an
        // update dialog or the hardware update.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回按钮
            if (updating)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ACTION_LOGIN_OUT redraws the login views. CLOSE_FORCE_PROPUP only clears updating so back
     * works again; it dismisses no popup.
     */
    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_LOGIN_OUT" == intent.getAction()) {
                refreshLoginState();
            } else if ("CLOSE_FORCE_PROPUP".equals(intent.getAction())) {
                updating = false;
            }
        }
    }
}
