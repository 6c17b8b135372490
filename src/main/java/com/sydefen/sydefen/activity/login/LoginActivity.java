/*
 * Logs the user in with a phone number and a code sent to it. requestVerifyCode checks the number
 * and sends it encrypted with the device id; on a good reply it stores the decrypted code, locks
 * the phone field and starts a 60-second resend countdown run by countdownHandler. submitLogin
 * checks the fields, compares the typed code with the stored one when one exists, and sends the
 * encrypted pair with device details. On a token reply it saves the session, updates ConfigManager
 * and returns RESULT_OK through onBackPressed. The time of the last send is kept in
 * VirtualKeyPrefs, so reopening the page resumes the countdown.
 */
package com.sydefen.sydefen.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.b.a.a.a_2;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.util.CryptoUtils;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.JsonUtils;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

import okhttp3.Call;

import org.json.JSONObject;

public class LoginActivity extends BasicActivity {


    @Bind(R.id.et_phone)
    EditText etPhone;
    @Bind(R.id.et_yzm)
    EditText etYzm;
    @Bind(R.id.tv_send_yzm)
    TextView tvSendYzm;
    @Bind(R.id.tv_yzm_djs)
    TextView tvYzmDjs;

    /**
     * Seconds left before another code can be requested; each handler tick shows this value and
     * then decrements it.
     */
    int countdownSeconds = 60;
    String phoneNumber = "";
    String verifyCodeInput = "";
    /**
     * Stays empty until a code reply arrives in this instance, and while empty submitLogin skips
     * the local comparison.
     */
    String expectedVerifyCode = "";
    /**
     * Used only by countdownHandler; removeMessages with it cancels pending ticks.
     */
    final int countdownWhat = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initStatusBar();
        ButterKnife.bind(this);
        // Drops any queued tick before a new countdown may start.
        countdownHandler.removeMessages(countdownWhat);
        long lastSendYzmTime = VirtualKeyPrefs.getLastSendYzmTime();
        // For example, a code sent 15 s ago gives time 15, so the countdown resumes at 45 and the
        // send button stays hidden. A send 60 s or more ago leaves the button visible.
        int time = (int) ((System.currentTimeMillis() - lastSendYzmTime) / 1000);
        if (time < 60) {
            countdownSeconds = 60 - time;
            countdownHandler.sendEmptyMessage(countdownWhat);
            tvSendYzm.setVisibility(View.GONE);
            tvYzmDjs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels queued ticks so the handler does not touch views after the activity is
        // destroyed.
        countdownHandler.removeMessages(countdownWhat);
    }

    @OnClick({R.id.iv_back, R.id.tv_btn_ok, R.id.tv_send_yzm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_btn_ok:
                submitLogin();
                break;
            case R.id.tv_send_yzm:
                requestVerifyCode();
                break;
        }
    }

    private void submitLogin() {
        phoneNumber = etPhone.getText().toString();
        if (StringUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(this, "请输入手机号码");
            etPhone.requestFocus();
            return;
        }
        // Only the length is checked, so any 11 characters pass this step.
        if (phoneNumber.length() != 11) {
            ToastUtils.showToast(this, "请输入正确的手机号码");
            etPhone.requestFocus();
            return;
        }
        verifyCodeInput = etYzm.getText().toString();
        if (StringUtils.isEmpty(verifyCodeInput)) {
            ToastUtils.showToast(this, "请输入验证码");
            etYzm.requestFocus();
            return;
        }
        // 倒计时中重新打开本页时没有本地验证码，交给服务器校验
        if (StringUtils.isNotEmpty(expectedVerifyCode) && !verifyCodeInput.equals(expectedVerifyCode)) {
            ToastUtils.showToast(this, "验证码错误");
            etYzm.requestFocus();
            return;
        }
        // Blocks a second request while one is pending. Both callbacks reset the flag, and the
        // checks above return before it is set.
        if (submitting) {
            return;
        }
        submitting = true;
        // Phone and code are encrypted with CryptoUtils and passed into the request chain together
        // with the device id, model and app version.
        String enPhoneNumber = CryptoUtils.encrypt(phoneNumber);
        String enVerifyCodeInput = CryptoUtils.encrypt(verifyCodeInput);
        a_2.e().a("http://203.0.113.10:8080/DataMobileApi?fn=login")
                .a("i", "" + UserSession.getInstance().getDeviceId())
                .a("d", "" + UserSession.getInstance().getDeviceModel())
                .a("v", "" + UserSession.getInstance().getAppVersion())
                .a("m", enPhoneNumber)
                .a("vc", enVerifyCodeInput)
                .a()
                .b(new ResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        submitting = false;
                        ToastUtils.showToast(LoginActivity.this, "网络请求失败");
                    }

                    @Override
                    public void onSuccess(JSONObject response, int id) {
                        submitting = false;
                        // An empty err means success; any other err text is shown to the user as
                        // is.
                        String err = JsonUtils.getString(response, "err");
                        FloatLogger.logWithLabel("测试", "login result err = " + err);
                        if (StringUtils.isEmpty(err)) {
                            String token = JsonUtils.getString(response, "t");
                            if (StringUtils.isNotEmpty(token)) {
                                // Credentials are saved before the ConfigManager calls, so the
                                // session keeps the token even if those calls throw; their
                                // exceptions are only printed.
                                UserSession.getInstance().saveCredentials(token, phoneNumber);
                                try {

                                    ConfigManager.getInstance().setLoginToken(token);
                                    ConfigManager.getInstance().setCombineMode(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // When the reply marks the account as new, local configs are
                                // uploaded, and a failure there is only printed.
                                if (JsonUtils.getBoolean(response, "new")) {
                                    try {
                                        ConfigManager.getInstance().uploadLocalConfigs();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The result is set before onBackPressed so the calling screen
                                // receives RESULT_OK.
                                setResult(RESULT_OK);
                                onBackPressed();
                            } else {
                                ToastUtils.showToast(LoginActivity.this, "未知错误，请稍后重试");
                            }
                        } else {
                            ToastUtils.showToast(LoginActivity.this, err);
                        }
                    }
                });
    }

    /**
     * Set only by submitLogin and cleared in both of its callbacks.
     */
    boolean submitting = false;

    private void requestVerifyCode() {
        phoneNumber = etPhone.getText().toString();
        if (StringUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(this, "请输入手机号码");
            etPhone.requestFocus();
            return;
        }
        if (phoneNumber.length() != 11) {
            ToastUtils.showToast(this, "请输入正确的手机号码");
            etPhone.requestFocus();
            return;
        }
        String enPhoneNumber = CryptoUtils.encrypt(phoneNumber);
        // A code request sends only the device id and the encrypted phone number.
        a_2.e().a("http://203.0.113.10:8080/DataMobileApi?fn=vcode")
                .a("i", "" + UserSession.getInstance().getDeviceId())
                .a("m", enPhoneNumber)
                .a()
                .b(new ResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showToast(LoginActivity.this, "网络请求失败");
                    }

                    @Override
                    public void onSuccess(JSONObject response, int id) {
                        String err = JsonUtils.getString(response, "err");
                        if (StringUtils.isEmpty(err)) {
                            String code = JsonUtils.getString(response, "c");
                            if (StringUtils.isNotEmpty(code)) {
                                // The code arrives encrypted under "c". An empty field or an empty
                                // decryption falls through to the generic error toast below.
                                String deCode = CryptoUtils.decrypt(code);
                                if (StringUtils.isNotEmpty(deCode)) {
                                    expectedVerifyCode = deCode;
                                    countdownSeconds = 60;
                                    tvSendYzm.setVisibility(View.GONE);
                                    tvYzmDjs.setVisibility(View.VISIBLE);
                                    // With no delay, the first tick shows 60 at once.
                                    countdownHandler.sendEmptyMessage(countdownWhat);
                                    // The phone field stays locked during the countdown, so the
                                    // stored code stays paired with the number it was sent to; the
                                    // handler unlocks it at zero.
                                    etPhone.setEnabled(false);
                                    // Saved only on success, and onCreate reads it back to resume
                                    // the countdown.
                                    VirtualKeyPrefs.setLastSendYzmTime(System.currentTimeMillis());
                                    return;
                                }
                            }
                            ToastUtils.showToast(LoginActivity.this, "未知错误，请稍后重试");
                        } else {
                            ToastUtils.showToast(LoginActivity.this, err);
                        }
                    }
                });
    }

    // Ticks the resend countdown once per second until it reaches zero
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (countdownWhat == msg.what) {
                // Traced from 3: the label shows 3, 2 and 1 one second apart, then the next tick
                // finds 0 and brings back the send button, so a run takes countdownSeconds plus
                // one ticks.
                if (countdownSeconds == 0) {
                    tvYzmDjs.setVisibility(View.GONE);
                    tvSendYzm.setVisibility(View.VISIBLE);
                    etPhone.setEnabled(true);
                } else {
                    tvYzmDjs.setText(countdownSeconds + "秒");
                    countdownSeconds--;
                    // A tick is queued only from a nonzero count, so reaching zero ends the chain.
                    sendEmptyMessageDelayed(countdownWhat, 1000);
                }
            }
        }
    };

}
