package com.sydefen.sydefen.activity.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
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
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.FileUtils;
import com.sydefen.sydefen.util.JsonUtils;
import com.sydefen.sydefen.util.QrCodeUtils;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;
import com.sydefen.sydefen.util.WindowUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class VirtualKeyManagerActivity extends BasicActivity {
    final int scanRequestCode = 1024;

    @Bind(R.id.ll_main)
    LinearLayout llMain;
    @Bind(R.id.ll_empty)
    LinearLayout llEmpty;

    PopupWindow confirmPopup;
    PopupWindow sharepopup;
    boolean savingImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_key_manager);
        initStatusBar();
        ButterKnife.bind(this);
        refreshList();
    }

    private void refreshList() {
        llMain.removeAllViews();
        List<GameRecord> configs = ConfigManager.getInstance().getCombinedConfigsAll();
        int combineMode = ConfigManager.getInstance().getCombineMode();
        if (configs != null && configs.size() > 0) {
            llMain.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
            Collections.sort(configs, new Comparator<GameRecord>() {
                @Override
                public int compare(GameRecord o1, GameRecord o2) {
                    return Long.compare(o2.getUpdateTime(), o1.getUpdateTime());
                }
            });
            int size = configs.size();
            for (int i = 0; i < size; i++) {
                GameRecord config = configs.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.item_config_one, llMain, false);
                TextView tvName = (TextView) view.findViewById(R.id.tv_config_name);
                tvName.setText(config.getName());
                if (config.getMode() == 1) {
                    ImageView ivType = (ImageView) view.findViewById(R.id.iv_config_type);
                    ivType.setImageResource(R.drawable.icon_config_type_jp);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvName.getLayoutParams();
                    lp.leftMargin = -ScreenUtils.dpToPx(this, 18.0F);
                    tvName.setLayoutParams(lp);
                }
                View ivShare = view.findViewById(R.id.iv_btn_share);
                View ivUpload = view.findViewById(R.id.iv_btn_upload);

                if (combineMode == 0) {
                    ivShare.setVisibility(View.GONE);
                    ivUpload.setVisibility(View.GONE);
                } else {
                    if (config.getState() == 0 || config.getServerId() == 0) {
                        ivShare.setVisibility(View.GONE);
                        ivUpload.setVisibility(View.VISIBLE);
                        ivUpload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveConfig(config);
                            }
                        });
                    } else {
                        ivUpload.setVisibility(View.GONE);
                        ivShare.setVisibility(View.VISIBLE);
                        ivShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareConfig(config);
                            }
                        });
                    }
                }

                View ivDelet = view.findViewById(R.id.iv_btn_del);
                ivDelet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteConfig(config);
                    }
                });
                llMain.addView(view);
                if (i == size - 1) {
                    view.setBackgroundResource(R.color.white);
                }
            }
        } else {
            llEmpty.setVisibility(View.VISIBLE);
            llMain.setVisibility(View.GONE);
        }
    }

    private void saveConfig(final GameRecord config) {
        try {
            // true when a config with the same name, package and type is already stored
            if (ConfigManager.getInstance().configExistsFor(config.getName(), config.getPackageName(), config.getMode())) {
                ToastUtils.showToast(this, "同一操作模式下，不能保存相同名称的云端配置");
            } else {
                uploadConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadConfig(final GameRecord config) {
        a_2.e().
                a("http://203.0.113.10:8080/DataMobileApi?fn=addConfig")
                .a("n", config.getName())
                .a("p", config.getPackageName())
                .a("t", (UserSession.getInstance().getLoginToken() + ""))
                .a("i", (UserSession.getInstance().getDeviceId() + ""))
                .a("cfg", config.getSerializedLayout())
                .a("ct", (config.getMode() + ""))
                .a().b(new ResponseCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.showToast(VirtualKeyManagerActivity.this, "上传配置到云端失败");
            }

            @Override
            public void onSuccess(JSONObject jsonObject, int id) {
                String err = JsonUtils.getString(jsonObject, "err");
                FloatLogger.logWithLabel("悬浮窗", "同步服务端的 结果 " + jsonObject);
                if (StringUtils.isEmpty(err)) {
                    long ci = JsonUtils.getLong(jsonObject, "ci");
                    if (ci != -1) {
                        try {
                            ToastUtils.showToast(VirtualKeyManagerActivity.this, "上传成功");
                            ConfigManager.getInstance().addSyncRecord(config.getName(), config.getPackageName(), config.getMode(), config.getState(), ci);
                            refreshList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showToast(VirtualKeyManagerActivity.this, "上传配置到云端失败");
                        }
                    } else {
                        ToastUtils.showToast(VirtualKeyManagerActivity.this, "上传配置到云端失败");
                    }
                } else {
                    if ("tokenerr".equals(err)) {
                        UserSession.getInstance().logout();
                        ConfigManager.getInstance().setCombineMode(false);
                        ToastUtils.showToast(VirtualKeyManagerActivity.this, "您的账号已在另一手机上登录");
                        refreshList();
                    } else {
                        ToastUtils.showToast(VirtualKeyManagerActivity.this, err);
                    }
                }
            }
        });
    }

    private void deleteConfig(GameRecord config) {
        ConfigManager.getInstance().deleteConfigEntity(config);
        refreshList();
    }

    private void shareConfig(final GameRecord config) {
        int combineMode = ConfigManager.getInstance().getCombineMode();
        if (combineMode == 0) {
            ToastUtils.showToast(this, "登录用户才能分享配置");
        } else {
            showSharePopup(config);
        }
    }

    private void showSharePopup(final GameRecord config) {
        try {
            if (sharepopup != null) sharepopup.dismiss();
            final View view = LayoutInflater.from(Application.getApp()).inflate(R.layout.pop_share_ewm, null, false);
            View ivBtnClose = view.findViewById(R.id.iv_btn_close);
            ivBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharepopup.dismiss();
                }
            });
            ImageView ivEwm = (ImageView) view.findViewById(R.id.iv_ewm);

            String url = "http://203.0.113.10:8080/DataMobileApi?fn=confOne&ci=";
            url += config.getServerId();

            int px = ScreenUtils.dpToPx(VirtualKeyManagerActivity.this, 180.0F);
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            final Bitmap bitmap = QrCodeUtils.createQrCode(url, px, px, logo);

            Drawable drawable = new BitmapDrawable(bitmap);
            ivEwm.setImageDrawable(drawable);

            View tvSave = view.findViewById(R.id.tv_btn_save_ewm);
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (savingImage) return;
                    try {
                        savingImage = true;
                        String filePath = android.os.Environment.getExternalStorageDirectory() + "/Picture/" + "ydcfg_" + config.getServerId() + ".jpg";
                        if (FileUtils.saveBitmap(filePath, bitmap)) {
                            ToastUtils.showToast(VirtualKeyManagerActivity.this, "成功保存图片至 " + filePath);

                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(new File(filePath)));
                            sendBroadcast(intent);
                        } else {
                            ToastUtils.showToast(VirtualKeyManagerActivity.this, "保存图片失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    savingImage = false;
                }
            });

            sharepopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sharepopup.setBackgroundDrawable(new BitmapDrawable());
            sharepopup.setFocusable(true);
            sharepopup.setOutsideTouchable(true);
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setBackgroundAlpha(VirtualKeyManagerActivity.this, 0.6f);
            sharepopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setBackgroundAlpha(VirtualKeyManagerActivity.this, 1.0f);
                }
            });
            sharepopup.showAtLocation(rootView, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_back, R.id.ll_btn_ewm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.ll_btn_ewm:
                openScanner();
                break;
        }
    }

    private void openScanner() {
        Intent scanIntent = new Intent(VirtualKeyManagerActivity.this, EwmScanActivity.class);
        startActivityForResult(scanIntent, scanRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == scanRequestCode && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                FloatLogger.logWithLabel("悬浮窗", "解析二维码成功 -> " + result);
                a_2.d().a(result)
                        .a()
                        .b(new ResponseCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                ToastUtils.showToast(VirtualKeyManagerActivity.this, "解析二维码失败");
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject, int id) {
                                FloatLogger.logWithLabel("悬浮窗", "解析二维码 返回 " + jsonObject);
                                String err = JsonUtils.getString(jsonObject, "err");
                                if (StringUtils.isEmpty(err)) {
                                    String value = JsonUtils.getString(jsonObject, "cfg");
                                    String name = JsonUtils.getString(jsonObject, "n");
                                    String pkg = JsonUtils.getString(jsonObject, "p");
                                    int cfgType = JsonUtils.getInt(jsonObject, "ct");
                                    if (ConfigManager.getInstance().configExistsFor(name, pkg, cfgType)) {
                                        showConfirmPopup(name, pkg, cfgType, value);
                                    } else {
                                        ConfigManager.getInstance().addConfigFor(name, pkg, cfgType, value);
                                        refreshList();
                                    }
                                } else {
                                    ToastUtils.showToast(VirtualKeyManagerActivity.this, err);
                                }
                            }
                        });
            } else if (bundle.getInt("result_type") == 2) {
                ToastUtils.showToast(this, "解析二维码失败");
            }
        }
    }

    private void showConfirmPopup(final String name, final String pkg, final int cfgType, final String value) {
        try {
            if (confirmPopup != null) confirmPopup.dismiss();
            final View view = LayoutInflater.from(Application.getApp()).inflate(R.layout.pop_confirm_config_save, null, false);
            View tvBtnOk = view.findViewById(R.id.tv_btn_ok);
            tvBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPopup.dismiss();
                    ConfigManager.getInstance().saveConfigFor(name, pkg, cfgType, value);
                    refreshList();
                }
            });
            View tvBtnCancel = view.findViewById(R.id.tv_btn_cancel);
            tvBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPopup.dismiss();
                }
            });
            confirmPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            confirmPopup.setFocusable(true);
            confirmPopup.setOutsideTouchable(false);
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            WindowUtils.setBackgroundAlpha(VirtualKeyManagerActivity.this, 0.6f);
            confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowUtils.setBackgroundAlpha(VirtualKeyManagerActivity.this, 1.0f);
                }
            });
            confirmPopup.showAtLocation(rootView, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
