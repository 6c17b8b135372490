/*
 * Shows a full-screen overlay window that lists saved key configurations under two tabs. Tab 0
 * holds ConfigManager's combined configs and tab 1 its official configs, both looked up by the
 * current KeyConfigManager config id. The constructor builds the window and list, then selects tab
 * 0; show and hide attach or detach the root view, while the close button and the back key go
 * through FloatWindowManager.hideSelectConfigWindow. Each row's buttons lead to the delete, share,
 * preview, apply or set-default actions. The configs field is both what loadConfigs fills and what
 * the adapter reads.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the root view's key listener, so key presses reach onKey while the overlay holds
 * focus.
 */
public class FloatSelectConfigView implements View.OnKeyListener {

    TextView userTab; // 第一栏 ，用户配置
    TextView officialTab; // 第二栏 ，官方配置
    ConfigAdapter adapter; // 配置适配器
    RecyclerView recyclerView; // 配置列表
    TextView emptyView; // 提示无配置数据
    /**
     * Starts at -1 so the first selectTab(0) call in initView is not skipped by the equality
     * check; after that it is only ever 0 or 1.
     */
    int selectedTab = -1;
    private Activity activity;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * loadConfigs replaces this list rather than refilling it, and the adapter and onDeleteClick
     * read the field on each use, so they always see the current tab's list.
     */
    List<GameRecord> configs = new ArrayList<GameRecord>();

    /**
     * Checked only in onApplyClick: a VirtualKeyFloatWindow host has the gamepad window hidden, a
     * VirtualKeyFloatView host has the keyboard window hidden, and any other host has neither
     * hidden.
     */
    Object host;

    public FloatSelectConfigView(Activity activity, Object host) {
        this.activity = activity;
        this.host = host;
        initView();
    }

    private void initView() {
        LayoutInflater inflate = LayoutInflater.from(activity);
        if (inflate == null) {
            return;
        }
        rootView = inflate.inflate(R.layout.float_select_config, null);
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // The overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from Android
        // 8.0 (API 26) onward, TYPE_SYSTEM_ALERT before that. Either type needs the overlay
        // permission to be granted to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive key events such
        // as back. FLAG_ALT_FOCUSABLE_IM stops it from interacting with the input method, and
        // FLAG_LAYOUT_IN_SCREEN lays it out over the whole screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Makes the root focusable in touch mode, so it can hold focus and its key listener fires.
        rootView.setFocusableInTouchMode(true);
        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        rootView.setOnKeyListener(this);


        // 列表
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new ConfigAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_datas);

        // 关闭
        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        userTab = (TextView) rootView.findViewById(R.id.tv_tab_user_config);
        officialTab = (TextView) rootView.findViewById(R.id.tv_tab_offical_config);

        userTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        officialTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });

        // 默认选择第一个
        selectTab(0);
    }

    private void close() {
        FloatWindowManager.hideSelectConfigWindow();
    }

    /**
     * Clicking the tab that is already selected does nothing. For example, with selectedTab at 0,
     * selectTab(0) returns at once, while selectTab(1) restyles the tabs and reloads the list.
     */
    private void selectTab(int tabIndex) {
        if (selectedTab == tabIndex) {
            return;
        }
        selectedTab = tabIndex;
        updateTabStyle();
        loadConfigs();
    }

    /**
     * Only the selected tab gets the blue background; the other tab has its background removed.
     */
    private void updateTabStyle() {
        if (selectedTab == 0) {
            officialTab.setBackground(null);
            userTab.setBackgroundColor(Color.parseColor("#46afdf"));
        } else {
            userTab.setBackground(null);
            officialTab.setBackgroundColor(Color.parseColor("#46afdf"));
        }
    }

    /**
     * Afterwards configs points either to the list the manager returned or, when the manager
     * returns null, to a new empty list.
     */
    private void loadConfigs() {
        configs.clear();
        if (selectedTab == 0) {
            configs = ConfigManager.getInstance().getCombinedConfigs(KeyConfigManager.getInstance().getConfigId());
        } else {
            configs = ConfigManager.getInstance().getOfficialConfigs(KeyConfigManager.getInstance().getConfigId());
        }

        if (configs == null) {
            configs = new ArrayList<>();
        }

        // For an empty result only the visibility changes; the list stays hidden, so the adapter
        // is not notified.
        if (configs.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Attaches the view only when the root view has no parent, so repeated show calls add the
     * window once. With START|TOP gravity and x and y set to 0, it is placed at the top-left
     * corner.
     */
    public void show() {
        if (rootView.getParent() == null) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(rootView, layoutParams);
        }
    }

    /**
     * Removes the view only while it is attached, so calling hide when the window is already
     * hidden has no effect.
     */
    public void hide() {
        if (rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns true for every key, so the root view consumes all key events; only the back key
        // acts, closing the window through FloatWindowManager.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }
        return true;
    }

    class ConfigItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView deleteButton;
        public ImageView shareButton;
        public TextView previewButton;
        public TextView applyButton;
        public TextView defaultButton;


        public ConfigItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_file_name);
            deleteButton = itemView.findViewById(R.id.iv_btn_del);
            shareButton = itemView.findViewById(R.id.iv_btn_share);
            previewButton = itemView.findViewById(R.id.tv_btn_preview);
            applyButton = itemView.findViewById(R.id.tv_btn_apply);
            defaultButton = itemView.findViewById(R.id.tv_btn_defsave);
        }
    }

    /**
     * Extends the raw Adapter type, so onBindViewHolder casts to ConfigItemViewHolder. The cast
     * holds because createItem only ever builds that holder type.
     */
    class ConfigAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ConfigItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        public ConfigItemViewHolder createItem(ViewGroup parent, int viewType) {
            // Inflates against recyclerView without attaching, so the row gets the list's layout
            // params while RecyclerView does the attaching itself.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.view_item_config_one, recyclerView, false);
            return new ConfigItemViewHolder(itemView);
        }

        public void bindItem(ConfigItemViewHolder holder, int position) {
            // config is final, so the click listeners below capture the record that was bound at
            // this position.
            final GameRecord config = configs.get(position);
            holder.nameText.setText(config.getName());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeleteClick(config);
                }
            });

            // Official configs (tab 1) hide the delete button; user configs show it.
            if (selectedTab == 1) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            // A config with state 0 or server id 0 cannot be shared. Because holders are
            // recycled, the share listener from an earlier bind stays attached but hidden.
            if (config.getState() == 0 || config.getServerId() == 0) {
                holder.shareButton.setVisibility(View.GONE);
            } else {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShareClick(config);
                    }
                });
            }
            holder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPreviewClick(config);
                }
            });
            holder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onApplyClick(config);
                }
            });

            // 是否已是默认配置
            if (UpointUtils.loadConfig(config.getPackageName()) == null) {
                holder.defaultButton.setText("设置默认");
            } else {
                if (UpointUtils.loadConfig(config.getPackageName()).getName().equals(config.getName())) {
                    holder.defaultButton.setText("已是默认");
                } else {
                    holder.defaultButton.setText("设置默认");
                }
            }

            holder.defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // On confirm, this window closes, the config is saved as the package's default
                    // and all float windows are hidden; cancel does nothing.
                    ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            close();
                            UpointUtils.saveConfig(config);
                            FloatWindowManager.hideAllFloatWindows();
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                    FloatWindowManager.showConfirmDialog(activity, "勾选该按键配置后，每次从悠点手游中启动该游戏，则会默认启动这个配置玩游戏", callback);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the configs field on each call, so after loadConfigs replaces the list, a
            // notify is enough to show the new tab.
            return configs.size();
        }
    }

    private void onApplyClick(GameRecord record) {
        FloatLogger.logWithLabel("悬浮窗", "onItemApplyClick -> " + record.getName());
        // A config is only applied while UpointUtils.adapterConnected is set. Otherwise all windows are
        // hidden and the status window is shown instead.
        if (UpointUtils.adapterConnected) {
            // The selector closes and the host's own key window is hidden before applyConfig runs;
            // applyConfig then shows the virtual key window and the logo window.
            close();
            if (host instanceof VirtualKeyFloatWindow) {
                FloatWindowManager.hideGamepadWindow();
            } else if (host instanceof VirtualKeyFloatView) {
                FloatWindowManager.hideKeyboardWindow();
            }

            applyConfig(record);

        } else {
            FloatWindowManager.hideAllFloatWindows();
            FloatWindowManager.showStatusWindow(activity);
        }
    }

    /**
     * 更新配置
     */
    public void applyConfig(GameRecord entity) {
        // Runs in order: parse, apply the keys, set the enabled flag and cursor speed, update the
        // config time, then show the windows. If any step throws, the exception is only printed
        // and the later steps, including showing the windows, are skipped.
        try {
            // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the
            // serialized layout string turns back into its bytes one for one; for example, char
            // U+00E9 becomes byte 0xE9.
            KeyLayout keyLayout = KeyConfigManager.parseConfig(entity.getSerializedLayout().getBytes("ISO-8859-1"));
            KeyConfigManager.getInstance().applyKeys(entity.getName(), keyLayout.getKeys());
            KeyConfigManager.getInstance().setEnabled(keyLayout.isEnabled());
            KeyConfigManager.getInstance().setCursorSpeed(keyLayout.getCursorSpeed());
            ConfigManager.getInstance().updateConfigTime(entity.getName(), entity.getPackageName(), entity.getMode());

            FloatWindowManager.showVirtualKeyWindow(activity);

            FloatWindowManager.showLogoWindow(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPreviewClick(GameRecord record) {
        FloatLogger.logWithLabel("悬浮窗", "onItemPreviewClick -> " + record.getName());
        // 效果预览
        if (KeyConfigManager.getInstance().getConfigId() == 0) {
            FloatWindowManager.showPreviewWindow(activity, record);
        } else {
            FloatWindowManager.showPreviewConfigWindow(activity, record);
        }
        // Once the preview is open, the selector and the keyboard, gamepad and virtual key windows
        // are hidden so they do not cover it.
        close();
        FloatWindowManager.hideKeyboardWindow();
        FloatWindowManager.hideGamepadWindow();
        FloatWindowManager.hideVirtualKeyWindow();
    }

    private void onShareClick(GameRecord record) {
        FloatLogger.logWithLabel("悬浮窗", "onItemShareClick -> " + record.getName());

        // In combine mode 0, a config with a server id set can only be shared by a logged-in
        // user, so sharing stops here with a toast.
        if (ConfigManager.getInstance().getCombineMode() == 0 && record.getServerId() > 0) {
            ToastUtils.showToast(activity, "登录用户才能分享配置");
            return;
        }

        FloatWindowManager.showShareWindow(activity, record);
    }

    private void onDeleteClick(GameRecord record) {
        FloatLogger.logWithLabel("悬浮窗", "onItemDelClick -> " + record.getName());
        // 删除配置
        ConfigManager.getInstance().deleteConfigEntity(record);
        configs.remove(record);
        // When the last item is removed, the empty view replaces the list instead of the adapter
        // being notified.
        if (configs.size() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
