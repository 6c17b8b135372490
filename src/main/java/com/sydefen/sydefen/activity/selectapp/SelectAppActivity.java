/*
 * Lists the installed apps and lets the user pick one, then returns the pick to the calling
 * activity. loadApps gets the list on a worker thread and sends it as message 1000 to the
 * main-thread handler, which swaps appList and shows either the list or the empty layout. Tapping
 * an item's add view calls selectApp, which finds that app, loads its icon and finishes with a
 * one-element ArrayList under "info". onActivityResult passes on results from request codes 999
 * and 888 in the same way. onCreate must create the adapter before loadApps, because the handler
 * calls adapter.notifyDataSetChanged.
 */
package com.sydefen.sydefen.activity.selectapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.entity.AppIconInfo;
import com.sydefen.sydefen.util.AppInfoUtils;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.LoadingPopup;
import com.sydefen.sydefen.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择手机应用
 */

public class SelectAppActivity extends BasicActivity implements View.OnClickListener {
	@Bind(R.id.recyclerView)RecyclerView recyclerView;
	@Bind(R.id.ll_no_apps)LinearLayout llNoApps;
	private AppAdapter adapter;
	private LinearLayoutManager layoutManager;
	List<AppIconInfo> appList = new ArrayList<>();
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. It replaces the appList reference instead of copying. The adapter reads
	 * the outer field, so it sees the new list.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1000) {
				appList = (List<AppIconInfo>) msg.obj;
				LoadingPopup.dismissLoading(SelectAppActivity.this);
				// An empty result hides the recycler view and shows llNoApps instead.
				if (appList.size() > 0) {
					recyclerView.setVisibility(View.VISIBLE);
					llNoApps.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					llNoApps.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
			}
		}
	};
	final int requestCode = 888;
	boolean loading = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transform_app);
		initStatusBar();
		// Must run before recyclerView is used, because the binder fills the @Bind fields.
		ButterKnife.bind(this);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new AppAdapter();
		recyclerView.setAdapter(adapter);
		loadApps();

	}


	@OnClick(R.id.iv_back) @Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	/**
	 * Scans appList for the first entry whose package name equals app. It loads that entry's icon,
	 * and if the package can't be found it still adds the entry without an icon. It then returns
	 * the entry as RESULT_OK and closes. If nothing matches, it only shows a toast and the screen
	 * stays open.
	 */
	private void selectApp(String app) {
		try {
			ArrayList<AppIconInfo> data = new ArrayList();
			List<String> packageNames = new ArrayList();
			for (AppIconInfo info : appList) {
				if (app.equals(info.getPackageName())) {
					PackageManager pm = getPackageManager();
					try {
						info.setIcon(pm.getApplicationInfo(info.getPackageName(), 0).loadIcon(pm));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					data.add(info);
					packageNames.add(info.getPackageName());
					break;
				}
			}
			if (data.size()>0) {
				Intent intent = new Intent();
				// ArrayList is Serializable, so the serializable putExtra overload carries the
				// list.
				intent.putExtra("info", data);
				setResult(RESULT_OK, intent);
				// setResult is called before leaving, so the caller receives the "info" list.
				onBackPressed();
			}else {
				ToastUtils.showToast(this,"手机存储空间不足");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Code 999 passes the incoming data on unchanged. Code 888 reads the "entity" extra, reloads
	 * its icon and returns it in the same single-item "info" list as selectApp. If that package
	 * can't be found, no result is set and the activity stays open.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (999 == requestCode) {
				setResult(RESULT_OK,data);
				onBackPressed();
			} else if (888 == requestCode) {
				AppIconInfo appIcon = (AppIconInfo) data.getSerializableExtra("entity");
				if (appIcon != null) {
					ArrayList<AppIconInfo> selected = new ArrayList();
					PackageManager pm = getPackageManager();
					try {
						appIcon.setIcon(pm.getApplicationInfo(appIcon.getPackageName(), 0).loadIcon(pm));
						selected.add(appIcon);
						Intent intent = new Intent();
						intent.putExtra("info", selected);
						setResult(RESULT_OK, intent);
						onBackPressed();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 加载数据
	 */
	private void loadApps() {
		// Returns at once if a load is already running, so two worker threads can't deliver lists.
		if (loading) return;
		loading = true;
		appList.clear();
		recyclerView.setVisibility(View.VISIBLE);
		LoadingPopup.showLoading(this);
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long time = System.currentTimeMillis();
					List<AppIconInfo> apps = AppInfoUtils.getInstalledApps(SelectAppActivity.this);
					// Skips posting when the activity is finishing, so the handler doesn't update
					// views of a closing screen.
					if (!SelectAppActivity.this.isFinishing()) {
						FloatLogger.logWithLabel("已安装", "耗时 " + (System.currentTimeMillis()-time));
						handler.obtainMessage(1000, apps).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					// Cleared in finally, so the flag resets even when the lookup throws.
					loading = false;
				}

			}
		});
		loadThread.start();
	}

	class AppViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView addView;

		public AppViewHolder(View view) {
			super(view);
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			addView = (TextView) view.findViewById(R.id.tv_add);
		}
	}

	public class AppAdapter extends RecyclerView.Adapter {

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((AppViewHolder) holder, position);
		}

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemHolder(parent, viewType);
		}

		public AppViewHolder createItemHolder(ViewGroup parent, int viewType) {
			return new AppViewHolder(
					LayoutInflater.from(SelectAppActivity.this).inflate(R.layout.item_createlist_app_one, parent, false));
		}

		public void bindItem(AppViewHolder holder, int position) {
			// The click listener is set again on each bind, so a recycled holder selects the app
			// it shows now. The icon comes from AppInfoUtils on every bind.
			final AppIconInfo app = appList.get(position);
			holder.nameView.setText(app.getLabel());
			holder.iconView.setImageDrawable(AppInfoUtils.getAppIcon(SelectAppActivity.this,app.getPackageName()));
			holder.addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectApp(app.getPackageName());
				}
			});
		}

		@Override
		public int getItemCount() {
			return appList.size();
		}
	}
}
