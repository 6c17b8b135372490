/*
 * Runs a full-screen overlay editor in which virtual gamepad keys are created by pressing
 * controller buttons and then dragged into place. loadKeys parses the GameRecord's serialized
 * layout into the shared keys list. redrawKeys builds one view per entry, and each view's string
 * tag equals the entry's row id, which is how every later lookup finds a key's view. onKey turns
 * button releases into new single keys, new combo sub keys, or highlighting and recentring of keys
 * already present, while each view's touch listener moves, clicks or deletes its key. changeKey
 * swaps a key's behaviour through replaceKey, and the dirty flag decides whether the Use button
 * asks to save before applying.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyBindJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyCombin;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.Reflector;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.SerializeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 悬浮按键配置界面
 */
public class FloatKeyConfig implements View.OnKeyListener {

    /**
     * Overwritten in initView with 1dp in pixels; a touch whose up point lies under this distance
     * from its down point on both axes counts as a click, not a drag.
     */
    int dragSlop = 2;
    /**
     * Centre of the real screen size; keys created by button presses start here, and
     * flashMatchingKeys moves keys back to it.
     */
    Point screenCenter;
    FrameLayout keyContainer;
    FrameLayout deleteArea;
    CrossLineView crossLine;
    /**
     * keySize is 42dp in pixels and serves as both width and height of every key view; the screen
     * values bound drags and place new keys.
     */
    int keySize, screenHeight, screenWidth;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View configView;
    private LinearLayout menuLayout;
    private Activity activity;

    public boolean dirty = false;          // 是否修改过按键设置，应用时如修改过，就显示是否保存dialog
    /**
     * redrawKeys recomputes this from the loaded rows, so the 2000 start only holds when no loaded
     * row is higher.
     */
    int nextKeyTag = 2000;         // 按键View的tag，用于界面显示，在全局不重复即可。从2000依次递增
    private GameRecord layoutData; // 布局信息

    /**
     * While true, onKey swallows the four d-pad codes before they reach pressedKeys, so they
     * neither add nor highlight keys.
     */
    boolean directionLocked = false;   // 上下左右键锁定

    boolean active = false;
    /**
     * Holds codes between ACTION_DOWN and ACTION_UP; a release whose code is not in the set is
     * ignored, and the set is how onKey tells that the combo main button is still held.
     */
    Set<Integer> pressedKeys = new HashSet<>(); // 按下的键
    /**
     * Stops the main button's own release from being toggled as a single key, and is cleared on
     * that release.
     */
    boolean comboPending = false;              // 组合主键按住期间已处理过子键
    /**
     * Together with lastSingleKey this makes repeated presses alternate: the first press of an
     * existing code flashes it, the second recentres it, the third flashes again; touching any key
     * view resets both to -1.
     */
    private int lastCombinKey = -1;            // 上次操作的组合子键键码
    private int lastSingleKey = -1;            // 上次操作的单键键码

    List<VirtualKey> keys = new ArrayList<>(); // 按键列表，展示、修改都使用
    List<AnimationDrawable> runningAnimations = new ArrayList<>(); // 正在高亮的view做动画

    /**
     * All setup happens in the constructor, so the editor is ready for show() as soon as it
     * exists.
     */
    public FloatKeyConfig(Activity activity, GameRecord layoutData) {
        this.activity=activity;
        this.layoutData=layoutData;

        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if (layoutInflater == null) {
            return;
        }
        configView = layoutInflater.inflate(R.layout.float_preview_config, null);

        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out so the overlay receives the key events onKey needs;
        // FLAG_ALT_FOCUSABLE_IM keeps the input method off this focusable window, and
        // FLAG_LAYOUT_IN_SCREEN lets the full-size window span the whole screen.
        windowParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Lets the root view hold focus even in touch mode, which the key listener set below needs
        // in order to see controller presses.
        this.configView.setFocusableInTouchMode(true);
        // The real size includes system bar areas, matching the full-screen window these values
        // are used for.
        Point fullSize = ScreenUtils.getRealScreenSize(activity);
        this.screenWidth = fullSize.x;
        this.screenHeight = fullSize.y;
        keySize = ScreenUtils.dpToPx(activity, 42.0F);
        screenCenter = new Point(screenWidth / 2, screenHeight / 2);
        dragSlop = ScreenUtils.dpToPx(activity, 1.0F);
        this.configView.setOnKeyListener(this); // 处理按键

        crossLine = (CrossLineView) configView.findViewById(R.id.crossLine);
        deleteArea = (FrameLayout) configView.findViewById(R.id.fl_del_area);
        keyContainer = (FrameLayout) configView.findViewById(R.id.fl_virtua_key);
        menuLayout = (LinearLayout) configView.findViewById(R.id.ll_config_menu);
        // 返回
        configView.findViewById(R.id.tv_btn_back).setOnClickListener(v -> {
            // Back discards edits without applying anything: the editor closes and the keyboard
            // and config-selection windows reopen.
            exitConfig();
            FloatWindowManager.showKeyboardWindow(activity);
            FloatWindowManager.showSelectConfigWindow(activity, FloatWindowManager.keyboardWindow);
        });
        // 应用
        configView.findViewById(R.id.tv_btn_use).setOnClickListener(v -> {
            // With unsaved edits the user chooses: cancel reapplies the untouched record and
            // closes, while confirm opens the save window with this editor so the edits can be
            // stored under a name.
            if (dirty) {
                ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                        // 不保存改动，应用原配置并退出配置界面
                        applyLayout(layoutData);
                        exitConfig();
                    }

                    @Override
                    public void onConfirm() {
                        FloatWindowManager.showSaveConfigWindow(activity, FloatKeyConfig.this);
                    }
                };
                FloatWindowManager.showConfirmDialog(activity, "按键设置有改动，是否保存？", callback);
            } else {
                // Without edits the original record is applied unchanged.
                applyLayout(layoutData);
                exitConfig();
            }
        });
        // 另存为
        configView.findViewById(R.id.tv_btn_save).setOnClickListener(v -> {
                // Save-as opens the save window whether or not anything changed.
                FloatWindowManager.showSaveConfigWindow(activity, FloatKeyConfig.this);
        });
        // Runs last because it needs keyContainer, which is looked up above.
        loadKeys();
    }

    private void loadKeys() {
        // Clearing first means a parse failure leaves an empty list, so redrawKeys then shows no
        // keys.
        keys.clear();
        keyContainer.removeAllViews();

        try {
            KeyConfigManager.getInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the layout string
            // kept in the record turns back into its original bytes.
            KeyLayout keyLayout = KeyConfigManager.parseConfig(this.layoutData.getSerializedLayout().getBytes("ISO-8859-1"));
            List<VirtualKey> keySrc = keyLayout.getKeys();
            // Edits in the editor act on this copy, not on the list of the parsed KeyLayout.
            keys = SerializeUtils.deepCopy(keySrc); // 深复制
        } catch (Exception e) {
            e.printStackTrace();
        }

        redrawKeys();
    }

    /**
     * 应用布局信息中的虚拟按键配置，更新配置记录，然后显示相应浮窗
     *
     * @param gameRecord 布局信息
     */
    public void applyLayout(GameRecord gameRecord) {
        // All steps run in order inside one try; if parsing or any call throws, the stack trace is
        // printed and the remaining steps, including showing the logo and key windows, are
        // skipped.
        try {
            KeyLayout layout = KeyConfigManager.parseConfig(gameRecord.getSerializedLayout().getBytes("ISO-8859-1"));
            KeyConfigManager.getInstance().applyKeys(gameRecord.getName(),  layout.getKeys());
            KeyConfigManager.getInstance().setEnabled(layout.isEnabled());
            KeyConfigManager.getInstance().setCursorSpeed(layout.getCursorSpeed());
            // Records use of this layout under the record's name, package and mode.
            ConfigManager.getInstance().updateConfigTime(gameRecord.getName(), gameRecord.getPackageName(), gameRecord.getMode());
            FloatWindowManager.showLogoWindow(activity);
            FloatWindowManager.showVirtualKeyWindow(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitConfig() {
        FloatWindowManager.hidePreviewWindow();
    }

    public void show() {
        // addView on a view already attached to the window manager fails, so the parent check
        // turns repeated show() calls into no-ops; x and y are reset to the top-left corner.
        if (configView.getParent() == null) {
            windowParams.x = 0;
            windowParams.y = 0;
            windowManager.addView(configView, windowParams);

        }

    }

    public void hide() {
        // Same guard for removal, so hide() on a detached view does nothing.
        if (configView.getParent() != null) {
            windowManager.removeView(configView);
        }
    }


    /**
     * 查找组合键的主按键
     *
     * @return 没有定义组合键，返回null，否则返回主按键
     */
    private VirtualKey findCombinKey() {
        // Returns only the first type-4 entry; changeKey removes an existing main before making a
        // new one, which keeps a single main for keys changed in this editor.
        for (VirtualKey vk : keys) {
            if (vk.getType() == 4) {
                return vk;
            }
        }
        return null;
    }


    /**
     * 将keyList 中的按键View布局到 界面 keyContainer上
     */
    private void redrawKeys() {
        keyContainer.removeAllViews();

        // 搜索已存储按键的tag 最大值，并设置 nextKeyTag 为其 +1
        nextKeyTag = 2000;
        // Raises nextKeyTag to the highest row + 1 so new ids never clash with loaded ones; e.g.
        // rows 2000, 2003 and 20031 give nextKeyTag 20032.
        for (VirtualKey vk : keys) {
            if (nextKeyTag <= vk.getRow()) {
                nextKeyTag = vk.getRow() + 1;
            }
        }

        for (VirtualKey vk : keys) {
            // getColumn holds the key code; it picks the view's look and its gamepad name for the
            // log line.
            int keyCode = vk.getColumn();
            String keyName = KeyCodeNames.getGamepadKeyName(keyCode);
            View vkView = VirtualKeyViewFactory.createVirtualKeyView(vk.getColumn());

            FloatLogger.logWithLabel("悬浮窗", "切换按键,添加新按键 " + keyCode + "," + keyName + "," + vk.getRow() + "," + vk.getWidthPx() + "," + vk.getHeightPx());
            // Size, position and tag are set before the listener is bound and the view is added,
            // so findViewWithTag can find the view at once.
            updateKeyView(vkView, vk);

            bindTouchListener(vkView, vk);
            keyContainer.addView(vkView);
        }
    }


    /**
     * 更新界面一个按键View，包括显示的位置、继续跳、二用、定义组合键等
     */
    private void updateKeyView(View keyView, VirtualKey vk) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        // Stored coordinates are the key's centre, so half the key size is subtracted; e.g.
        // keySize 126 and centre (540, 1170) give margins (477, 1107).
        params.leftMargin = (int) (vk.getWidthPx() - keySize / 2);
        params.topMargin = (int) (vk.getHeightPx() - keySize / 2);
        keyView.setLayoutParams(params);
        // The tag is the row id as a String; findViewWithTag compares with equals, so every lookup
        // in this class builds the same string form.
        keyView.setTag(vk.getRow() + ""); // 标定为稍后创建按键使用的ID
        // 摇杆/组合键等特殊按键标记特征
        if (vk.getColumn() != 1020 && vk.getColumn() != 1029) {
            // Only codes other than 1020 and 1029 reach this branch; their markers are all hidden
            // first so that only the one for the key's type is shown, while the two excluded codes
            // keep the view as the factory built it.
            keyView.findViewById(R.id.tv_click_continue).setVisibility(View.GONE);
            keyView.findViewById(R.id.iv_stick_left).setVisibility(View.GONE);
            keyView.findViewById(R.id.iv_stick_right).setVisibility(View.GONE);
            keyView.findViewById(R.id.tv_num).setVisibility(View.GONE);
            keyView.findViewById(R.id.iv_combin_main).setVisibility(View.GONE);
            keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.GONE);
            keyView.findViewById(R.id.iv_eye).setVisibility(View.GONE);
            keyView.findViewById(R.id.v_combin_sub).setVisibility(View.GONE);
            if (vk.getType() == 1) {
                keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 2) {
                VirtualKeyBindJoyStick vkBindStick = (VirtualKeyBindJoyStick) vk;
                // Bind modes 0 and 2 both show the left-stick marker and mode 1 the right one; any
                // other mode shows none.
                if (vkBindStick.getBindMode() == 0) {
                    keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                } else if (vkBindStick.getBindMode() == 1) {
                    keyView.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
                } else if (vkBindStick.getBindMode() == 2) {
                    keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                }
            } else if (vk.getType() == 3) {
                TextView tvNum = (TextView) keyView.findViewById(R.id.tv_num);
                tvNum.setVisibility(View.VISIBLE);
                VirtualKeyUseTwo vkUseTwo = (VirtualKeyUseTwo) vk;
                // 二用的第二个按键
                if (vkUseTwo.getUseIndex() == 1) {
                    // Only the partner with useIndex 1 gets the label 2; the first key keeps the
                    // default text of tv_num.
                    keyView.setTag(vk.getRow() + "");
                    tvNum.setText("2");
                }
            } else if (vk.getType() == 4) {
                keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 5) {
                keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 6) {
                keyView.findViewById(R.id.iv_eye).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 7) {
                keyView.findViewById(R.id.v_combin_sub).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public boolean onKey(final View thisPage, int kc, KeyEvent evt) {
        // Returning true consumes back so the overlay stays open; every other code is consumed at
        // the end as well.
        if (kc == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return true;
        }
        if (directionLocked && (kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN || kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return true;
        }
        int action = evt.getAction();
        // A press only records the code; decisions wait for the release, when it is known whether
        // the combo main button was still held.
        if (action == KeyEvent.ACTION_DOWN) {
            pressedKeys.add(kc);
        } else if (KeyEvent.ACTION_UP == action) {
            FloatLogger.logWithLabel("悬浮窗", "onKey " + kc + "," + evt);
            // Releases without a recorded press, e.g. of a button already held when the editor
            // opened, are ignored.
            if (pressedKeys.contains(kc)) {
                String keyName = KeyCodeNames.getGamepadKeyName(kc);
                // Codes with no gamepad name are never turned into keys.
                if (keyName != null) {
                    VirtualKey vkCombinMain = findCombinKey();
                    // Combo path: a main key exists, its button is still held, and a different
                    // button was released; toggleCombinKey returns 0 to add a sub key, 1 to flash
                    // the existing one, 2 to recentre it.
                    if (vkCombinMain != null && pressedKeys.contains(vkCombinMain.getColumn()) && kc != vkCombinMain.getColumn()) {
                        int ret = toggleCombinKey(vkCombinMain.getColumn(), kc);
                        if (0 == ret) {
                            addCombinSubKey(vkCombinMain.getColumn(), kc, keyName);
                        } else if (1 == ret) {
                            tipRepeatKey(kc, true);
                        } else if (2 == ret) {
                            flashMatchingKeys(kc, true);
                        }
                        // Marks that the main button served as a modifier during this hold.
                        comboPending = true;
                    } else {
                        // 主键在定义组合子键后松开时，不作为单键处理
                        boolean toggleSingle = vkCombinMain == null || kc != vkCombinMain.getColumn() || !comboPending;
                        // The single path runs for any other code, and for the main button itself
                        // only if no sub key was handled during the hold; e.g. hold main, tap X,
                        // release main: X becomes a combo sub key and the main release toggles
                        // nothing.
                        if (toggleSingle) {
                            int ret = toggleSingleKey(kc);
                            if (0 == ret) {
                                addNewKey(kc, keyName);
                            } else if (1 == ret) {
                                tipRepeatKey(kc, false);
                            } else if (2 == ret) {
                                flashMatchingKeys(kc, false);
                            }
                        }
                        // 主键操作后，复位lastSingleKey的状态
                        if (vkCombinMain != null && kc == vkCombinMain.getColumn() && comboPending) {
                            // Dropping lastSingleKey when it equals the main code stops an earlier
                            // single press of the main button from pairing with its next press as
                            // a recentre.
                            comboPending = false; //复位组合键定义状态
                            if (lastSingleKey == vkCombinMain.getColumn()) {
                                lastSingleKey = -1;
                            }
                        }
                    }
                }
            }
            // Removed only after handling, so the main button still reads as held while a sub-key
            // release is processed.
            pressedKeys.remove(kc);
        }
        return true;
    }

    // 添加单独点击的键到配置界面
    private void addNewKey(int kc, String keyName) {
        View keyView = VirtualKeyViewFactory.createVirtualKeyView(kc);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        // (screenWidth - keySize) / 2 equals centre minus half the key size; e.g. width 1080 and
        // keySize 126 give 477, the margin updateKeyView computes for centre x 540.
        params.leftMargin = (screenWidth - keySize) / 2;
        params.topMargin = (screenHeight - keySize) / 2;
        keyView.setLayoutParams(params);
        keyView.setTag(nextKeyTag + ""); // 标定为稍后创建按键使用的ID

        FloatLogger.logWithLabel("悬浮窗", "添加新按键 " + kc + "," + keyName + "," + nextKeyTag);
        VirtualKey newVk = new VirtualKey();
        newVk.setColumn(kc);
        // View tag and row share the same nextKeyTag value, linking view and entry before the
        // counter advances.
        newVk.setRow(nextKeyTag);
        newVk.setWidthPx(screenCenter.x);
        newVk.setHeightPx(screenCenter.y);
        newVk.setType(0);
        nextKeyTag += 1;
        // Codes 1020 and 1029 are wrapped as VirtualKeyJoyStick built from the plain key; all
        // other codes stay plain type-0 keys.
        if (kc == 1020) {
            newVk = new VirtualKeyJoyStick(newVk);
        } else if (kc == 1029) {
            newVk = new VirtualKeyJoyStick(newVk);
        }

        keys.add(newVk);
        bindTouchListener(keyView, newVk);
        keyContainer.addView(keyView);
        dirty = true;
    }


    /**
     * 切换单个按键
     *
     * @return 0 不存在，1 已存在（记录为上次操作），2 与上次操作的按键相同（复位记录）
     */
    private int toggleSingleKey(int kc) {
        // Type-7 combo sub keys are skipped, so a code used only as a sub key counts as absent
        // here and a new single key is added for it.
        for (VirtualKey vk : keys) {
            if (vk.getColumn() == kc && vk.getType() != 7) {
                if (lastSingleKey == kc) {
                    lastSingleKey = -1;
                    return 2;
                } else {
                    lastSingleKey = kc;
                    return 1;
                }
            }
        }
        // A code with no key also clears the memory, so the next press of an existing code counts
        // as a first press.
        lastSingleKey = -1;
        return 0;
    }

    // 高亮多个按键，不在屏幕中心的移到屏幕中心
    private void flashMatchingKeys(int kc, boolean isSub) {
        // Earlier flashes are stopped first so only the current matches animate.
        stopAnimations();
        for (VirtualKey vk : keys) {
            boolean match = false;
            // isSub selects combo sub keys (type 7) only; otherwise every non-sub entry with the
            // code matches, which can be several keys such as use-two partners.
            if (isSub) {
                if (vk.getColumn() == kc && vk.getType() == 7) {
                    match = true;
                }
            } else {
                if (vk.getColumn() == kc && vk.getType() != 7) {
                    match = true;
                }
            }
            if (match) {
                int keyTag = vk.getRow();
                View keyView = keyContainer.findViewWithTag(keyTag + "");
                if (keyView != null) {
                    keyView.bringToFront();
                    // A key already at the centre flashes; any other key is moved there, its view
                    // laid out again and the edit marked dirty, without a flash. Entries with no
                    // view carrying their tag are skipped.
                    if (vk.getWidthPx() == screenCenter.x && vk.getHeightPx() == screenCenter.y) {
                        flashKeyView(keyView);
                    } else {
                        vk.setWidthPx(screenCenter.x);
                        vk.setHeightPx(screenCenter.y);
                        updateKeyView(keyView, vk);
                        keyView.bringToFront();
                        dirty = true;
                    }
                }
            }
        }
    }

    private void tipRepeatKey(int kc, boolean isSub) {
        FloatLogger.logWithLabel("悬浮窗", "tipVirtualKeyRepeat run " + "");
        stopAnimations();
        // Same matching rule as flashMatchingKeys, but nothing moves: each match flashes where it
        // stands, and flashKeyView ignores a missing view.
        for (VirtualKey vk : keys) {
            boolean match = false;
            if (isSub) {
                if (vk.getColumn() == kc && vk.getType() == 7) {
                    match = true;
                }
            } else {
                if (vk.getColumn() == kc && vk.getType() != 7) {
                    match = true;
                }
            }
            if (match) {
                int keyTag = vk.getRow();
                View keyView = keyContainer.findViewWithTag(keyTag + "");
                flashKeyView(keyView);
            }
        }
    }

    /**
     * 添加组合键中的子按键到配置界面,填充到屏幕中心
     *
     * @param vkCombinMainVal 组合主键键码
     * @param kc              子按键键码
     * @param keyName         子按键名称
     */
    private void addCombinSubKey(int vkCombinMainVal, int kc, String keyName) {
        View keyView = VirtualKeyViewFactory.createVirtualKeyView(kc);
        // The sub-key marker is shown here directly because this view never passes through
        // updateKeyView.
        keyView.findViewById(R.id.v_combin_sub).setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        params.leftMargin = (screenWidth - keySize) / 2;
        params.topMargin = (screenHeight - keySize) / 2;
        keyView.setLayoutParams(params);
        keyView.setTag(nextKeyTag + ""); // 标定为稍后创建按键使用的ID

        FloatLogger.logWithLabel("悬浮窗", "添加新子组合按键 " + kc + "," + keyName + "," + nextKeyTag);
        // The main key's code goes to the constructor; toggleCombinKey recognises sub keys of a
        // main by comparing getComboIndex with that code.
        VirtualKeyCombin vkCombinSub = new VirtualKeyCombin(vkCombinMainVal);
        vkCombinSub.setColumn(kc);
        vkCombinSub.setRow(nextKeyTag);
        vkCombinSub.setWidthPx(screenCenter.x);
        vkCombinSub.setHeightPx(screenCenter.y);
        nextKeyTag += 1;
        keys.add(vkCombinSub);
        bindTouchListener(keyView, vkCombinSub);
        keyContainer.addView(keyView);
        dirty = true;
    }

    /**
     * Saves the current `keys` under `name`, then closes the editor and shows the key and logo
     * windows.
     */
    public void saveAs(String name) {
        KeyConfigManager.getInstance().applyKeys(name, keys);
        KeyConfigManager.getInstance().saveConfig(name);
        exitConfig();
        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showLogoWindow(activity);
    }

    /**
     * 对lastCombinKey 进行切换，相同则置空，不同则记录
     *
     * @return 0 子按键不存在，1 已存在（记录为上次操作），2 与上次操作的子按键相同（复位记录）
     */
    private int toggleCombinKey(int combinMainKey, int kc) {
        for (VirtualKey vk : keys) {
            // A sub key counts only if both its code and its getComboIndex match, so a sub key
            // with this code under another main is treated as absent; lastCombinKey alternates
            // like lastSingleKey, giving 1, then 2, then 1 again.
            if (vk instanceof VirtualKeyCombin && vk.getColumn() == kc) {
                if (((VirtualKeyCombin) vk).getComboIndex() == combinMainKey) {
                    // 存在相同的按键，则下一次按键 清空
                    if (lastCombinKey == kc) {
                        lastCombinKey = -1;
                        return 2;
                    } else {
                        lastCombinKey = kc;
                        return 1;
                    }
                }
            }
        }
        //此时 不存在这个组合键子按键
        lastCombinKey = -1;
        return 0;
    }

    private void bindTouchListener(final View keyView, final VirtualKey vk) {
        keyView.setOnTouchListener(new View.OnTouchListener() {
            // Per-view gesture state: the start position drives the click test and cross-line
            // check, the last position drives incremental moves.
            private float startRawX;
            private float startRawY;
            private int lastRawX;
            private int lastRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touching any key resets the press memory, so the next button press of an
                    // existing key flashes it instead of recentring it.
                    lastCombinKey = -1;
                    lastSingleKey = -1;
                    // Brought to front so the dragged key draws over the others.
                    v.bringToFront();
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    startRawX = lastRawX;
                    startRawY = lastRawY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int raw_X = (int) event.getRawX();
                    int raw_Y = (int) event.getRawY();
                    // Deltas are measured from the previous event, not from the start, so each
                    // move shifts the current bounds; e.g. raw x 300 then 310 moves the view 10px
                    // right.
                    int dx = raw_X - lastRawX;
                    int dy = raw_Y - lastRawY;
                    // The checks below keep the whole view on screen: each edge that crosses a
                    // bound is pinned to it and the opposite edge is recomputed from the view
                    // size.
                    int l = v.getLeft() + dx;
                    int b = v.getBottom() + dy;
                    int r = v.getRight() + dx;
                    int t = v.getTop() + dy;
                    // 下面判断移动是否超出屏幕
                    if (l <= 0) {
                        l = 0;
                        r = l + v.getWidth();
                    }
                    if (t <= 0) {
                        t = 0;
                        b = t + v.getHeight();
                    }
                    if (r >= screenWidth) {
                        r = screenWidth;
                        l = r - v.getWidth();
                    }
                    if (b >= screenHeight) {
                        b = screenHeight;
                        t = b - v.getHeight();
                    }
                    // layout() moves the view at once; the margins set below keep that position if
                    // the container lays out again.
                    v.layout(l, t, r, b);
                    // 横纵坐标都偏离起点时显示十字线
                    if (startRawX != raw_X && startRawY != raw_Y) {
                        // Shown only when both axes differ from the start, so a purely horizontal
                        // or vertical drag shows no cross line; it is centred on the view.
                        crossLine.setVisibility(View.VISIBLE);
                        int x = l + (r - l) / 2;
                        int y = t + (b - t) / 2;
                        crossLine.setPosition(x, y);
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = l;
                    layoutParams.topMargin = t;
                    v.setLayoutParams(layoutParams);
                    lastRawX = raw_X;
                    lastRawY = raw_Y;

                    int[] positionArray = new int[2];
                    // intersect both tests overlap and shrinks deleteRect to it, which does no
                    // harm because the rect is rebuilt on every event; overlap switches the delete
                    // area to its highlighted background.
                    deleteArea.getLocationOnScreen(positionArray);
                    Rect deleteRect = new Rect(positionArray[0], positionArray[1], positionArray[0] + deleteArea.getWidth(), positionArray[1] + deleteArea.getHeight());
                    if (deleteRect.intersect(new Rect(l, t, r, b))) {
                        deleteArea.setBackground(activity.getResources().getDrawable(R.drawable.bg_round_right_delete));
                    } else {
                        deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, a drop on the delete area removes the key, a movement under
                    // dragSlop on both axes is a click, and anything else stores the new centre.
                    crossLine.setVisibility(View.GONE);
                    int[] positionArrayUp = new int[2];
                    deleteArea.getLocationOnScreen(positionArrayUp);
                    Rect deleteRectUp = new Rect(positionArrayUp[0], positionArrayUp[1], positionArrayUp[0] + deleteArea.getWidth(), positionArrayUp[1] + deleteArea.getHeight());
                    Rect keyRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (deleteRectUp.intersect(keyRect)) {
                        dirty = true;
                        removeKey(vk);
                        deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    } else if (Math.abs(startRawX - event.getRawX()) < dragSlop && Math.abs(startRawY - event.getRawY()) < dragSlop) {
                        onKeyClick(vk); // 仅仅移动幅度小的时候认为是点击
                    } else {
                        int left = v.getLeft();
                        int top = v.getTop();
                        int right = v.getRight();
                        int bottom = v.getBottom();
                        // Centre is left plus half the width, matching the centre-based
                        // coordinates kept in each VirtualKey; e.g. left 477 with width 126 stores
                        // 540.
                        int offsetX = (right - left) / 2;
                        int offsetY = (bottom - top) / 2;
                        int cntX = left + offsetX;
                        int cntY = top + offsetY;
                        updateKeyPosition(vk.getRow(), cntX, cntY);
                        dirty = true;
                    }
                    break;
                default:
                    break;
                }
                // Returning true keeps this view receiving the rest of the gesture after
                // ACTION_DOWN.
                return true;
            }
        });
    }


    /**
     * 更新单个按键的位置信息
     *
     * @param keyId 按键ID
     * @param x 按键位置
     * @param y 按键位置
     */
    private void updateKeyPosition(int keyId, int x, int y) {
        // Matches by row id and stops at the first hit; an id with no entry leaves the list
        // unchanged.
        for (VirtualKey vk : keys) {
            if (vk.getRow() == keyId) {
                vk.setWidthPx(x);
                vk.setHeightPx(y);
                FloatLogger.logWithLabel("悬浮窗", "更新 位置信息 " + keyId + "->" + x + "," + y);
                break;
            }
        }
    }

    /**
     * 从界面上删除一个按键，同时删除对应的View和关联按键
     *
     * @param vk 操作按键
     */
    private void removeKey(VirtualKey vk) {
        int groupTag = vk.getRow();
        // Each removal inside a for-each is followed at once by break, so the iterator is never
        // advanced after the list changes.
        for (VirtualKey vke : keys) {
            if (vke.getRow() == groupTag) {
                keys.remove(vke);
                break;
            }
        }
        String vkTag = "" + groupTag;
        View keyView = keyContainer.findViewWithTag(vkTag);
        FloatLogger.logWithLabel("悬浮窗", "删除 keyview " + vkTag + "," + vkTag);
        if (keyView != null) {
            keyContainer.removeView(keyView);
        }
        // Use-two partners follow the id rule of replaceKey, where the partner id is the first id
        // with a digit 1 appended: removing 2005 also removes 20051, and removing 20051 strips the
        // last digit to reach 2005.
        if (vk.getType() == 3 && vk instanceof VirtualKeyUseTwo) {
            VirtualKeyUseTwo vkUseTwo = (VirtualKeyUseTwo) vk;
            int i = -1;
            String subVkTag = "";
            if (vkUseTwo.getUseIndex() == 0) {
                i = Integer.parseInt(groupTag + "1");
                subVkTag = i + "";
            } else if (vkUseTwo.getUseIndex() == 1) {
                subVkTag = groupTag + "";
                subVkTag = subVkTag.substring(0, subVkTag.length() - 1);
                i = Integer.parseInt(subVkTag);
            }
            if (i != -1) {
                for (VirtualKey vke : keys) {
                    if (vke.getRow() == i) {
                        keys.remove(vke);
                        break;
                    }
                }
                keyView = keyContainer.findViewWithTag(subVkTag);
                FloatLogger.logWithLabel("悬浮窗", "删除 subVkTag " + subVkTag + "," + keyView);
                if (keyView != null) {
                    keyContainer.removeView(keyView);
                }
            }
        } else if (vk.getType() == 4) {
            // Removing the combo main removes every type-7 sub key; they are gathered first and
            // taken out after the loop, so the list is not changed while being iterated.
            List<VirtualKey> removeCombinSubkeys = new ArrayList<>();
            for (VirtualKey vke : keys) {
                if (vke.getType() == 7) {
                    View combinSubKeyView = keyContainer.findViewWithTag(vke.getRow() + "");
                    if (combinSubKeyView != null) {
                        keyContainer.removeView(combinSubKeyView);
                    }
                    removeCombinSubkeys.add(vke);
                    FloatLogger.logWithLabel("悬浮窗", "删除 子组合键 " + vke.getRow());
                }
            }
            for (VirtualKey vke : removeCombinSubkeys) {
                keys.remove(vke);
            }
        } else if (vk.getType() == 10 && vk instanceof VirtualKeyUseThree) {
            // When the removed key is a type-10 VirtualKeyUseThree, every type-10 entry with the
            // same code is removed along with its view, so deleting one member of the group
            // deletes the rest.
            int keyCode = vk.getColumn();
            List<VirtualKey> removeList = new ArrayList<>();
            for (VirtualKey vke : keys) {
                if (keyCode == vke.getColumn() && vke.getType() == 10) {
                    removeList.add(vke);
                }
            }
            if (removeList != null) {
                for (VirtualKey vke : removeList) {
                    keys.remove(vke);
                    View combinSubKeyView = keyContainer.findViewWithTag(vke.getRow() + "");
                    FloatLogger.logWithLabel("悬浮窗", "删除 一键三用 " + vke.getRow() + "," + vke.getColumn() + "," + combinSubKeyView);
                    if (combinSubKeyView != null) {
                        keyContainer.removeView(combinSubKeyView);
                    }
                }
            }

        }
    }


    private void stopAnimations() {
        // Null and already finished animations are skipped, and the list is cleared either way, so
        // each flash is stopped at most once.
        for (AnimationDrawable anim : runningAnimations) {
            if (anim != null && anim.isRunning()) {
                // The frame index passed below is getNumberOfFrames() - 1; e.g. a four-frame flash
                // ends on index 3.
                anim.stop();
                // 停在最后一帧
                Reflector.of(anim).call("setFrame", anim.getNumberOfFrames() - 1, true, false);
            }
        }
        runningAnimations.clear();
    }

    private void flashKeyView(View keyView) {
        if (keyView != null) {
            keyView.bringToFront();
            // The cast below needs keyview_flash to be an animation drawable; the flash replaces
            // the view's background, and nothing in this class puts the earlier background back.
            keyView.setBackground(activity.getResources().getDrawable(R.drawable.keyview_flash));
            AnimationDrawable flashAnimation = (AnimationDrawable) keyView.getBackground();
            // Registered so stopAnimations can halt it before the next highlight.
            runningAnimations.add(flashAnimation);
            flashAnimation.start();
            FloatLogger.logWithLabel("悬浮窗", "imgRecycleAnimation.start()");
        }
    }

    private void flashKeyById(int keyId) {
        // Builds the row-id tag string; flashKeyView ignores a view that is not found.
        String keyTag = keyId + "";
        View tmpKeyView = keyContainer.findViewWithTag(keyTag);
        flashKeyView(tmpKeyView);
    }


    /**
     * 按键点击事件，组合子键点击时高亮该键和组合主键
     */
    private void onKeyClick(VirtualKey vk) {
        VirtualKey theVk = null;
        for (VirtualKey vke : keys) {
            if (vke.getRow() == vk.getRow()) {
                theVk = vke;
                break;
            }
        }
        // An id missing from the list, or a combo sub key, flashes the clicked key together with
        // the first combo main key; any other key only logs the click.
        if (theVk == null || theVk.getType() == 7) {
            stopAnimations();
            flashKeyById(vk.getRow());

            // 置顶并高亮组合主键
            VirtualKey vkCombinMain = null;
            for (VirtualKey vkCombin : keys) {
                if (vkCombin.getType() == 4) {
                    vkCombinMain = vkCombin;
                    break;
                }
            }

            if (vkCombinMain != null) {
                flashKeyById(vkCombinMain.getRow());
            }
            return;
        }
        FloatLogger.logWithLabel("悬浮窗", "onKeyViewClick " + theVk.getColumn());
    }


    /**
     * 替换按键处理逻辑
     * 源VirtualKey 为removeKey流程，用于联动删除二用、三用、组合键等关联按键
     * 新VirtualKey 为addNewKey流程，用于重设置显示和按键间联动新增
     */
    private void replaceKey(VirtualKey oldVk, VirtualKey newVk) {
        // removeKey runs first, so partners linked to the old key (use-two partner, combo sub
        // keys, three-use group) are gone before the new views are built.
        removeKey(oldVk);
        int kc = oldVk.getColumn();
        String keyName = KeyCodeNames.getGamepadKeyName(kc);
        View keyView = VirtualKeyViewFactory.createVirtualKeyView(oldVk.getColumn());
        FloatLogger.logWithLabel("悬浮窗", "切换按键,添加新按键 " + kc + "," + keyName + "," + nextKeyTag + "," + oldVk.getWidthPx() + "," + oldVk.getHeightPx());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        // The new view sits at the old key's centre but gets a fresh id from nextKeyTag instead of
        // the old row.
        params.leftMargin = (int) (oldVk.getWidthPx() - keySize / 2);
        params.topMargin = (int) (oldVk.getHeightPx() - keySize / 2);
        keyView.setLayoutParams(params);
        keyView.setTag(nextKeyTag + ""); // 标定为稍后创建按键使用的ID

        newVk.setColumn(kc);
        newVk.setRow(nextKeyTag);
        newVk.setWidthPx(oldVk.getWidthPx());
        newVk.setHeightPx(oldVk.getHeightPx());
        nextKeyTag += 1;
        keys.add(newVk);
        bindTouchListener(keyView, newVk);
        keyContainer.addView(keyView);

        // Markers are set here directly rather than through updateKeyView, so codes 1020 and 1029
        // get them too.
        if (newVk.getType() == 1) {
            keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 2) {
            VirtualKeyBindJoyStick vkBindStick = (VirtualKeyBindJoyStick) newVk;
            if (vkBindStick.getBindMode() == 0) {
                keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
            } else if (vkBindStick.getBindMode() == 1) {
                keyView.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
            }
        } else if (newVk.getType() == 3 || newVk.getType() == 14) {
            // Types 3 and 14 add a second VirtualKeyUseTwo view beside the main one, labelled 2.
            keyView.findViewById(R.id.tv_num).setVisibility(View.VISIBLE);
            // 添加二用状态新的按键
            View otherKeyView = VirtualKeyViewFactory.createVirtualKeyView(oldVk.getColumn());
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.width = keySize;
            params2.height = keySize;
            // Placed one key width plus 15dp to the right, or the same distance to the left if it
            // would pass the screen edge; e.g. keySize 126, 15dp = 45 and main left 477 give 648.
            params2.leftMargin = (int) (oldVk.getWidthPx() - keySize / 2) + keySize + ScreenUtils.dpToPx(activity, 15.0F);
            if (params2.leftMargin + keySize > screenWidth) {
                params2.leftMargin = (int) (oldVk.getWidthPx() - keySize / 2) - keySize - ScreenUtils.dpToPx(activity, 15.0F);
            }
            params2.topMargin = (int) (oldVk.getHeightPx() - keySize / 2);
            otherKeyView.setLayoutParams(params2);
            // The partner id is the new row with a 1 appended, e.g. 2005 gives 20051, the form
            // removeKey decodes; nextKeyTag does not advance for it.
            int i = Integer.parseInt(newVk.getRow() + "1");
            String vkTagTemp = i + "";
            FloatLogger.logWithLabel("悬浮窗", "额外添加第二按键 " + kc + "," + keyName + "," + i + "," + vkTagTemp);

            otherKeyView.setTag(vkTagTemp); // 设定彼此的ID
            TextView tvNum = (TextView) otherKeyView.findViewById(R.id.tv_num);
            tvNum.setVisibility(View.VISIBLE);
            tvNum.setText("2");
            VirtualKeyUseTwo vkUseTwo = new VirtualKeyUseTwo(newVk.getType());
            vkUseTwo.setColumn(kc);
            vkUseTwo.setRow(i);
            // Its centre comes from its own left margin, so later drags and saves see the position
            // shown.
            vkUseTwo.setWidthPx(params2.leftMargin + keySize / 2);
            vkUseTwo.setHeightPx(oldVk.getHeightPx());
            vkUseTwo.setType(newVk.getType());
            vkUseTwo.setUseIndex(1);
            keys.add(vkUseTwo);
            bindTouchListener(otherKeyView, vkUseTwo);
            keyContainer.addView(otherKeyView);
        } else if (newVk.getType() == 4) {
            keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 5) {
            keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 6) {
            keyView.findViewById(R.id.iv_eye).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 10) {
            keyView.findViewById(R.id.tv_three_num).setVisibility(View.VISIBLE);
            // 一键三用
            final View otherKeyView = VirtualKeyViewFactory.createVirtualKeyView(oldVk.getColumn());
            // Type 10 adds two VirtualKeyUseThree views in the main key's row, with ids taken from
            // nextKeyTag.
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.width = keySize;
            params2.height = keySize;
            // 首先尝试向右
            params2.leftMargin = (int) (oldVk.getWidthPx() - keySize / 2) + keySize + keySize + ScreenUtils.dpToPx(activity, 30.0F);
            // The far key sits two key widths plus 30dp away, to the right unless it would pass
            // the edge; e.g. keySize 126, 30dp = 90 and main left 477 give 819.
            boolean leftCreate = false; // 第二按键是否放在左侧
            if (params2.leftMargin + keySize > screenWidth) {
                params2.leftMargin = (int) (oldVk.getWidthPx() - keySize / 2) - keySize - keySize - ScreenUtils.dpToPx(activity, 30.0F);
                leftCreate = true;
            }
            params2.topMargin = (int) (oldVk.getHeightPx() - keySize / 2);
            otherKeyView.setLayoutParams(params2);
            int i = nextKeyTag;
            nextKeyTag += 1;
            String vkTagTemp = i + "";
            FloatLogger.logWithLabel("悬浮窗", "额外添加第二按键 " + kc + "," + keyName + "," + i + "," + vkTagTemp);

            otherKeyView.setTag(vkTagTemp); // 设定彼此的ID
            TextView tvNum = (TextView) otherKeyView.findViewById(R.id.tv_three_num);
            tvNum.setVisibility(View.VISIBLE);
            // The far key is labelled 3 with useIndex 2, and the middle one 2 with useIndex 1, so
            // labels follow distance from the main key.
            tvNum.setText("3");
            VirtualKeyUseThree vkUseThree = new VirtualKeyUseThree();
            vkUseThree.setColumn(kc);
            vkUseThree.setRow(i);
            vkUseThree.setWidthPx(params2.leftMargin + keySize / 2);
            vkUseThree.setHeightPx(oldVk.getHeightPx());
            vkUseThree.setType(newVk.getType());
            vkUseThree.setUseIndex(2);
            keys.add(vkUseThree);
            bindTouchListener(otherKeyView, vkUseThree);
            keyContainer.addView(otherKeyView);
            //第三按键的添加，位于主键与第二按键之间
            final View otherKeyView3 = VirtualKeyViewFactory.createVirtualKeyView(oldVk.getColumn());
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params3.width = keySize;
            params3.height = keySize;
            // The middle key sits one key width plus 15dp back toward the main key; continuing the
            // example, 819 - 126 - 45 = 648, leaving 45px gaps on both sides.
            if (leftCreate) {
                params3.leftMargin = params2.leftMargin + keySize + ScreenUtils.dpToPx(activity, 15.0F);
            } else {
                params3.leftMargin = params2.leftMargin - keySize - ScreenUtils.dpToPx(activity, 15.0F);
            }
            params3.topMargin = (int) (oldVk.getHeightPx() - keySize / 2);
            otherKeyView3.setLayoutParams(params3);
            i = nextKeyTag;
            nextKeyTag += 1;
            vkTagTemp = i + "";
            FloatLogger.logWithLabel("悬浮窗", "额外添加第三按键 " + kc + "," + keyName + "," + i + "," + vkTagTemp);

            otherKeyView3.setTag(vkTagTemp); // 设定彼此的ID
            TextView tvNum3 = (TextView) otherKeyView3.findViewById(R.id.tv_three_num);
            tvNum3.setVisibility(View.VISIBLE);
            tvNum3.setText("2");
            VirtualKeyUseThree vkUseThree3 = new VirtualKeyUseThree();
            vkUseThree3.setColumn(kc);
            vkUseThree3.setRow(i);
            vkUseThree3.setWidthPx(params3.leftMargin + keySize / 2);
            vkUseThree3.setHeightPx(oldVk.getHeightPx());
            vkUseThree3.setType(newVk.getType());
            vkUseThree3.setUseIndex(1);
            keys.add(vkUseThree3);
            bindTouchListener(otherKeyView3, vkUseThree3);
            keyContainer.addView(otherKeyView3);
        }
    }


    /**
     * 用新的按键配置替换源按键
     * <p>
     * 与定义组合键之间切换时，会先弹窗确认：
     * 源按键为组合主键时，更换会删除所有组合子键；
     * 新按键为组合主键且已存在组合主键时，旧的组合主键会被删除，组合子键改挂到源按键上
     *
     * @param source 源按键
     * @param newVk  临时产生的用于替换切换按键的实例
     */
    public void changeKey(final VirtualKey source, final VirtualKey newVk) {
        // Code and centre always come from the source; the row is set later, either as a fresh id
        // in replaceKey or as the source's id in the same-type branch.
        newVk.setColumn(source.getColumn());
        newVk.setWidthPx(source.getWidthPx());
        newVk.setHeightPx(source.getHeightPx());
        // 特殊配置按键间的切换，判断如二用、继续跳间的切换、定义组合键
        if (source.getType() != newVk.getType()) {
            // Leaving combo main: the source and all sub keys flash while the dialog asks; on
            // confirm, removeKey inside replaceKey deletes every sub key, and cancel leaves
            // everything as it is.
            if (source.getType() == 4) {
                int kc = source.getColumn();
                String keyName = KeyCodeNames.getGamepadKeyName(kc);
                ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        replaceKey(source, newVk);
                        dirty = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                flashKeyById(source.getRow());
                for (VirtualKey vk3 : keys) {
                    if (vk3.getType() == 7) {
                        flashKeyById(vk3.getRow());
                    }
                }
                FloatWindowManager.showConfirmDialog(activity, keyName + "键之前的设置为定义组合键，如更换设置将会删除所有组合键，是否继续？", callback);
            } else if (newVk.getType() == 4) {
                // Becoming combo main: with no existing main the swap happens at once; otherwise
                // both mains flash and the user must confirm.
                int kc = source.getColumn();
                ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // On confirm every sub key is re-pointed to the source's code and the old
                        // main leaves list and screen before the source is replaced, so the sub
                        // keys survive the move.
                        VirtualKey oldCombinMain = null;
                        // 删除旧组合键
                        for (VirtualKey vk : keys) {
                            if (vk.getType() == 4) {
                                oldCombinMain = vk;
                            } else if (vk.getType() == 7) {
                                ((VirtualKeyCombin) vk).setComboIndex(source.getColumn());
                            }
                        }
                        if (oldCombinMain != null) {
                            keys.remove(oldCombinMain);
                            View combinMainView = keyContainer.findViewWithTag(oldCombinMain.getRow() + "");
                            keyContainer.removeView(combinMainView);
                        }
                        replaceKey(source, newVk);
                        dirty = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                //查找已经存在定义组合键的主按键VirtualKey
                VirtualKey vkCombinMain = null;
                for (VirtualKey vkCombin : keys) {
                    if (vkCombin.getType() == 4) {
                        vkCombinMain = vkCombin;
                        break;
                    }
                }
                if (vkCombinMain != null) {
                    int kcBefore = vkCombinMain.getColumn();
                    String keyNameBefore = KeyCodeNames.getGamepadKeyName(kcBefore);
                    String keyName = KeyCodeNames.getGamepadKeyName(kc);
                    flashKeyById(vkCombinMain.getRow());
                    flashKeyById(source.getRow());
                    FloatWindowManager.showConfirmDialog(activity, keyNameBefore + "键的按键设置已经是定义组合键，是否改成" + keyName + "键？", callback);
                } else {
                    replaceKey(source, newVk);
                    dirty = true;
                }
            } else {
                replaceKey(source, newVk);
                dirty = true;
            }
        } else { //具备相同特殊按键类型的VirtualKey 切换
            // 序号、KeyCode不变，其他特殊配置替换
            newVk.setRow(source.getRow());
            // Same type: the id is kept, so the existing view and its touch listener stay in
            // place, and their lookups by row id reach the new object after replaceInList.
            if (newVk.getType() == 1) {
                // A change of continue count only marks dirty; the view needs no update because
                // its marker depends on type alone.
                int continueSpeed = ((VirtualKeyContinue) newVk).getContinueCount();
                int oldContinueSpeed = ((VirtualKeyContinue) source).getContinueCount();
                if (continueSpeed != oldContinueSpeed) {
                    dirty = true;
                }
            } else if (newVk.getType() == 2) {
                int stickIndex = ((VirtualKeyBindJoyStick) newVk).getBindMode();
                int oldStickIndex = ((VirtualKeyBindJoyStick) source).getBindMode();
                if (stickIndex != oldStickIndex) {
                    dirty = true;
                    String vkTag = newVk.getRow() + "";
                    View keyView = keyContainer.findViewWithTag(vkTag);
                    if (keyView != null) {
                        // Only modes 0 and 1 update the icons here.
                        if (stickIndex == 0) {
                            keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                            keyView.findViewById(R.id.iv_stick_right).setVisibility(View.GONE);
                        } else if (stickIndex == 1) {
                            keyView.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
                            keyView.findViewById(R.id.iv_stick_left).setVisibility(View.GONE);
                        }
                    }
                }
            }
            replaceInList(newVk);
        }
    }

    /**
     * 用于切换按键时，在按键 list中更换一个 按键实例，不修改界面
     */
    private void replaceInList(VirtualKey newVk) {
        // Finds the first entry with the same row id and sets the new object at that index,
        // keeping list order; with no match the list is left unchanged.
        int replaceIndex = -1;
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            VirtualKey vkTemp = keys.get(i);
            if (vkTemp.getRow() == newVk.getRow()) {
                replaceIndex = i;
                break;
            }
        }
        // 替换按键
        if (replaceIndex != -1) {
            keys.set(replaceIndex, newVk);
        }
    }


}
