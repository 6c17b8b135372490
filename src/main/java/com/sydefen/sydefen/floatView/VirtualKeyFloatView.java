/*
 * Runs a full-screen overlay window in which the user edits an on-screen key layout. Keyboard
 * keys, mouse buttons and panel taps add keys, and placed keys are dragged, restyled, rebound or
 * dropped on a delete area. The working list keys is loaded from KeyConfigManager, and each
 * VirtualKey's row is its unique id and, as a string, the tag of its view in keyContainer, so list
 * entries and views are matched through findViewWithTag. Presses go through handleKeyRelease or
 * onGenericMotion into toggleKeyState, whose shared pendingKeyCode tells a new key, a first press
 * and a repeated press apart. rebuildKeyViews recreates every view from the list, and saveConfig
 * writes the list back through KeyConfigManager.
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
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyDirection;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.util.Reflector;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.SerializeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered on rootView in initView as both its key listener and its generic-motion listener, so
 * keyboard and mouse input delivered to the overlay lands here.
 */
public class VirtualKeyFloatView implements OnGenericMotionListener, OnKeyListener {
    /**
     * Maps a key code to the id of the matching key view in keysPanel; a code with no entry has no
     * panel view, and setKeyViewEnabled then does nothing for it.
     */
    static Map<Integer, Integer> keyCodeToViewId = new HashMap<>();
    /**
     * Inverse of keyCodeToViewId, filled at the end of the static block and used to turn a tapped
     * panel view back into its code.
     */
    static Map<Integer, Integer> viewIdToKeyCode = new HashMap<>();

    static {
        keyCodeToViewId.put(131, R.id.tv_keys_f1);
        keyCodeToViewId.put(132, R.id.tv_keys_f2);
        keyCodeToViewId.put(133, R.id.tv_keys_f3);
        keyCodeToViewId.put(134, R.id.tv_keys_f4);
        keyCodeToViewId.put(135, R.id.tv_keys_f5);
        keyCodeToViewId.put(136, R.id.tv_keys_f6);
        keyCodeToViewId.put(111, R.id.tv_keys_esc);
        keyCodeToViewId.put(900, R.id.tv_keys_line);
        keyCodeToViewId.put(901, R.id.tv_keys_up);
        keyCodeToViewId.put(902, R.id.tv_keys_down);
        keyCodeToViewId.put(903, R.id.tv_keys_lift);
        keyCodeToViewId.put(904, R.id.tv_keys_right);
        keyCodeToViewId.put(60, R.id.tv_keys_shift);
        keyCodeToViewId.put(8, R.id.tv_keys_1);
        keyCodeToViewId.put(9, R.id.tv_keys_2);
        keyCodeToViewId.put(10, R.id.tv_keys_3);
        keyCodeToViewId.put(11, R.id.tv_keys_4);
        keyCodeToViewId.put(12, R.id.tv_keys_5);
        keyCodeToViewId.put(13, R.id.tv_keys_6);
        keyCodeToViewId.put(61, R.id.tv_keys_tab);
        keyCodeToViewId.put(45, R.id.tv_keys_q);
        keyCodeToViewId.put(33, R.id.tv_keys_e);
        keyCodeToViewId.put(46, R.id.tv_keys_r);
        keyCodeToViewId.put(48, R.id.tv_keys_t);
        keyCodeToViewId.put(53, R.id.tv_keys_y);
        keyCodeToViewId.put(115, R.id.tv_keys_caps);
        keyCodeToViewId.put(47, R.id.tv_keys_s);
        keyCodeToViewId.put(32, R.id.tv_keys_d);
        keyCodeToViewId.put(51, R.id.tv_keys_w);
        keyCodeToViewId.put(34, R.id.tv_keys_f);
        keyCodeToViewId.put(35, R.id.tv_keys_g);
        keyCodeToViewId.put(36, R.id.tv_keys_h);
        keyCodeToViewId.put(114, R.id.tv_keys_ctr);
        keyCodeToViewId.put(54, R.id.tv_keys_z);
        keyCodeToViewId.put(52, R.id.tv_keys_x);
        keyCodeToViewId.put(31, R.id.tv_keys_c);
        keyCodeToViewId.put(50, R.id.tv_keys_v);
        keyCodeToViewId.put(30, R.id.tv_keys_b);
        keyCodeToViewId.put(42, R.id.tv_keys_n);
        keyCodeToViewId.put(58, R.id.tv_keys_alt);
        keyCodeToViewId.put(62, R.id.tv_keys_spac);
        keyCodeToViewId.put(43, R.id.tv_keys_o);
        keyCodeToViewId.put(44, R.id.tv_keys_p);
        keyCodeToViewId.put(39, R.id.tv_keys_k);
        keyCodeToViewId.put(41, R.id.tv_keys_m);
        keyCodeToViewId.put(193, R.id.ll_keys_ml);
        keyCodeToViewId.put(194, R.id.ll_keys_mr);
        // Runs after every put so the inverse covers all entries; each view id appears once above,
        // so no inverse entry overwrites another.
        for (Map.Entry<Integer, Integer> entry : keyCodeToViewId.entrySet()) {
            viewIdToKeyCode.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Turns a tap on a panel key into the same handling as releasing that key on a keyboard; a
     * view without a code in viewIdToKeyCode is ignored.
     */
    class KeyClickListener implements OnClickListener {
        KeyClickListener() {
        }

        @Override
        public void onClick(View keyView) {
            Integer keyCode = viewIdToKeyCode.get(keyView.getId());
            if (keyCode != null) {
                handleKeyRelease(keyCode);
            }
        }
    }

    CrossLineView crossLine;
    /**
     * Side length in pixels of the direction pad view, against keyViewSize for every other key.
     */
    int directionSize_PX;
    FrameLayout keyContainer;
    int screenHeight;
    /**
     * Next free row id for a new key. It starts at 2000, and rebuildKeyViews raises it above the
     * highest row in keys so new rows don't collide with loaded ones.
     */
    private int nextKeyId;
    /**
     * Direction-pad arm chosen for rebinding; only the four arm listeners in styleKeyView set it,
     * which is why handleKeyRelease can cast it to TextView.
     */
    View selectedView;
    private View rootView;
    /**
     * View of the 1001 key from the last rebuildKeyViews; the mouse button toggles its visibility.
     */
    private View mouseKeyView;
    private Activity activity;
    private WindowManager.LayoutParams layoutParams;
    LinearLayout configMenu;
    private boolean menuExpanded = true;
    /**
     * Set by every edit and passed to applyKeysAndSave; the new and close actions ask for
     * confirmation while it is true.
     */
    public boolean keysChanged = false;
    /**
     * Working copy of the layout. The center of each key is kept in widthPx and heightPx, and its
     * row serves as its id.
     */
    List<VirtualKey> keys;
    TextView keysToggle;
    TextView menuSwitch;
    int keyViewSize;
    int screenWidth;
    /**
     * Largest movement in pixels, per axis, below which a touch on a key counts as a click;
     * initView replaces the constructor's 2 with a 1dp value.
     */
    int touchSlop;
    LinearLayout keysPanel;
    Point screenCenter;
    /**
     * Drop target for deleting keys; tapping it closes the editor.
     */
    FrameLayout deleteArea;
    /**
     * Codes held according to the last axis report in onGenericMotion, kept to work out which ones
     * changed.
     */
    Set<Integer> pressedKeys;
    KeyClickListener keyClickListener;
    /**
     * Code of the last key that got a first press through toggleKeyState, or -1; a matching second
     * press then returns 2.
     */
    private int pendingKeyCode;
    private WindowManager windowManager;

    /**
     * Field initializers declared further down, such as runningAnimations and mouseKeyHidden, run
     * before this body, so they are already set when initView uses them.
     */
    public VirtualKeyFloatView(Activity activity) {
        this.nextKeyId = 2000;
        this.menuExpanded = true;
        this.keysChanged = false;
        this.keys = new ArrayList();
        this.touchSlop = 2;
        this.pressedKeys = new HashSet();
        this.keyClickListener = new KeyClickListener();
        this.pendingKeyCode = -1;
        this.activity = activity;
        initView();
    }

    /**
     * Tests for the mouse source bit. A mouse also reports button state through generic motion,
     * which onGenericMotion relies on.
     */
    public boolean isMouseEvent(MotionEvent event) {
        return (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
    }

    /**
     * Builds the overlay window and wires every control; it ends with reloadKeys, so the key views
     * exist once the constructor returns.
     */
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if (layoutInflater == null) {
            return;
        }
        rootView = layoutInflater.inflate(R.layout.float_keyboard_vk_config, null);
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O on; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is absent, so the window can take focus and rootView can receive key
        // events through onKey.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Lets rootView keep focus while the user works by touch, which its key listener needs in
        // order to be called.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);
        rootView.setOnGenericMotionListener(this);

        // The real size includes system bars, matching the full-screen window, so drag limits and
        // the screen center cover the whole display.
        Point screenPoint = ScreenUtils.getRealScreenSize(activity);
        screenWidth = screenPoint.x;
        screenHeight = screenPoint.y;
        keyViewSize = ScreenUtils.dpToPx(activity, 42.0f);
        screenCenter = new Point(screenWidth / 2, screenHeight / 2);
        touchSlop = ScreenUtils.dpToPx(activity, 1.0f);
        directionSize_PX = ScreenUtils.dpToPx(activity, 130.0f);
        keysPanel = (LinearLayout) rootView.findViewById(R.id.ll_keys_main);
        // Must run after keysPanel is found, since it looks up each panel key inside it.
        setupKeyListeners();
        crossLine = (CrossLineView) rootView.findViewById(R.id.crossLine);
        configMenu = (LinearLayout) rootView.findViewById(R.id.ll_config_menu);
        menuSwitch = (TextView) rootView.findViewById(R.id.tv_btn_menu_switch);
        menuSwitch.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Collapsing hides both the menu and the key panel; expanding restores only the
                // menu, and the panel stays hidden until the keys toggle is tapped.
                if (menuExpanded) {
                    configMenu.setVisibility(View.GONE);
                    menuSwitch.setText("↓ 展开菜单");
                    menuExpanded = false;
                    keysPanel.setVisibility(View.GONE);
                    keysToggle.setText("+");
                    return;
                }
                configMenu.setVisibility(View.VISIBLE);
                menuSwitch.setText("↑ 收起菜单");
                menuExpanded = true;
            }
        });
        keysToggle = (TextView) rootView.findViewById(R.id.tv_btn_keys);
        keysToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // isShown is false when the panel or any ancestor is not visible, so in that case
                // the tap makes the panel visible.
                if (keysPanel.isShown()) {
                    keysPanel.setVisibility(View.GONE);
                    keysToggle.setText("+");
                    return;
                }
                keysPanel.setVisibility(View.VISIBLE);
                keysToggle.setText("-");
            }
        });
        keysPanel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            }
        });
        keyContainer = (FrameLayout) rootView.findViewById(R.id.fl_virtua_key);
        // A tap on empty space in the key area drops the current direction-arm selection.
        keyContainer.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
            }
        });
        deleteArea = (FrameLayout) rootView.findViewById(R.id.fl_del_area);
        rootView.findViewById(R.id.tv_btn_select).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                FloatWindowManager.showSelectConfigWindow(activity, VirtualKeyFloatView.this);
                clearSelection();
            }
        });
        rootView.findViewById(R.id.tv_btn_new).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // With unsaved edits the reset waits for the dialog; the confirmed path and the
                // direct path below do the same reset.
                if (keysChanged) {
                    ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            FloatWindowManager.hideConfirmDialog();
                        }

                        @Override
                        public void onConfirm() {
                            clearSelection();
                            // Keys with code 1020 survive the reset and everything else goes;
                            // rebuildKeyViews then adds back whichever of the direction pad, 1001
                            // key and type-16 key are missing.
                            List<VirtualKey> holdKeys = new ArrayList();
                            for (VirtualKey vk : keys) {
                                if (vk.getColumn() == 1020) {
                                    holdKeys.add(vk);
                                }
                            }
                            mouseKeyHidden = true;
                            keys.clear();
                            if (holdKeys.size() != 0) {
                                keys.addAll(holdKeys);
                            }
                            keysChanged = true;
                            rebuildKeyViews();
                        }
                    };
                    FloatWindowManager.showConfirmDialog(activity, "按键设置有改动，是否退出保存新建？", callback);
                    return;
                }
                clearSelection();
                // Same reset as the confirmed path, done at once when nothing is unsaved.
                List<VirtualKey> holdKeys = new ArrayList();
                for (VirtualKey vk : keys) {
                    if (vk.getColumn() == 1020) {
                        holdKeys.add(vk);
                    }
                }
                mouseKeyHidden = true;
                keys.clear();
                if (holdKeys.size() != 0) {
                    keys.addAll(holdKeys);
                }
                keysChanged = true;
                rebuildKeyViews();
            }
        });
        rootView.findViewById(R.id.tv_btn_save).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                FloatWindowManager.showSaveConfigWindow(activity, VirtualKeyFloatView.this);
            }
        });
        final View btnmouse = rootView.findViewById(R.id.tv_btn_mouse);
        // mouseKeyHidden starts as true, which matches mouseKeyView being created as GONE in
        // rebuildKeyViews.
        mouseKeyHidden = true;
        btnmouse.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mouseKeyHidden = !mouseKeyHidden;
                if (mouseKeyView != null) {
                    // mouseKeyView is null until rebuildKeyViews has created the 1001 key view.
                    mouseKeyView.setVisibility(mouseKeyHidden ? View.GONE : View.VISIBLE);
                }
            }
        });
        // The delete area doubles as the close control: a tap leaves the editor, while a key
        // dropped on it is removed by setupDragListener.
        rootView.findViewById(R.id.fl_del_area).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                // With pending edits the user chooses between saving through the save window and
                // leaving without saving.
                if (keysChanged) {
                    ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            closeConfigDialogs();
                        }

                        @Override
                        public void onConfirm() {
                            FloatWindowManager.showSaveConfigWindow(activity, VirtualKeyFloatView.this);
                        }
                    };
                    FloatWindowManager.showConfirmDialog(activity, "按键设置有改动，是否保存？", callback);
                    return;
                }
                // Without pending edits the editor closes at once.
                closeConfigDialogs();
            }
        });
        // Loads the stored layout last, after keyContainer and keysPanel are found, because it
        // builds views into them.
        reloadKeys();
    }

    /**
     * Dims every panel key whose code is already used by some key and restores the rest. Example:
     * with keys holding only codes 51 and 32, the tv_keys_w and tv_keys_d views are dimmed and all
     * others are normal.
     */
    private void syncKeyViewStates() {
        Set<Integer> usedKeyCodes = new HashSet();
        for (VirtualKey vk : keys) {
            usedKeyCodes.add(vk.getColumn());
        }
        for (Integer keyCode : viewIdToKeyCode.values()) {
            if (usedKeyCodes.contains(keyCode)) {
                setKeyViewEnabled(keyCode.intValue(), false);
            } else {
                setKeyViewEnabled(keyCode.intValue(), true);
            }
        }
    }

    /**
     * Codes without a panel view, such as 1000 and 1001, are skipped. A disabled key gets the
     * unable background at 0.6 alpha, an enabled one the normal background at full alpha.
     */
    private void setKeyViewEnabled(int keyCode, boolean enable) {
        Integer viewId = keyCodeToViewId.get(keyCode);
        if (viewId != null) {
            View keyView = keysPanel.findViewById(viewId);
            if (enable) {
                keyView.setBackgroundResource(R.drawable.bg_style_cycle_virtual_key);
                keyView.setAlpha(1.0f);
                return;
            }
            keyView.setBackgroundResource(R.drawable.bg_cycle_virtual_key_unable);
            keyView.setAlpha(0.6f);
        }
    }

    /**
     * Attaches the shared click listener to each panel key, then makes the panel itself draggable.
     */
    private void setupKeyListeners() {
        for (Integer id : keyCodeToViewId.values()) {
            keysPanel.findViewById(id).setOnClickListener(keyClickListener);
        }
        // Returning true consumes every touch on the panel background; taps on the key views are
        // handled by those children first, so their click listeners still fire.
        keysPanel.setOnTouchListener(new OnTouchListener() {
            private int lastX;
            private int lastY;
            int edgeOuter;
            int maxOffscreen;

            {
                // Drag limits: the panel's top-left corner may go at most 250dp past the left or
                // top edge and must stay at least 50dp inside the right and bottom edges.
                edgeOuter = ScreenUtils.dpToPx(activity, 50.0f);
                maxOffscreen = ScreenUtils.dpToPx(activity, 250.0f);
            }

            public boolean onTouch(View view, MotionEvent event) {
                int rawX;
                int rawY;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch on the panel breaks a two-press sequence, so the next key press
                        // counts as a first press again.
                        pendingKeyCode = -1;
                        view.bringToFront();
                        clearSelection();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rawX = (int) event.getRawX();
                        rawY = (int) event.getRawY();
                        int dx = rawX - lastX;
                        int dy = rawY - lastY;
                        // Moves by the raw-pointer delta since the last event, then clamps.
                        // Example: with screenWidth 1080 and edgeOuter 150 px, a left of 1000
                        // becomes 930.
                        int left = view.getLeft() + dx;
                        int top = view.getTop() + dy;
                        if (left < (-maxOffscreen)) {
                            left = -maxOffscreen;
                        }
                        if (top < (-maxOffscreen)) {
                            top = -maxOffscreen;
                        }
                        if (left >= screenWidth - edgeOuter) {
                            left = screenWidth - edgeOuter;
                        }
                        if (top >= screenHeight - edgeOuter) {
                            top = screenHeight - edgeOuter;
                        }
                        // Margins hold the position rather than a direct layout call, so it
                        // survives the container's next layout pass.
                        LayoutParams lp = (LayoutParams) view.getLayoutParams();
                        lp.leftMargin = left;
                        lp.topMargin = top;
                        view.setLayoutParams(lp);
                        lastX = rawX;
                        lastY = rawY;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Handles a second consecutive press of a code already in the layout: each matching key except
     * type 7 is moved to the screen center, or flashed if it is already there. Type 12 direction
     * keys have no view of their own in keyContainer, so they are flashed by code instead.
     */
    private void positionKeysForCode(int keyCode) {
        stopAnimations();
        for (VirtualKey vk : keys) {
            boolean needAdjust = vk.getColumn() == keyCode && vk.getType() != 7;
            if (needAdjust) {
                if (vk.getType() == 12) {
                    flashKeyCode(keyCode);
                } else {
                    int vkTag = vk.getRow();
                    View vkView = keyContainer.findViewWithTag("" + vkTag);
                    if (vkView != null) {
                        vkView.bringToFront();
                        // Compares the stored center with screenCenter; only an actual move sets
                        // keysChanged.
                        if (vk.getWidthPx() == screenCenter.x && vk.getHeightPx() == screenCenter.y) {
                            playFlashAnimation(vkView);
                        } else {
                            // styleKeyView recomputes the margins from the stored center, so both
                            // fields must be set before it runs.
                            vk.setWidthPx((float) screenCenter.x);
                            vk.setHeightPx((float) screenCenter.y);
                            styleKeyView(vkView, vk);
                            vkView.bringToFront();
                            keysChanged = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves the editor through FloatWindowManager: hideKeyboardWindow, then the virtual key and
     * sensibility windows are shown.
     */
    private void closeConfigDialogs() {
        FloatWindowManager.hideKeyboardWindow();
        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showSensibilityWindow(activity);
    }

    /**
     * Flash animations started by playFlashAnimation, kept so stopAnimations can end them before
     * the next flash.
     */
    List<AnimationDrawable> runningAnimations = new ArrayList();

    /**
     * The parent check makes a repeated call do nothing, since WindowManager throws when a view
     * that is already attached is added again.
     */
    public void show() {
        if (rootView.getParent() == null) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(rootView, layoutParams);
        }
    }

    /**
     * Removes the window only while it is attached, so a second call or a call before show does
     * nothing.
     */
    public void hide() {
        if (rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    /**
     * Stops each still-running flash and, through a reflective setFrame call, jumps it to its last
     * frame so the view shows that frame instead of the one current when it stopped; then forgets
     * all animations.
     */
    private void stopAnimations() {
        Iterator<AnimationDrawable> iter = runningAnimations.iterator();
        while (iter.hasNext()) {
            AnimationDrawable anim = iter.next();
            if (anim != null && anim.isRunning()) {
                anim.stop();
                Reflector.of(anim).call("setFrame", Integer.valueOf(anim.getNumberOfFrames() - 1), Boolean.valueOf(true), Boolean.valueOf(false));
            }
        }
        runningAnimations.clear();
    }

    /**
     * Consumes every key. A mouse BACK key, which Android sends for a secondary click, becomes
     * 194, the code onGenericMotion uses for the secondary button, while a keyboard BACK is
     * swallowed with no action. Only ACTION_UP is acted on, so a press with repeated downs counts
     * once.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean isMouse = (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
        if (isMouse && keyCode == KeyEvent.KEYCODE_BACK) {
            keyCode = 194;
        }
        if (!isMouse) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            }
        }
        if (KeyEvent.ACTION_UP == event.getAction()) {
            handleKeyRelease(keyCode);
        }
        return true;
    }

    /**
     * Central press handler for keyboard keys and panel taps; codes without a name from
     * KeyCodeNames are ignored. With nothing selected, toggleKeyState picks the action: 0 adds a
     * new key at the center, 1 flashes the existing ones, 2 moves them to the center. Example:
     * pressing a placed Q twice flashes it, then centers it.
     */
    private void handleKeyRelease(int keyCode) {
        if (selectedView == null) {
            String keyName = KeyCodeNames.getKeyboardKeyName(keyCode);
            if (keyName != null) {
                int state = toggleKeyState(keyCode);
                if (state == 0) {
                    addNewKey(keyCode, keyName);
                } else if (1 == state) {
                    flashKeyCode(keyCode);
                } else if (2 == state) {
                    positionKeysForCode(keyCode);
                }
            }
        } else {
            // With a direction arm selected, the press rebinds that arm instead.
            String keyName = KeyCodeNames.getKeyboardKeyName(keyCode);
            if (keyName != null) {
                String selectText = ((TextView) selectedView).getText().toString();
                // Same key as the arm's label, so there is nothing to rebind and the selection is
                // simply dropped.
                if (keyName.equals(selectText)) {
                    ((TextView) selectedView).setText(KeyCodeNames.getKeyboardKeyName(keyCode));
                    clearSelection();
                } else if (toggleKeyState(keyCode) == 0) {
                    VirtualKeyDirection targetVk = null;
                    Object vkTag = selectedView.getTag();
                    if (vkTag != null) {
                        int tagValue = Integer.parseInt(vkTag.toString());
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is not advanced after the list changes.
                        for (VirtualKey vk : keys) {
                            if (vk.getRow() == tagValue) {
                                targetVk = (VirtualKeyDirection) vk;
                                keys.remove(vk);
                                break;
                            }
                        }
                    }
                    if (targetVk != null) {
                        int directionIndex = targetVk.getDirectionIndex();
                        // A new object with a fresh row replaces the old one and keeps the arm's
                        // direction index; the arm's tag is updated so later lookups find the new
                        // row.
                        VirtualKeyDirection newVk = new VirtualKeyDirection();
                        newVk.setColumn(keyCode);
                        newVk.setDirectionIndex(directionIndex);
                        newVk.setRow(nextKeyId);
                        nextKeyId++;
                        keys.add(newVk);
                        keysChanged = true;
                        // Re-dims panel keys: the old code becomes free and the new one is marked
                        // as used.
                        syncKeyViewStates();
                        selectedView.setTag("" + newVk.getRow());
                        ((TextView) selectedView).setText(KeyCodeNames.getKeyboardKeyName(keyCode));
                        clearSelection();
                    }
                } else {
                    flashKeyCode(keyCode);
                }
            }
        }
    }

    /**
     * Restores the selected arm's normal background; does nothing when no arm is selected.
     */
    private void clearSelection() {
        if (selectedView != null) {
            selectedView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key));
            selectedView = null;
        }
    }

    /**
     * Recreates every view in keyContainer from keys. The first pass recomputes nextKeyId and
     * checks for a direction pad (type 11), a 1001 key and a type-16 key; missing ones are added
     * before any view is made, so their rows come after every loaded row.
     */
    private void rebuildKeyViews() {
        keyContainer.removeAllViews();
        nextKeyId = 2000;
        boolean hasDirectionPad = false;
        boolean hasMouseKey = false;
        boolean hasKey1000 = false;
        for (VirtualKey vk : keys) {
            // After the loop nextKeyId is one above the highest row. With rows 2000 to 2005 the
            // next id is 2006. If every row is below 2000, it stays at 2000.
            if (nextKeyId <= vk.getRow()) {
                nextKeyId = vk.getRow() + 1;
            }
            if (vk.getType() == 11) {
                hasDirectionPad = true;
            }
            if (vk.getColumn() == 1001) {
                hasMouseKey = true;
            }
            if (vk.getType() == 16) {
                hasKey1000 = true;
            }
        }
        // Defaults are added before syncKeyViewStates, so their codes are shown as used on the
        // panel.
        if (!hasDirectionPad) {
            addDirectionPad();
        }
        if (!hasMouseKey) {
            addMouseKey();
        }
        if (!hasKey1000) {
            addKey1000();
        }
        syncKeyViewStates();
        for (VirtualKey vk : keys) {
            int keyCode = vk.getColumn();
            View keyView = VirtualKeyViewFactory.createKeyboardKeyView(vk.getColumn());
            // The 1000 and 1001 keys get views created as hidden; key1000Id records the 1000 key's
            // row, and the mouse button later shows or hides the 1001 view.
            if (keyCode == 1000) {
                key1000Id = vk.getRow();
                keyView.setVisibility(View.GONE);
            }
            if (keyCode == 1001) {
                mouseKeyView = keyView;
                keyView.setVisibility(View.GONE);
            }
            // direction keys are shown inside the direction pad
            if (vk.getType() != 12) {
                styleKeyView(keyView, vk);
                setupDragListener(keyView, vk);
                keyContainer.addView(keyView);
            }
        }
    }

    /**
     * Adds the type-16 key with code 1000 at a position scaled from KeyConfigManager's window
     * size: x is 2527200 divided by windowHeight and y is 216000 divided by windowWidth. Example:
     * windowHeight 1080 and windowWidth 2400 give a center of (2340, 90).
     */
    private void addKey1000() {
        Point screenPoint = ScreenUtils.getRealScreenSize(activity);
        Math.max(screenPoint.x, screenPoint.y);
        Math.min(screenPoint.x, screenPoint.y);
        VirtualKey vk = new VirtualKey(16);
        vk.setRow(nextKeyId);
        vk.setColumn(1000);
        nextKeyId++;
        vk.setWidthPx((float) (2527200 / KeyConfigManager.windowHeight));
        vk.setHeightPx((float) (216000 / KeyConfigManager.windowWidth));
        keys.add(vk);
    }

    /**
     * Adds the type-15 key with code 1001 at the fixed pixel center (1741, 558), whatever the
     * screen size.
     */
    private void addMouseKey() {
        VirtualKey vk = new VirtualKey(15);
        vk.setRow(nextKeyId);
        vk.setColumn(1001);
        nextKeyId++;
        vk.setWidthPx(1741.0f);
        vk.setHeightPx(558.0f);
        keys.add(vk);
    }

    /**
     * Linear scan; true when any key, of any type, uses the code.
     */
    private boolean containsKeyCode(int keyCode) {
        for (VirtualKey vk : keys) {
            if (vk.getColumn() == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the type-11 pad with code 1003, centered half a pad plus 30dp in from the left and
     * bottom edges, then one type-12 key per arm whose default code is still unused. Example: with
     * a 390 px pad and 90 px padding, the center is (285, screenHeight - 285).
     */
    private void addDirectionPad() {
        VirtualKey padVk = new VirtualKey(11);
        padVk.setRow(nextKeyId);
        nextKeyId++;
        int padding = ScreenUtils.dpToPx(activity, 30.0f);
        padVk.setColumn(1003);
        padVk.setWidthPx((float) (directionSize_PX / 2 + padding));
        padVk.setHeightPx((float) (screenHeight - directionSize_PX / 2 - padding));
        keys.add(padVk);
        // default direction keys: A (left), W (up), D (right), S (down)
        if (!containsKeyCode(29)) {
            VirtualKeyDirection directionVk = new VirtualKeyDirection();
            directionVk.setRow(nextKeyId);
            nextKeyId++;
            directionVk.setColumn(29);
            // Indices 0 to 3 stand for left, up, right and down, the order styleKeyView uses to
            // label the arms.
            directionVk.setDirectionIndex(0);
            keys.add(directionVk);
        }
        if (!containsKeyCode(51)) {
            VirtualKeyDirection directionVk = new VirtualKeyDirection();
            directionVk.setRow(nextKeyId);
            nextKeyId++;
            directionVk.setColumn(51);
            directionVk.setDirectionIndex(1);
            keys.add(directionVk);
        }
        if (!containsKeyCode(32)) {
            VirtualKeyDirection directionVk = new VirtualKeyDirection();
            directionVk.setRow(nextKeyId);
            nextKeyId++;
            directionVk.setColumn(32);
            directionVk.setDirectionIndex(2);
            keys.add(directionVk);
        }
        if (!containsKeyCode(47)) {
            VirtualKeyDirection directionVk = new VirtualKeyDirection();
            directionVk.setRow(nextKeyId);
            nextKeyId++;
            directionVk.setColumn(47);
            directionVk.setDirectionIndex(3);
            keys.add(directionVk);
        }
    }

    /**
     * Sizes and places a view from its key, tags it with the row and shows the badge for the key
     * type. widthPx and heightPx hold the center, so the margins are center minus half the size.
     * Example: keyViewSize 126 at center (540, 960) gives margins 477 and 897.
     */
    private void styleKeyView(View keyView, VirtualKey vk) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int size = keyViewSize;
        if (vk.getType() == 11) {
            size = this.directionSize_PX;
        }
        lp.width = size;
        lp.height = size;
        // size / 2 is integer division done before widening, so an odd size of 127 gives 63.
        float half = size / 2;
        lp.leftMargin = (int) (vk.getWidthPx() - half);
        lp.topMargin = (int) (vk.getHeightPx() - half);
        keyView.setLayoutParams(lp);
        keyView.setTag("" + vk.getRow());
        // Each of the pad's four arms can be selected for rebinding; selecting one first deselects
        // any other.
        if (vk.getType() == 11) {
            final TextView leftView = (TextView) keyView.findViewById(R.id.tv_left);
            leftView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (leftView != selectedView) {
                        clearSelection();
                        leftView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = leftView;
                    }
                }
            });
            final TextView upView = (TextView) keyView.findViewById(R.id.tv_up);
            upView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (upView != selectedView) {
                        clearSelection();
                        upView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = upView;
                    }
                }
            });
            final TextView rightView = (TextView) keyView.findViewById(R.id.tv_right);
            rightView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (rightView != selectedView) {
                        clearSelection();
                        rightView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = rightView;
                    }
                }
            });
            final TextView downView = (TextView) keyView.findViewById(R.id.tv_down);
            downView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (downView != selectedView) {
                        clearSelection();
                        downView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = downView;
                    }
                }
            });
            // Labels and tags each arm from the type-12 key with its index; when several keys
            // share an index, the last one in the list wins.
            for (VirtualKey other : keys) {
                if (other.getType() == 12) {
                    try {
                        VirtualKeyDirection direction = (VirtualKeyDirection) other;
                        int directionIndex = direction.getDirectionIndex();
                        if (directionIndex == 0) {
                            leftView.setText(KeyCodeNames.getKeyboardKeyName(other.getColumn()));
                            leftView.setTag("" + direction.getRow());
                            continue;
                        }
                        if (directionIndex == 1) {
                            upView.setText(KeyCodeNames.getKeyboardKeyName(other.getColumn()));
                            upView.setTag("" + direction.getRow());
                            continue;
                        }
                        if (directionIndex == 2) {
                            rightView.setText(KeyCodeNames.getKeyboardKeyName(other.getColumn()));
                            rightView.setTag("" + direction.getRow());
                            continue;
                        }
                        if (directionIndex == 3) {
                            downView.setText(KeyCodeNames.getKeyboardKeyName(other.getColumn()));
                            downView.setTag("" + direction.getRow());
                        }
                    } catch (Exception ignored) {
                        // not a direction key object, skip it
                    }
                }
            }
        } else if (vk.getType() == 1) {
            // Type 1 shows the continue badge.
            keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
        } else if (vk.getType() != 3 && vk.getType() != 14) {
            // Types 9, 10, 13, 6 and 5 each show their own indicator; any other type besides 3 and
            // 14 gets none.
            if (vk.getType() == 9) {
                keyView.findViewById(R.id.iv_bind_mouse).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 10) {
                TextView numView = (TextView) keyView.findViewById(R.id.tv_three_num);
                numView.setVisibility(View.VISIBLE);
                VirtualKeyUseThree threeVk = (VirtualKeyUseThree) vk;
                keyView.setTag("" + vk.getRow());
                // Use index 1 is labelled 2 and use index 2 is labelled 3; index 0, the main key,
                // keeps the layout's default text.
                if (threeVk.getUseIndex() == 1) {
                    numView.setText("2");
                } else if (threeVk.getUseIndex() == 2) {
                    numView.setText("3");
                }
            } else if (vk.getType() == 13) {
                keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 6) {
                keyView.findViewById(R.id.tv_scroll).setVisibility(View.VISIBLE);
            } else if (vk.getType() == 5) {
                keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
            }
        } else {
            // Types 3 and 14 form a two-key pair: both show the number badge, and the second one,
            // with use index 1, reads 2.
            TextView numView = (TextView) keyView.findViewById(R.id.tv_num);
            numView.setVisibility(View.VISIBLE);
            if (((VirtualKeyUseTwo) vk).getUseIndex() == 1) {
                keyView.setTag("" + vk.getRow());
                numView.setText("2");
            }
        }
    }

    /**
     * Handles a tap on a placed key. Codes 1001 and 1000 open the sensibility window and the pad's
     * 1003 opens showBfjWindow, while 193 does nothing. Other keys open the bind window with the
     * stored object found by row, except type-7 keys or keys not in the list, which flash together
     * with the first type-4 key.
     */
    private void onKeyViewClicked(VirtualKey vk) {
        VirtualKey storedVk = null;
        for (VirtualKey t : keys) {
            if (t.getRow() == vk.getRow()) {
                storedVk = t;
                break;
            }
        }
        if (vk.getColumn() == 1001) {
            FloatWindowManager.showSensibilityWindowForOwner(activity, this);
            return;
        }
        if (vk.getColumn() == 1003) {
            FloatWindowManager.showBfjWindow(activity, this);
            return;
        }
        if (vk.getColumn() == 193) {
            return;
        }
        if (vk.getColumn() == 1000) {
            FloatWindowManager.showSensibilityWindowForOwner(activity, this);
            return;
        }
        if (storedVk == null || storedVk.getType() == 7) {
            stopAnimations();
            playFlashAnimation(keyContainer.findViewWithTag("" + vk.getRow()));
            for (VirtualKey other : keys) {
                if (other.getType() == 4) {
                    playFlashAnimation(keyContainer.findViewWithTag("" + other.getRow()));
                    return;
                }
            }
            return;
        }
        FloatWindowManager.showKeyBindWindow(activity, this, storedVk);
    }

    /**
     * Flashes every placed view with this code except type-7 keys; keys without a view, such as
     * direction arms, are passed over by playFlashAnimation's null check.
     */
    private void flashKeyCode(int keyCode) {
        Logger.log("悬浮窗", "tipVirtualKeyRepeat run ");
        stopAnimations();
        for (VirtualKey vk : keys) {
            boolean needFlash = vk.getColumn() == keyCode && vk.getType() != 7;
            if (needFlash) {
                int vkTag = vk.getRow();
                View vkView = keyContainer.findViewWithTag("" + vkTag);
                playFlashAnimation(vkView);
            }
        }
    }

    /**
     * Row of the code-1000 key, set by rebuildKeyViews; -1 until then.
     */
    private int key1000Id = -1;
    /**
     * Whether the 1001 key view should be hidden, flipped by the mouse button.
     */
    private boolean mouseKeyHidden = true;

    /**
     * Applies an edited key; the code and center always come from the old key. A changed type goes
     * through switchKeyType, which rebuilds the views and any partner keys under new rows. The
     * same type keeps the row and swaps the object in place, and keysChanged is then set only for
     * a type-1 key whose continue count changed.
     */
    public void updateKey(VirtualKey oldVk, VirtualKey newVk) {
        newVk.setColumn(oldVk.getColumn());
        newVk.setWidthPx(oldVk.getWidthPx());
        newVk.setHeightPx(oldVk.getHeightPx());
        if (oldVk.getType() != newVk.getType()) {
            switchKeyType(oldVk, newVk);
            keysChanged = true;
        } else {
            newVk.setRow(oldVk.getRow());
            // The casts rely on type-1 keys being VirtualKeyContinue objects on both sides.
            if (newVk.getType() == 1 && ((VirtualKeyContinue) newVk).getContinueCount() != ((VirtualKeyContinue) oldVk).getContinueCount()) {
                keysChanged = true;
            }
            replaceKey(newVk);
        }
    }

    /**
     * A null view is ignored. The background is swapped for the flash drawable, cast to
     * AnimationDrawable, and the animation is recorded for stopAnimations.
     */
    private void playFlashAnimation(final View vkView) {
        if (vkView == null) {
            return;
        }
        vkView.bringToFront();
        vkView.setBackground(activity.getResources().getDrawable(R.drawable.keyview_flash));
        AnimationDrawable imgRecycleAnimation = (AnimationDrawable) vkView.getBackground();
        runningAnimations.add(imgRecycleAnimation);
        imgRecycleAnimation.start();
        Logger.log("悬浮窗", "imgRecycleAnimation.start()");
    }

    /**
     * Returns 0 when no key uses the code, 1 on a first press of a used code and 2 when that same
     * used code is pressed again right after. Example with Q placed: Q gives 1, Q again 2, a third
     * Q 1. Pressing another code, touching a key or touching the panel resets the pending code.
     */
    private int toggleKeyState(int keyCode) {
        for (VirtualKey vk : keys) {
            if (vk.getColumn() == keyCode) {
                if (pendingKeyCode == keyCode) {
                    pendingKeyCode = -1;
                    return 2;
                }
                pendingKeyCode = keyCode;
                return 1;
            }
        }
        pendingKeyCode = -1;
        return 0;
    }

    /**
     * Makes a key view draggable, tappable and deletable; the key object is captured, so removal
     * and clicks act on that entry.
     */
    private void setupDragListener(final View keyView, final VirtualKey vk) {
        keyView.setOnTouchListener(new OnTouchListener() {
            private float startX;
            private float startY;
            private int lastX;
            private int lastY;

            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pendingKeyCode = -1;
                        view.bringToFront();
                        clearSelection();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        startX = (float) lastX;
                        startY = (float) lastY;
                        break;
                    // On release, a view overlapping the delete area is removed, a touch that
                    // moved less than touchSlop on both axes counts as a click, and any other
                    // release stores the new center.
                    case MotionEvent.ACTION_UP:
                        crossLine.setVisibility(View.GONE);
                        int[] areaLocation = new int[2];
                        deleteArea.getLocationOnScreen(areaLocation);
                        if (new Rect(areaLocation[0], areaLocation[1], areaLocation[0] + deleteArea.getWidth(), areaLocation[1] + deleteArea.getHeight()).intersect(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()))) {
                            keysChanged = true;
                            removeKey(vk);
                            deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        } else if (Math.abs(startX - event.getRawX()) < touchSlop && Math.abs(startY - event.getRawY()) < touchSlop) {
                            onKeyViewClicked(vk);
                        } else {
                            // Center from the view's current edges. Example: left 400 and right
                            // 526 give centerX 463.
                            int lv = view.getLeft();
                            int tv = view.getTop();
                            int centerX = lv + ((view.getRight() - lv) / 2);
                            int centerY = tv + ((view.getBottom() - tv) / 2);
                            updateKeyPosition(vk.getRow(), centerX, centerY);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();
                        int dx = rawX - lastX;
                        int dy = rawY - lastY;
                        // Moves by the delta since the last event and clamps into the screen while
                        // keeping the size. Example with screenWidth 1080: left 974 and right 1100
                        // become 954 and 1080.
                        int left = view.getLeft() + dx;
                        int top = view.getTop() + dy;
                        int right = view.getRight() + dx;
                        int bottom = view.getBottom() + dy;
                        if (left <= 0) {
                            int w = right - left;
                            left = 0;
                            right = 0 + w;
                        }
                        if (top <= 0) {
                            int h = bottom - top;
                            top = 0;
                            bottom = 0 + h;
                        }
                        if (right >= screenWidth) {
                            left += screenWidth - right;
                            right = screenWidth;
                        }
                        if (bottom >= screenHeight) {
                            top += screenHeight - bottom;
                            bottom = screenHeight;
                        }
                        view.layout(left, top, right, bottom);
                        // The cross line appears only once the pointer differs from the start
                        // point on both axes, and it follows the view's center.
                        if (startX != ((float) rawX) && startY != ((float) rawY)) {
                            crossLine.setVisibility(View.VISIBLE);
                            int vkCenterX = ((right - left) / 2) + left;
                            int vkCenterY = ((bottom - top) / 2) + top;
                            crossLine.setPosition(vkCenterX, vkCenterY);
                        }
                        // Margins mirror the layout call so the next layout pass keeps the dragged
                        // position.
                        LayoutParams lp = (LayoutParams) view.getLayoutParams();
                        lp.leftMargin = left;
                        lp.topMargin = top;
                        view.setLayoutParams(lp);
                        lastX = rawX;
                        lastY = rawY;
                        int[] area = new int[2];
                        deleteArea.getLocationOnScreen(area);
                        // Highlights the delete area while the view overlaps it and clears the
                        // highlight otherwise.
                        if (new Rect(area[0], area[1], area[0] + deleteArea.getWidth(), area[1] + deleteArea.getHeight()).intersect(new Rect(left, top, right, bottom))) {
                            deleteArea.setBackground(activity.getResources().getDrawable(R.drawable.bg_round_right_delete));
                            break;
                        }
                        deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Adds a type-0 key at the screen center. The view is centered by margins and the stored
     * center is screenCenter, so both agree; with screenWidth 1080 and keyViewSize 126 the left
     * margin is 477. The view tag and the row both use nextKeyId before it is incremented, and the
     * panel key is dimmed.
     */
    private void addNewKey(int keyCode, String keyText) {
        setKeyViewEnabled(keyCode, false);
        View keyView = VirtualKeyViewFactory.createKeyboardKeyView(keyCode);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.width = keyViewSize;
        lp.height = keyViewSize;
        lp.leftMargin = (screenWidth - lp.width) / 2;
        lp.topMargin = (screenHeight - lp.height) / 2;
        keyView.setLayoutParams(lp);
        keyView.setTag("" + nextKeyId);
        Logger.log("悬浮窗", "添加新按键 " + keyCode + "," + keyText + "," + nextKeyId + "," + lp.leftMargin + "," + lp.topMargin);
        VirtualKey vk = new VirtualKey();
        vk.setColumn(keyCode);
        vk.setRow(nextKeyId);
        vk.setWidthPx((float) screenCenter.x);
        vk.setHeightPx((float) screenCenter.y);
        vk.setType(0);
        nextKeyId++;
        keys.add(vk);
        setupDragListener(keyView, vk);
        keyContainer.addView(keyView);
        keysChanged = true;
    }

    /**
     * Stores a dragged key's new center; a row not in keys is ignored.
     */
    private void updateKeyPosition(int vkId, int centerX, int centerY) {
        for (VirtualKey vk : keys) {
            if (vk.getRow() == vkId) {
                vk.setWidthPx((float) centerX);
                vk.setHeightPx((float) centerY);
                Logger.log("悬浮窗", "更新 位置信息 " + vkId + "->" + centerX + "," + centerY);
                keysChanged = true;
                return;
            }
        }
    }

    /**
     * Replaces by index so the key keeps its place in the list; no matching row leaves keys
     * unchanged.
     */
    private void replaceKey(VirtualKey vk) {
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            if (keys.get(i).getRow() == vk.getRow()) {
                keys.set(i, vk);
                return;
            }
        }
    }

    /**
     * Removes a key and its view by row, re-enables its panel key, then removes linked keys: the
     * other half of a type 3 or 14 pair, every type-10 key with the same code, every type-12
     * direction key for a pad, or every type-7 key for a type-4 key.
     */
    private void removeKey(VirtualKey vk) {
        int vkId = vk.getRow();

        VirtualKey targetVk = null;
        for (VirtualKey t : keys) {
            if (t.getRow() == vkId) {
                targetVk = t;
                break;
            }
        }
        // The entry is found by row match, so the passed object may be a different instance with
        // the same row.
        keys.remove(targetVk);
        setKeyViewEnabled(vk.getColumn(), true);
        String vkTag = "" + vkId;
        View vkView = keyContainer.findViewWithTag(vkTag);
        Logger.log("悬浮窗", "删除 keyview " + vkTag + "," + vkTag);
        if (vkView != null) {
            keyContainer.removeView(vkView);
        }
        // The partner is the first remaining key with the same code and type 3 or 14; when there
        // is none the method ends here.
        if (vk.getType() == 3 || vk.getType() == 14) {
            int keyCode = vk.getColumn();
            VirtualKey subVk = null;
            for (VirtualKey vk1 : keys) {
                if (keyCode == vk1.getColumn() && (vk1.getType() == 3 || vk1.getType() == 14)) {
                    subVk = vk1;
                    break;
                }
            }
            if (subVk == null) {
                return;
            }
            keys.remove(subVk);
            String subVkTag = "" + subVk.getRow();
            View subVkview = keyContainer.findViewWithTag(subVkTag);
            Logger.log("悬浮窗", "删除 subVkTag " + subVkTag + "," + subVkview);
            if (subVkview != null) {
                keyContainer.removeView(subVkview);
            }
        } else if (vk.getType() == 10 && (vk instanceof VirtualKeyUseThree)) {
            int keyCode = vk.getColumn();
            // Entries are collected first and removed afterwards, since removing inside the
            // for-each would break the iteration.
            List<VirtualKey> threeEntrys = new ArrayList();
            for (VirtualKey e : keys) {
                if (keyCode == e.getColumn() && e.getType() == 10) {
                    threeEntrys.add(e);
                }
            }
            if (threeEntrys != null) {
                for (VirtualKey e : threeEntrys) {
                    keys.remove(e);
                    View threeView = keyContainer.findViewWithTag("" + e.getRow());
                    Logger.log("悬浮窗", "删除 一键三用 " + e.getRow() + "," + e.getColumn() + "," + threeView);
                    if (threeView != null) {
                        keyContainer.removeView(threeView);
                    }
                }
            }
        } else if (vk.getType() == 11) {
            List<VirtualKey> directionKeys = new ArrayList();
            for (VirtualKey e : keys) {
                if (e.getType() == 12) {
                    directionKeys.add(e);
                }
            }
            if (directionKeys != null) {
                for (VirtualKey e : directionKeys) {
                    keys.remove(e);
                    View directionView = keyContainer.findViewWithTag("" + e.getRow());
                    Logger.log("悬浮窗", "删除 方向按键 " + e.getRow() + "," + e.getColumn() + "," + directionView);
                    if (directionView != null) {
                        keyContainer.removeView(directionView);
                    }
                }
            }
        } else if (vk.getType() == 4) {
            // Views are removed during the scan, but list entries only afterwards, for the same
            // iteration reason.
            List<VirtualKey> needRemoveList = new ArrayList();
            for (VirtualKey e : keys) {
                if (e.getType() == 7) {
                    View subView = keyContainer.findViewWithTag("" + e.getRow());
                    if (subView != null) {
                        keyContainer.removeView(subView);
                    }
                    needRemoveList.add(e);
                    Logger.log("悬浮窗", "删除 子组合键 " + e.getRow());
                }
            }
            for (VirtualKey e : needRemoveList) {
                keys.remove(e);
            }
        }
    }

    /**
     * Replaces the working list with SerializeUtils.deepCopy of the stored keys, then rebuilds the
     * views. If the copy throws, keys remains the just-cleared list and rebuildKeyViews only adds
     * the default keys.
     */
    private void reloadKeys() {
        keys.clear();
        keyContainer.removeAllViews();
        List<VirtualKey> configKeys = KeyConfigManager.getInstance().getKeys();
        try {
            keys = SerializeUtils.deepCopy(configKeys);
        } catch (Exception e) {
            e.printStackTrace();
        }
        rebuildKeyViews();
    }

    /**
     * Changes a key's type by deleting it with any linked keys and adding newVk under a fresh row
     * at the old center. Types 3 and 14 also get a second key labelled 2, and type 10 gets two
     * more labelled 3 and 2, each with its own row and drag listener.
     */
    private void switchKeyType(VirtualKey oldVk, VirtualKey newVk) {
        removeKey(oldVk);
        int keyCode = oldVk.getColumn();
        String keyName = KeyCodeNames.getKeyboardKeyName(keyCode);
        View keyView = VirtualKeyViewFactory.createKeyboardKeyView(oldVk.getColumn());
        Logger.log("悬浮窗", "切换按键,添加新按键 " + keyCode + "," + keyName + "," + nextKeyId + "," + oldVk.getWidthPx() + "," + oldVk.getHeightPx());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.width = keyViewSize;
        lp.height = keyViewSize;
        lp.leftMargin = (int) (oldVk.getWidthPx() - keyViewSize / 2);
        lp.topMargin = (int) (oldVk.getHeightPx() - keyViewSize / 2);
        keyView.setLayoutParams(lp);
        keyView.setTag("" + nextKeyId);
        int vType = newVk.getType();
        newVk.setColumn(keyCode);
        newVk.setRow(nextKeyId);
        newVk.setWidthPx(oldVk.getWidthPx());
        newVk.setHeightPx(oldVk.getHeightPx());
        newVk.setType(vType);
        nextKeyId++;
        Logger.logDebug("-AddKey--", keyName + "--999--");
        keys.add(newVk);
        setupDragListener(keyView, newVk);
        keyContainer.addView(keyView);
        // Runs after removeKey, which had re-enabled the panel key for this code.
        setKeyViewEnabled(oldVk.getColumn(), false);
        if (newVk.getType() == 1) {
            keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 3 || newVk.getType() == 14) {
            keyView.findViewById(R.id.tv_num).setVisibility(View.VISIBLE);
            View keyView2 = VirtualKeyViewFactory.createKeyboardKeyView(oldVk.getColumn());
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.width = keyViewSize;
            lp2.height = keyViewSize;
            // The second key sits one key width plus 15dp to the right, or as far to the left when
            // it would pass the screen edge. Example with keyViewSize 126, 45 px for 15dp,
            // screenWidth 1080 and center x 1000: the main left is 937, 1108 overflows, so the
            // margin becomes 766 and the stored center 829.
            int margin = ((int) (oldVk.getWidthPx() - keyViewSize / 2)) + keyViewSize + ScreenUtils.dpToPx(activity, 15.0f);
            if (keyViewSize + margin > screenWidth) {
                margin = ((int) (oldVk.getWidthPx() - keyViewSize / 2)) - keyViewSize - ScreenUtils.dpToPx(activity, 15.0f);
            }
            lp2.leftMargin = margin;
            lp2.topMargin = (int) (oldVk.getHeightPx() - keyViewSize / 2);
            keyView2.setLayoutParams(lp2);
            int kId = nextKeyId;
            nextKeyId++;
            String subTag = "" + kId;
            Logger.log("悬浮窗", "额外添加第二按键 " + keyCode + "," + keyName + "," + kId + "," + subTag);
            keyView2.setTag(subTag);
            keyView2.findViewById(R.id.tv_num).setVisibility(View.VISIBLE);
            ((TextView) keyView2.findViewById(R.id.tv_num)).setText("2");
            VirtualKeyUseTwo newVk2 = new VirtualKeyUseTwo(newVk.getType());
            newVk2.setColumn(keyCode);
            newVk2.setRow(kId);
            // The stored center is the margin plus half the size, matching how styleKeyView turns
            // centers back into margins.
            newVk2.setWidthPx((float) (margin + (keyViewSize / 2)));
            newVk2.setHeightPx(oldVk.getHeightPx());
            newVk2.setType(vType);
            newVk2.setUseIndex(1);
            Logger.logDebug("-AddKey--", keyName + "--AAA--");
            keys.add(newVk2);
            setupDragListener(keyView2, newVk2);
            keyContainer.addView(keyView2);
        } else if (newVk.getType() == 9) {
            keyView.findViewById(R.id.iv_bind_mouse).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 10) {
            keyView.findViewById(R.id.tv_three_num).setVisibility(View.VISIBLE);
            View keyView2 = VirtualKeyViewFactory.createKeyboardKeyView(oldVk.getColumn());
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.width = keyViewSize;
            lp2.height = keyViewSize;
            // The 3 key goes two widths plus 30dp away, on the right unless that passes the edge,
            // and the 2 key fills the gap 15dp from the 3 key toward the main one. Example with
            // keyViewSize 126, 90 px for 30dp and a main left of 100: the 3 key's left is 442 and
            // the 2 key's is 271, leaving 45 px between each pair.
            int margin = ((int) (oldVk.getWidthPx() - keyViewSize / 2)) + keyViewSize * 2 + ScreenUtils.dpToPx(activity, 30.0f);
            boolean rightMode = true;
            if (keyViewSize + margin > screenWidth) {
                margin = ((int) (oldVk.getWidthPx() - keyViewSize / 2)) - keyViewSize * 2 - ScreenUtils.dpToPx(activity, 30.0f);
                rightMode = false;
            }
            lp2.leftMargin = margin;
            lp2.topMargin = (int) (oldVk.getHeightPx() - keyViewSize / 2);
            keyView2.setLayoutParams(lp2);
            int kId = nextKeyId;
            nextKeyId++;
            String subTag2 = "" + kId;
            Logger.log("悬浮窗", "额外添加第二按键 " + keyCode + "," + keyName + "," + kId + "," + subTag2);
            keyView2.setTag(subTag2);
            keyView2.findViewById(R.id.tv_three_num).setVisibility(View.VISIBLE);
            ((TextView) keyView2.findViewById(R.id.tv_three_num)).setText("3");
            VirtualKeyUseThree newVk3 = new VirtualKeyUseThree();
            newVk3.setColumn(keyCode);
            newVk3.setRow(kId);
            newVk3.setWidthPx((float) (margin + (keyViewSize / 2)));
            newVk3.setHeightPx(oldVk.getHeightPx());
            newVk3.setType(vType);
            newVk3.setUseIndex(2);
            keys.add(newVk3);
            setupDragListener(keyView2, newVk3);
            keyContainer.addView(keyView2);
            View keyView3 = VirtualKeyViewFactory.createKeyboardKeyView(oldVk.getColumn());
            LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.width = keyViewSize;
            lp3.height = keyViewSize;
            lp3.topMargin = (int) (oldVk.getHeightPx() - keyViewSize / 2);
            if (rightMode) {
                lp3.leftMargin = lp2.leftMargin - keyViewSize - ScreenUtils.dpToPx(activity, 15.0f);
            } else {
                lp3.leftMargin = lp2.leftMargin + keyViewSize + ScreenUtils.dpToPx(activity, 15.0f);
            }
            keyView3.setLayoutParams(lp3);
            kId = nextKeyId;
            nextKeyId++;
            subTag2 = "" + kId;
            Logger.log("悬浮窗", "额外添加第三按键 " + keyCode + "," + keyName + "," + kId + "," + subTag2);
            keyView3.setTag(subTag2);
            keyView3.findViewById(R.id.tv_three_num).setVisibility(View.VISIBLE);
            ((TextView) keyView3.findViewById(R.id.tv_three_num)).setText("2");
            VirtualKeyUseThree newVk4 = new VirtualKeyUseThree();
            newVk4.setColumn(keyCode);
            newVk4.setRow(kId);
            newVk4.setWidthPx((float) (lp3.leftMargin + (keyViewSize / 2)));
            newVk4.setHeightPx(oldVk.getHeightPx());
            newVk4.setType(vType);
            newVk4.setUseIndex(1);
            Logger.logDebug("-AddKey--", keyName + "--BBB--");
            keys.add(newVk4);
            setupDragListener(keyView3, newVk4);
            keyContainer.addView(keyView3);
        } else if (newVk.getType() == 13) {
            keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 6) {
            keyView.findViewById(R.id.tv_scroll).setVisibility(View.VISIBLE);
        } else if (newVk.getType() == 5) {
            keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands keys and the change flag to KeyConfigManager under the given name, saves that
     * configuration, then leaves the editor.
     */
    public void saveConfig(String configName) {
        KeyConfigManager.getInstance().applyKeysAndSave(configName, keys, keysChanged);
        KeyConfigManager.getInstance().saveConfig(configName);
        closeConfigDialogs();
        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showSensibilityWindow(activity);
    }

    /**
     * Consumes all generic motion. For a mouse, a button state of exactly the primary or exactly
     * the secondary button is treated as code 193 or 194 and goes through the same three-way
     * toggleKeyState handling as keys; any other button state does nothing.
     */
    @Override
    public boolean onGenericMotion(View v, MotionEvent e) {
        boolean isMouseMotionEvent = isMouseEvent(e);
        Logger.log("悬浮窗", "onGenericMotionEvent -> " + e.getButtonState() + "," + e);
        int keyCode;
        if (isMouseMotionEvent) {
            if (e.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                keyCode = 193;
                int handleType = toggleKeyState(keyCode);
                if (handleType == 0) {
                    addNewKey(keyCode, "");
                } else if (1 == handleType) {
                    flashKeyCode(keyCode);
                } else if (2 == handleType) {
                    positionKeysForCode(keyCode);
                }
            } else if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                keyCode = 194;
                int handleType = toggleKeyState(keyCode);
                if (handleType == 0) {
                    addNewKey(keyCode, "");
                } else if (1 == handleType) {
                    flashKeyCode(keyCode);
                } else if (2 == handleType) {
                    positionKeysForCode(keyCode);
                }
            }
        } else if (0.0f != e.getAxisValue(MotionEvent.AXIS_GENERIC_11)) {
            float x = e.getAxisValue(MotionEvent.AXIS_GENERIC_12);
            Set<Integer> pressSet = new HashSet();
            if (x == 0.03137255f) {
                pressSet.add(Integer.valueOf(193));
            } else if (x == 0.1254902f) {
                pressSet.add(Integer.valueOf(196));
            } else if (x == 0.0627451f) {
                pressSet.add(Integer.valueOf(194));
            } else if (x == 0.15686275f) {
                pressSet.add(Integer.valueOf(193));
                pressSet.add(Integer.valueOf(196));
            } else if (x == 0.09411766f) {
                pressSet.add(Integer.valueOf(193));
                pressSet.add(Integer.valueOf(194));
            } else if (x == 0.21960786f) {
                pressSet.add(Integer.valueOf(193));
                pressSet.add(Integer.valueOf(196));
                pressSet.add(Integer.valueOf(194));
            } else if (x == 0.18823531f) {
                pressSet.add(Integer.valueOf(196));
                pressSet.add(Integer.valueOf(194));
            }
            // New presses are the held codes not yet in pressedKeys, releases are the pressedKeys
            // no longer held, and pressedKeys then becomes the held set. Example: held {193}
            // followed by {193, 194} gives press {194} and no release.
            Set<Integer> pressKeys = new HashSet();
            pressKeys.addAll(pressSet);
            pressKeys.removeAll(pressedKeys);
            for (Integer keyCodex : pressKeys) {
                Logger.log("悬浮窗", "UD 模拟真实键盘事件 ACTION_DOWN" + keyCodex + "," + KeyCodeNames.getKeyboardKeyName(keyCodex.intValue()));
                new Thread(new Runnable() {
                    public void run() {
                    }
                }).start();
            }
            Set<Integer> releaseKeys = new HashSet();
            releaseKeys.addAll(pressedKeys);
            releaseKeys.removeAll(pressSet);
            pressedKeys.clear();
            pressedKeys.addAll(pressSet);
        }
        return true;
    }
}
