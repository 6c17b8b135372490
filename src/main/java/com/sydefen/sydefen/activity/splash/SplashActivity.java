/*
 * Shows the splash screen, makes sure storage and Wi-Fi-state permissions are held, then loads
 * startup data and opens MainActivity. Once permissions are granted, requestSplashData sends
 * session values from UserSession. On success it turns the "df" array into GameRecord entries for
 * ConfigManager and uses "mobile" to set login state and combine mode. Every response path ends in
 * goToMain, which keeps the splash up for at least 1500 ms after startTime. loadFailed, set by
 * errors or a permission denial, enables the back key and a retry in onRestart.
 */
package com.sydefen.sydefen.activity.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.b.a.a.a_2;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.JsonUtils;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页面
 */
public class SplashActivity extends AppCompatActivity {
	/**
	 * Set when the activity object is created, and used as the reference point for the 1500 ms
	 * minimum in goToMain.
	 */
	long startTime = System.currentTimeMillis();
	private boolean loadFailed = false;
	Handler delayHandler = new Handler();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is applied only on API levels below O_MR1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_splash);
		ButterKnife.bind(this);
		checkPermissions();
	}

	private void requestSplashData() {
		a_2.d().a("http://203.0.113.10:8080/DataMobileApi?fn=index").a("i", ""+UserSession.getInstance().getDeviceId())
				.a("t",UserSession.getInstance().getLoginToken()).a("d", ""+ UserSession.getInstance().getDeviceModel())
				.a("v", ""+ UserSession.getInstance().getAppVersion()).a().b(new ResponseCallback() {
			@Override
			public void onError(Call call, Exception e, int i) {
				loadFailed = true;
				ToastUtils.showToast(SplashActivity.this, "网络连接失败");
				goToMain();
			}

			@Override
			public void onSuccess(JSONObject response, int i) {
				String err = JsonUtils.getString(response, "err");
				// A missing or empty "err" means success. Otherwise its text is shown as a toast.
				if (StringUtils.isEmpty(err)) {
					JSONArray df = JsonUtils.getJsonArray(response, "df");
					if (df != null) {
						int size = df.length();
						List<GameRecord> officialConfigs = new ArrayList<>();
						// Maps each entry's p, cfg, n and ct to package name, serialized layout,
						// name and mode. An entry that fails to parse is skipped and the rest are
						// kept.
						for(int j=0;j<size;j++){
							try {
								JSONObject o = df.getJSONObject(j);
								String p = JsonUtils.getString(o, "p");
								String cfg = JsonUtils.getString(o, "cfg");
								String n = JsonUtils.getString(o, "n");
								int ct = JsonUtils.getInt(o, "ct");
								GameRecord data  = new GameRecord();
								data.setMode(ct);
								data.setSerializedLayout(cfg);
								data.setName(n);
								data.setPackageName(p);
								officialConfigs.add(data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						try {
							ConfigManager.getInstance().addOfficialConfigs(officialConfigs);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String mobile = JsonUtils.getString(response, "mobile");
					// No "mobile" value logs the session out and turns combine mode off. A value
					// stores the phone number and turns combine mode on.
					if (StringUtils.isEmpty(mobile)) {
						UserSession.getInstance().logout();
						try {
							ConfigManager.getInstance().setCombineMode(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						UserSession.getInstance().setPhoneNumber(mobile);
						try {
							ConfigManager.getInstance().setCombineMode(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					goToMain();
				} else {
					loadFailed = true;
					ToastUtils.showToast(SplashActivity.this, err);
					goToMain();
				}
			}
		});
	}

	private void goToMain() {
		final Intent intent = new Intent(SplashActivity.this,MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and drops the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		long elapsed = System.currentTimeMillis() - startTime;
		// Example: a response after 400 ms waits 1100 ms more, while one after 2000 ms opens
		// MainActivity at once.
		if (elapsed < 1500) {
			delayHandler.postDelayed(new Runnable() {
				@Override public void run() {
					SplashActivity.this.startActivity(intent);
					// Passing 0 for both animations removes the transition between splash and main
					// screen.
					overridePendingTransition(0,0);
					SplashActivity.this.finish();
				}
			},1500-elapsed);
		} else {
			SplashActivity.this.startActivity(intent);
			overridePendingTransition(0,0);
			SplashActivity.this.finish();
		}
	}

	// 从应用设置返回后继续启动
	@Override protected void onRestart() {
		// Only failed or denied starts retry here, and the retry calls requestSplashData directly
		// without checking permissions again.
		super.onRestart();
		if (loadFailed) {
			requestSplashData();
		}
	}

	@Override public void onBackPressed() {
		// Back is ignored while loading, so only a failed start can be left with the back key.
		if (loadFailed) {
			super.onBackPressed();
		}
	}

	private void checkPermissions() {
		// If all three permissions are already held, it skips the prompt and requests data
		// directly.
		if (!com.example.captain_miao.grantap.utils.PermissionUtils.hasPermissions(this, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE})) {
			com.example.captain_miao.grantap.a_2
					.a(this)
					.a(
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_WIFI_STATE).a(new com.example.captain_miao.grantap.listener.PermissionCallback() {
				@Override public void onGranted() {
					requestSplashData();
				}

				@Override public void onDenied() {
					// Opens the app settings and marks the start as failed, so onRestart retries
					// when the user comes back.
					UpointUtils.openAppSettings(SplashActivity.this);
					loadFailed = true;
				}
			}).a();
		}else {
			requestSplashData();
		}
	}


}
