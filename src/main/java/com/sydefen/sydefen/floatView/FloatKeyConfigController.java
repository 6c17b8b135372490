/*
 * Runs a full-screen overlay editor for one game's key layout, loading the record's serialized
 * layout into `keys` and drawing one view per key on `keyLayer`. Each key's view carries its row
 * number as a string tag, and `findViewWithTag` uses that tag to link a view back to its
 * VirtualKey. Hardware key presses reach `onKey`, which adds a key, flashes keys with that key
 * code, recenters a key, or rebinds a selected direction slot. Dragging moves or deletes a key,
 * and a tap opens the binding window. Every change sets `dirty`, which the Use button checks
 * before it leaves, and edits persist only through `saveNamedConfig`.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyDirection;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.upointble.UpointUtils;
import com.sydefen.sydefen.util.Reflector;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.SerializeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives hardware key events through `rootView`'s key listener. All edits act on the `keys` list
 * and the views in `keyLayer`, and the two are kept in step through the row tag.
 */
public class FloatKeyConfigController implements View.OnKeyListener {
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View rootView;
    private Activity activity;

    int screenHeight, screenWidth;
    /**
     * Overwritten in the constructor with 1 dp in pixels. A touch whose up position differs from
     * its down position by less than this on both axes counts as a tap.
     */
    int touchSlop = 2;
    FrameLayout deleteArea, keyLayer;
    LinearLayout configMenu;

    /**
     * Key codes whose ACTION_DOWN reached `onKey`. An ACTION_UP is acted on only if its code is in
     * this set, so an up without a matching down is ignored.
     */
    Set<Integer> pressedKeys = new HashSet<>();
    /**
     * Set by every add, move, delete, type change or rebind. The Use button reads it to decide
     * whether to offer saving before it applies the stored record.
     */
    public boolean dirty = false;
    /**
     * Key code of the last press that matched an existing key, or -1 if there is none.
     * `checkKeyState` uses it to tell a first press from a repeat, and touching any key resets it.
     */
    private int lastKeyCode = -1;

    /**
     * Next free row id for a new key. Rows double as view tags, so each id is handed out once and
     * then incremented. `refreshKeyViews` raises it above every loaded row.
     */
    private int nextKeyId = 2000;

    // 当前的配置
    private GameRecord config;
    /**
     * Working copy of the layout being edited. Row values act as unique ids, and lookups take the
     * first key whose row matches.
     */
    List<VirtualKey> keys = new ArrayList<>();
    /**
     * Flash animations that are running now, kept so `stopAnimations` can stop every one before a
     * new flash starts.
     */
    List<AnimationDrawable> animations = new ArrayList<>();

    int keySize;
    /**
     * Screen center in pixels, where new or recentered keys are placed. It stays null until the
     * constructor finishes, so nothing reached from `initView` may read it.
     */
    Point centerPoint;
    CrossLineView crossLine;

    /**
     * Sizes must be computed before `initView`, because `initView` loads the layout and lays out
     * the key views with `keySize` and `bigKeySize`.
     */
    public FloatKeyConfigController(Activity activity, GameRecord config) {
        this.activity = activity;
        this.config = config;
        keySize = ScreenUtils.dpToPx(activity, 42.0F);

        touchSlop = ScreenUtils.dpToPx(activity, 1.0F);
        // Size of a type 11 key, set before `initView` for the same reason as `keySize`.
        bigKeySize = ScreenUtils.dpToPx(activity, 130.0F);

        initView();
        // 屏幕尺寸在 initView 中获取
        centerPoint = new Point(screenWidth / 2, screenHeight / 2);
    }

    /**
     * Direction slot (a TextView inside a type 11 key) that the next key press will rebind, or
     * null. While it is set, `onKey` takes the rebind path.
     */
    View selectedView;

    /**
     * Puts back the normal round background on the selected slot and drops the selection. When
     * nothing is selected, it does nothing.
     */
    private void clearSelection() {
        if (selectedView != null) {
            selectedView.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key));
            selectedView = null;
        }
    }

    /**
     * Inflates the overlay, builds its window parameters, reads the real screen size, wires the
     * toolbar buttons and loads the keys. The screen size must be known before `loadKeys`, because
     * drag clamping and key placement use it.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (inflater == null) {
            return;
        }
        rootView = inflater.inflate(R.layout.float_preview_config, null);
        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Android O and later need TYPE_APPLICATION_OVERLAY for an app overlay window. Older
        // versions use TYPE_SYSTEM_ALERT, and both need the overlay permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // 设置图片格式，效果为背景透明
        windowParams.format = PixelFormat.RGBA_8888;

        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out, so the window can take focus and hardware keys reach
        // `rootView`'s key listener.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Lets the root view hold focus in touch mode, which it needs in order to receive key
        // events.
        rootView.setFocusableInTouchMode(true);
        Point size = ScreenUtils.getRealScreenSize(activity);
        screenWidth = size.x;
        screenHeight = size.y;
        crossLine = rootView.findViewById(R.id.crossLine);
        configMenu = rootView.findViewById(R.id.ll_config_menu);
        keyLayer = rootView.findViewById(R.id.fl_virtua_key);
        // A click on empty space in the key layer cancels any pending direction-slot rebind.
        keyLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        deleteArea = rootView.findViewById(R.id.fl_del_area);
        TextView btnBack = rootView.findViewById(R.id.tv_btn_back);
        // Leaves the editor without saving and returns to the keyboard window and its config
        // picker.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitConfig();
                //显示键盘按键配置窗口
                FloatWindowManager.showKeyboardWindow(activity);
                FloatWindowManager.showSelectConfigWindow(activity, FloatWindowManager.keyboardWindow);
            }
        });
        TextView btnUse = rootView.findViewById(R.id.tv_btn_use);
        btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the adapter connected, unsaved edits prompt a save. Declining applies the
                // stored record unchanged, and with no edits the stored record is applied
                // directly. Without the adapter, every float window is hidden and the status
                // window shown.
                if (UpointUtils.adapterConnected) {
                    if (dirty) {
                        ConfigDialogHelper.ConfirmCallback confirmCallback = new ConfigDialogHelper.ConfirmCallback() {
                            @Override
                            public void onCancel() {
                                // Declining to save throws away the edits in `keys`, because
                                // `applyConfig` parses the record's stored layout, not the working
                                // list.
                                applyConfig(config);
                                exitConfig();
                            }

                            @Override
                            public void onConfirm() {
                                FloatWindowManager.showSaveConfigWindow(activity, FloatKeyConfigController.this);
                            }
                        };
                        FloatWindowManager.showConfirmDialog(activity, "按键设置有改动，是否保存？", confirmCallback);
                    } else {
                        applyConfig(config);
                        exitConfig();
                    }
                } else {
                    FloatWindowManager.hideAllFloatWindows();
                    FloatWindowManager.showStatusWindow(activity);
                }
            }
        });
        TextView btnSave = rootView.findViewById(R.id.tv_btn_save);
        // Opens the save window, which is handed this controller so it can call `saveNamedConfig`
        // with the chosen name.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存配置
                FloatWindowManager.showSaveConfigWindow(activity, FloatKeyConfigController.this);
            }
        });
        rootView.setOnKeyListener(this);

        // Runs last, once `keyLayer` has been found, because loading clears that layer and adds
        // views to it.
        loadKeys();
    }

    /**
     * Decodes the stored layout from the record's serialized layout and applies it as the active key
     * set. The ISO-8859-1 round trip keeps one byte per char. Any failure is only printed, and the
     * logo and virtual key windows are then not shown.
     */
    public void applyConfig(GameRecord config) {
        try {
            // Uses the record passed in, not the edited `keys`.
            KeyLayout keyLayout = KeyConfigManager.parseConfig(config.getSerializedLayout().getBytes("ISO-8859-1"));
            KeyConfigManager.getInstance().applyKeys(config.getName(), keyLayout.getKeys());
            KeyConfigManager.getInstance().setEnabled(keyLayout.isEnabled());
            KeyConfigManager.getInstance().setCursorSpeed(keyLayout.getCursorSpeed());
            ConfigManager.getInstance().updateConfigTime(config.getName(), config.getPackageName(), config.getMode());
            FloatWindowManager.showLogoWindow(activity);
            FloatWindowManager.showVirtualKeyWindow(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitConfig() {
        FloatWindowManager.hidePreviewConfigWindow();
    }

    /**
     * Resets the position to the top-left corner and adds the window only when it is not attached.
     * Adding a view that is already attached would make WindowManager throw.
     */
    public void show() {
        if (rootView.getParent() == null) {
            windowParams.x = 0;
            windowParams.y = 0;
            windowManager.addView(rootView, windowParams);
        }
    }

    /**
     * Removes the window only while it is attached, so calling it twice is harmless.
     */
    public void hide() {
        if (rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    /**
     * Handles every hardware key while the overlay has focus. Back is swallowed so it cannot close
     * anything. The rest act on key-up: they add, flash or recenter a key, or rebind the selected
     * direction slot. It always returns true, so no key passes through to the app below.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Logger.log("悬浮窗", "onKey " + keyCode + "," + event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        int action = event.getAction();
        // Only recorded on down, so holding a key or its auto-repeat does nothing until release.
        if (action == KeyEvent.ACTION_DOWN) {
            pressedKeys.add(keyCode);
        } else if (KeyEvent.ACTION_UP == action) {
            if (pressedKeys.contains(keyCode)) {
                // With no slot selected, the key's state decides the action. Suppose A is not yet
                // bound: the first A adds a key (state 0). Later A presses alternate: the first
                // gives state 1 and flashes every A key, and the next gives state 2 and recenters
                // them.
                if (selectedView == null) {
                    String keyboardKeyName = KeyCodeNames.getKeyboardKeyName(keyCode);
                    if (keyboardKeyName != null) {
                        int state = checkKeyState(keyCode);
                        if (state == 0) {//不存在
                            addKey(keyCode, keyboardKeyName);
                        } else if (1 == state) { //多次点击区分
                            flashRepeatedKeys(keyCode);
                        } else if (2 == state) { //再次按下
                            pressKey(keyCode);
                        }
                    }
                } else {
                    String keyboardKeyName = KeyCodeNames.getKeyboardKeyName(keyCode);
                    if (keyboardKeyName != null) {
                        // Pressing the key the slot already shows just cancels the selection and
                        // changes nothing.
                        if (keyboardKeyName.equals(((TextView) selectedView).getText().toString())) {
                            ((TextView) selectedView).setText(KeyCodeNames.getKeyboardKeyName(keyCode));
                            clearSelection();
                        } else {
                            // A key code already used anywhere in the layout cannot be given to a
                            // slot, so the keys holding it flash instead. This check also updates
                            // `lastKeyCode`.
                            int state = checkKeyState(keyCode);
                            if (state != 0) {
                                flashRepeatedKeys(keyCode);
                            } else {
                                //方向键替换
                                Object tag1 = selectedView.getTag();
                                // The slot's tag holds the row of the type 12 key that backs it.
                                // An untagged slot has no key behind it and is left unchanged.
                                if (tag1 != null) {
                                    String keyTagStr1 = tag1.toString();
                                    int row = Integer.parseInt(keyTagStr1);
                                    VirtualKeyDirection directionKey = null;
                                    // Finds the backing direction key by row and removes it. The
                                    // loop breaks right after the removal, so it never keeps
                                    // iterating over a list it has changed.
                                    for (VirtualKey virtualKey : keys) {
                                        if (virtualKey.getRow() == row) {
                                            directionKey = (VirtualKeyDirection) virtualKey;
                                            keys.remove(virtualKey);
                                            Logger.log("悬浮窗", "删除原方向按键 " + directionKey.toString());
                                            break;
                                        }
                                    }
                                    if (directionKey != null) {
                                        // The replacement keeps the old direction index, so it
                                        // fills the same slot. It gets a fresh row, so its id
                                        // differs from the removed key's.
                                        VirtualKeyDirection newDirectionKey = new VirtualKeyDirection();
                                        newDirectionKey.setColumn(keyCode);
                                        newDirectionKey.setDirectionIndex(directionKey.getDirectionIndex());
                                        newDirectionKey.setRow(nextKeyId);
                                        nextKeyId++;
                                        keys.add(newDirectionKey);
                                        dirty = true;
                                        // Retags the slot with the new row, so a later rebind of
                                        // the same slot finds the new key.
                                        selectedView.setTag("" + newDirectionKey.getRow());
                                        Logger.log("悬浮窗", "添加新方向按键 " + newDirectionKey.toString());
                                        ((TextView) selectedView).setText(KeyCodeNames.getKeyboardKeyName(keyCode));
                                        clearSelection();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Forgets the key once it is released, whichever branch ran.
            pressedKeys.remove(keyCode);
        }
        return true;
    }

    /**
     * Flashes the view of every key bound to this key code so the user can see where it is already
     * used. Type 7 keys are skipped, and keys with no view in the layer are passed over.
     */
    final private void flashRepeatedKeys(int keyCode) {
        Logger.log("悬浮窗", "tipVirtualKeyRepeat run ");
        // Stops the previous flash first, so only the current matches are flashing.
        stopAnimations();
        for (VirtualKey key : keys) {
            if (key.getColumn() == keyCode && key.getType() != 7) {
                int row = key.getRow();
                View keyView = keyLayer.findViewWithTag("" + row);
                flashView(keyView);
            }
        }
    }

    /**
     * Brings the key above any keys overlapping it, swaps its background for the flash drawable
     * and starts it. A null view does nothing.
     */
    private void flashView(View keyView) {
        if (keyView != null) {
            keyView.bringToFront();
            keyView.setBackground(activity.getResources().getDrawable(R.drawable.keyview_flash));
            // The cast requires `keyview_flash` to be an animation-list drawable. The animation is
            // recorded so `stopAnimations` can stop it later.
            AnimationDrawable animation = (AnimationDrawable) keyView.getBackground();
            animations.add(animation);
            animation.start();
            Logger.log("悬浮窗", "imgRecycleAnimation.start()");
        }
    }

    /**
     * Stops every recorded flash that is still running and empties the record.
     */
    private void stopAnimations() {
        for (AnimationDrawable animation : animations) {
            if (animation != null && animation.isRunning()) {
                animation.stop();
                // Calls the drawable's `setFrame` with the last frame index, so a stopped key is
                // left showing the final frame rather than whichever frame it was on.
                Reflector.of(animation).call("setFrame", animation.getNumberOfFrames() - 1, true, false);
            }
        }
        // Cleared even for animations that had already finished, so the list never grows across
        // flashes.
        animations.clear();
    }

    /**
     * Returns 0 when no key uses this key code, and otherwise 1 or 2. It gives 2 when the previous
     * matching press used the same code, then resets. For example, presses A, A, A on an existing
     * key give 1, 2, 1. Pressing B in between resets the run, so A, B, A gives 1, 1, 1 when B is
     * bound.
     */
    private int checkKeyState(int keyCode) {
        for (VirtualKey key : keys) {
            if (key.getColumn() == keyCode) {
                if (lastKeyCode == keyCode) {
                    lastKeyCode = -1;
                    return 2;
                } else {
                    lastKeyCode = keyCode;
                    return 1;
                }
            }
        }
        lastKeyCode = -1;
        return 0;
    }

    /**
     * Adds a plain type 0 key at the screen center. For example, with a screen width of 1080 and a
     * `keySize` of 126, the left margin is (1080-126)/2 = 477, and the stored center is 540.
     */
    private void addKey(int keyCode, String name) {
        Logger.logDebug("---keyCode--", keyCode + "-----" + name);
        View newKey = VirtualKeyViewFactory.createKeyboardKeyView(keyCode);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        params.leftMargin = (screenWidth - keySize) / 2;
        params.topMargin = (screenHeight - keySize) / 2;
        newKey.setLayoutParams(params);
        // The tag matches the row given to the VirtualKey below, which is how the view and key
        // find each other later.
        newKey.setTag("" + nextKeyId);

        Logger.log("悬浮窗", "添加新按键 " + keyCode + "," + name + "," + nextKeyId);

        VirtualKey vkNew = new VirtualKey();
        vkNew.setColumn(keyCode);
        vkNew.setRow(nextKeyId);
        // widthPx and heightPx hold the key's center in pixels, not its size. setupKeyView
        // subtracts half the key size to get its margins.
        vkNew.setWidthPx(centerPoint.x);
        vkNew.setHeightPx(centerPoint.y);
        vkNew.setType(0);
        nextKeyId++;

        keys.add(vkNew);
        // The drag listener is bound to this key object, so later drags and deletes act on it
        // directly.
        bindDragListener(newKey, vkNew);
        keyLayer.addView(newKey);

        dirty = true;
    }

    /**
     * Stores the new center of the first key with this row and marks the layout changed. An
     * unknown row changes nothing and leaves `dirty` as it was.
     */
    private void moveKey(int row, int centerX, int centerY) {
        for (VirtualKey key : keys) {
            if (key.getRow() == row) {
                key.setWidthPx(centerX);
                key.setHeightPx(centerY);
                Logger.log("悬浮窗", "更新 位置信息 " + row + "->" + centerX + "," + centerY);
                dirty = true;
                break;
            }
        }
    }

    /**
     * Swaps in the new key at the position of the first key with the same row. The view keeps its
     * tag and its listener, which stays bound to the old key object.
     */
    private void replaceKey(VirtualKey vkNew) {
        int row = vkNew.getRow();
        int size = keys.size();
        for (int i = 0; i < size; i++) {
            VirtualKey key = keys.get(i);
            if (key.getRow() == row) {
                keys.set(i, vkNew);
                break;
            }
        }
    }


    /**
     * Gives a key view drag, tap and delete handling. The coordinates used are raw screen
     * positions, so deltas don't depend on the view's own movement.
     */
    private void bindDragListener(View view, final VirtualKey key) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Per-view drag state: `lastX`/`lastY` hold the previous move position, and
            // `downX`/`downY` hold where the touch began.
            private int lastX;
            private int lastY;
            private float downX, downY;

            @Override
            public boolean onTouch(View touchView, MotionEvent event) {
                switch (event.getAction()) {
                    // On release, overlapping the delete area deletes the key. A movement below
                    // `touchSlop` on both axes counts as a tap. Anything else stores the new
                    // center.
                    case MotionEvent.ACTION_UP: {
                        crossLine.setVisibility(View.GONE);

                        int[] location = new int[2];
                        deleteArea.getLocationOnScreen(location);
                        Rect deleteRect = new Rect(location[0], location[1],
                                location[0] + deleteArea.getWidth(), location[1] + deleteArea.getHeight());
                        Rect keyRect = new Rect(touchView.getLeft(), touchView.getTop(), touchView.getRight(), touchView.getBottom());
                        // `intersect` returns true when the rectangles overlap. It also shrinks
                        // `deleteRect` to the overlap, which does no harm because the rectangle is
                        // rebuilt on each event.
                        if (deleteRect.intersect(keyRect)) {
                            dirty = true;
                            removeKey(key);
                            // Clears the red highlight that ACTION_MOVE set while the key was over
                            // the area.
                            deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        } else if (Math.abs(downX - event.getRawX()) < touchSlop
                                && Math.abs(downY - event.getRawY()) < touchSlop) {
                            // A tap either opens the binding window or flashes related keys.
                            onKeyTapped(key);
                        } else {
                            //保存位置信息
                            int left = touchView.getLeft();
                            int top = touchView.getTop();
                            int right = touchView.getRight();
                            int bottom = touchView.getBottom();
                            // Stores the center, not the corner, because setupKeyView and
                            // switchKey rebuild margins by subtracting half the size. For example,
                            // left 400 and right 526 give a center of 463.
                            int centerX = left + (right - left) / 2;
                            int centerY = top + (bottom - top) / 2;
                            moveKey(key.getRow(), centerX, centerY);
                        }
                        break;
                    }
                    // Starting a touch cancels a keyboard repeat run and any slot selection, and
                    // raises this key above others.
                    case MotionEvent.ACTION_DOWN:
                        lastKeyCode = -1;
                        touchView.bringToFront();
                        clearSelection();
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        break;
                    // Moves the view by the finger's delta since the last event, keeps it inside
                    // the screen, and updates the cross line and the delete-area highlight.
                    case MotionEvent.ACTION_MOVE: {
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        int dx = x - lastX;
                        int dy = y - lastY;

                        int left = touchView.getLeft() + dx;
                        int top = touchView.getTop() + dy;
                        int right = touchView.getRight() + dx;
                        int bottom = touchView.getBottom() + dy;

                        // Each edge clamp shifts both sides, so the width is kept. For example,
                        // with `screenWidth` 1080 and a 126-pixel key, a right edge of 1090 gives
                        // an offset of -10. The key then spans 954..1080.
                        if (left <= 0) { // 左边越界
                            int offset = -left;
                            left = 0;
                            right += offset;
                        }

                        if (top <= 0) { // 顶部越界
                            int offset = -top;
                            top = 0;
                            bottom += offset;
                        }

                        if (right >= screenWidth) { // 右边越界
                            int offset = -(right - screenWidth);
                            left += offset;
                            right = screenWidth;
                        }

                        if (bottom >= screenHeight) { // 底部越界
                            int offset = -(bottom - screenHeight);
                            top += offset;
                            bottom = screenHeight;
                        }

                        // `layout` moves the view right away, and the margins set below keep it
                        // there on the next layout pass.
                        touchView.layout(left, top, right, bottom);
                        // The cross line appears only once the finger has left the down position
                        // on both axes. Its center is the key's clamped center.
                        if (downX != x && downY != y) {
                            crossLine.setVisibility(View.VISIBLE);
                            int centerX = left + (right - left) / 2;
                            int centerY = top + (bottom - top) / 2;
                            crossLine.setPosition(centerX, centerY);
                        }
                        // The view must use FrameLayout.LayoutParams, since every key is given
                        // them on creation.
                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) touchView.getLayoutParams();
                        params.leftMargin = left;
                        params.topMargin = top;
                        touchView.setLayoutParams(params);
                        lastX = x;
                        lastY = y;
                        int[] location = new int[2];
                        deleteArea.getLocationOnScreen(location);
                        Rect deleteRect = new Rect(location[0], location[1],
                                location[0] + deleteArea.getWidth(), location[1] + deleteArea.getHeight());
                        Rect keyRect = new Rect(left, top, right, bottom);
                        // Highlights the delete area while the dragged key overlaps it, and
                        // otherwise clears it.
                        if (deleteRect.intersect(keyRect)) {
                            deleteArea.setBackground(activity.getResources().getDrawable(R.drawable.bg_round_right_delete));
                        } else {
                            deleteArea.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        }
                        break;
                    }
                }
                // Consuming every event keeps the view's click handling from running.
                return true;
            }
        });
    }

    /**
     * Replaces a key with one of another type at the same center and key code. It removes the old
     * key (and its partners), adds `target` under a new row, and adds partner keys for types 3, 14
     * and 10. Type 3, 14 and 10 keys get a second or third view beside the first.
     */
    private void switchKey(VirtualKey orig, VirtualKey target) {
        Log.e("---keyCode--", orig.getColumn() + "-----" + orig.getRow());
        // Removal comes first, so the old views and any old partner keys are gone before new rows
        // are handed out.
        removeKey(orig);
        int column = orig.getColumn();
        String name = KeyCodeNames.getKeyboardKeyName(column);

        View keyView = VirtualKeyViewFactory.createKeyboardKeyView(orig.getColumn());
        Logger.log("悬浮窗", "切换按键,添加新按键 " + column + "," + name + "," + nextKeyId + ","
                + orig.getWidthPx() + ","+ orig.getHeightPx());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = keySize;
        params.height = keySize;
        // Converts the stored center back into margins. For example, a center x of 540 with a
        // `keySize` of 126 gives a left margin of 540-63 = 477.
        params.leftMargin = (int) (orig.getWidthPx() - keySize / 2);
        params.topMargin = (int) (orig.getHeightPx() - keySize / 2);
        keyView.setLayoutParams(params);
        keyView.setTag("" + nextKeyId);

        // `target` always gets a fresh row, even though `updateKey` copied the old key's data into
        // it.
        target.setColumn(column);
        target.setRow(nextKeyId);
        target.setWidthPx(orig.getWidthPx());
        target.setHeightPx(orig.getHeightPx());
        nextKeyId++;

        keys.add(target);
        bindDragListener(keyView, target);
        keyLayer.addView(keyView);

        // Shows the marker for the new type on the main key view. Types with no branch here show
        // only the key name.
        if (target.getType() == 1) {
            View viewById = keyView.findViewById(R.id.tv_click_continue);
            viewById.setVisibility(View.VISIBLE);
        } else if (target.getType() == 3 || target.getType() == 14) {
            // For types 3 and 14, a second key with `useIndex` 1, labeled "2", is placed one key
            // width plus 15 dp from the first.
            View viewById = keyView.findViewById(R.id.tv_num);
            viewById.setVisibility(View.VISIBLE);

            View newKeyView = VirtualKeyViewFactory.createKeyboardKeyView(orig.getColumn());
            FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsNew.width = keySize;
            paramsNew.height = keySize;
            // Example with a `keySize` of 126, a gap of 45 and a center of 540: the main left is
            // 477 and the partner left is 477+126+45 = 648. If the partner's right edge would pass
            // `screenWidth`, it goes to the left side instead.
            int leftMargin = (int) (orig.getWidthPx() - keySize / 2) + keySize + ScreenUtils.dpToPx(activity, 15.0F);
            if (keySize + leftMargin > screenWidth) {
                leftMargin = (int) (orig.getWidthPx() - keySize / 2) - keySize - ScreenUtils.dpToPx(activity, 15.0F);
            }
            paramsNew.leftMargin = leftMargin;
            paramsNew.topMargin = (int) (orig.getHeightPx() - keySize / 2);
            newKeyView.setLayoutParams(paramsNew);
            int newKeyId = nextKeyId;

            nextKeyId++;
            String newKeyTag = "" + newKeyId;
            Logger.log("悬浮窗", "额外添加第二按键 " + column + "," + name + "," + newKeyId + "," + newKeyTag);
            newKeyView.setTag(newKeyTag);

            TextView viewById1 = newKeyView.findViewById(R.id.tv_num);
            viewById1.setVisibility(View.VISIBLE);
            viewById1.setText("2");

            // The partner's stored center is its left margin plus half a key, so it matches where
            // its view was drawn.
            VirtualKeyUseTwo vkNew = new VirtualKeyUseTwo(target.getType());
            vkNew.setColumn(column);
            vkNew.setRow(newKeyId);
            vkNew.setWidthPx(leftMargin + keySize / 2);
            vkNew.setHeightPx(orig.getHeightPx());
            vkNew.setType(target.getType());
            vkNew.setUseIndex(1);
            keys.add(vkNew);
            bindDragListener(newKeyView, vkNew);
            keyLayer.addView(newKeyView);
        } else if (target.getType() == 10) {
            View viewById = keyView.findViewById(R.id.tv_three_num);
            viewById.setVisibility(View.VISIBLE);

            View newKeyView1 = VirtualKeyViewFactory.createKeyboardKeyView(orig.getColumn());
            FrameLayout.LayoutParams paramsNew = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsNew.width = keySize;
            paramsNew.height = keySize;
            // Type 10 puts the "3" key (`useIndex` 2) two key widths plus 30 dp away. With a main
            // left of 477, a `keySize` of 126 and a gap of 90, that gives a left of 477+252+90 =
            // 819. It mirrors to the left when the key would leave the screen, and `right` records
            // which side was used.
            int leftMargin = (int) (orig.getWidthPx() - keySize / 2) + keySize * 2 + ScreenUtils.dpToPx(activity, 30.0F);
            boolean right = true;
            if (keySize + leftMargin > screenWidth) {
                leftMargin = (int) (orig.getWidthPx() - keySize / 2) - keySize * 2 - ScreenUtils.dpToPx(activity, 30.0F);
                right = false;
            }
            paramsNew.leftMargin = leftMargin;
            paramsNew.topMargin = (int) (orig.getHeightPx() - keySize / 2);
            newKeyView1.setLayoutParams(paramsNew);
            int newKeyId1 = nextKeyId;
            nextKeyId++;
            String newKeyTag1 = "" + newKeyId1;
            Logger.log("悬浮窗", "额外添加第二按键 " + column + "," + name + "," + newKeyId1 + "," + newKeyTag1);
            newKeyView1.setTag(newKeyTag1);


            TextView viewById1 = newKeyView1.findViewById(R.id.tv_three_num);
            viewById1.setVisibility(View.VISIBLE);
            viewById1.setText("3");

            // The "3" key is added before the "2" key, so it takes the lower of the two new rows.
            VirtualKeyUseThree vkNew1 = new VirtualKeyUseThree();
            vkNew1.setColumn(column);
            vkNew1.setRow(newKeyId1);
            vkNew1.setWidthPx(leftMargin + keySize / 2);
            vkNew1.setHeightPx(orig.getHeightPx());
            vkNew1.setType(target.getType());
            vkNew1.setUseIndex(2);
            keys.add(vkNew1);
            bindDragListener(newKeyView1, vkNew1);
            keyLayer.addView(newKeyView1);

            View newKeyView2 = VirtualKeyViewFactory.createKeyboardKeyView(orig.getColumn());
            FrameLayout.LayoutParams paramsNew2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsNew2.width = keySize;
            paramsNew2.height = keySize;
            paramsNew2.topMargin = (int) (orig.getHeightPx() - keySize / 2);
            // The "2" key (`useIndex` 1) sits between the main key and the "3" key, one key plus
            // 15 dp from "3". With "3" at a left of 819, the "2" key is at 648. When mirrored with
            // "3" at 135, the "2" key is at 306.
            if (right) {
                paramsNew2.leftMargin = paramsNew.leftMargin - keySize - ScreenUtils.dpToPx(activity, 15.0F);
            } else {
                paramsNew2.leftMargin = paramsNew.leftMargin + keySize + ScreenUtils.dpToPx(activity, 15.0F);
            }
            newKeyView2.setLayoutParams(paramsNew2);
            int newKeyId2 = nextKeyId;

            nextKeyId++;
            String newKeyTag2 = "" + newKeyId2;
            Logger.log("悬浮窗", "额外添加第三按键 " + column + "," + name + "," + newKeyId2 + "," + newKeyTag2);
            newKeyView2.setTag(newKeyTag2);

            TextView viewById2 = newKeyView2.findViewById(R.id.tv_three_num);
            viewById2.setVisibility(View.VISIBLE);
            viewById2.setText("2");


            VirtualKeyUseThree vkNew2 = new VirtualKeyUseThree();
            vkNew2.setColumn(column);
            vkNew2.setRow(newKeyId2);
            vkNew2.setWidthPx(paramsNew2.leftMargin + keySize / 2);
            vkNew2.setHeightPx(orig.getHeightPx());
            vkNew2.setType(target.getType());
            vkNew2.setUseIndex(1);
            keys.add(vkNew2);
            bindDragListener(newKeyView2, vkNew2);
            keyLayer.addView(newKeyView2);
        } else if (target.getType() == 13) {
            View viewById = keyView.findViewById(R.id.iv_combin_main);
            viewById.setVisibility(View.VISIBLE);
        } else if (target.getType() == 6) {
            View viewById = keyView.findViewById(R.id.tv_scroll);
            viewById.setVisibility(View.VISIBLE);
        } else if (target.getType() == 5) {
            View viewById = keyView.findViewById(R.id.tv_cancel_skill);
            viewById.setVisibility(View.VISIBLE);
        } else if (target.getType() == 9) {
            View viewById = keyView.findViewById(R.id.iv_bind_mouse);
            viewById.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies key code and center from origKey. A type change rebuilds the views through switchKey
     * and marks the layout as changed. Otherwise newKey keeps the old row and replaces it in place,
     * and only a changed repeat count on type 1 marks the layout as changed.
     */
    public void updateKey(VirtualKey origKey, VirtualKey newKey) {
        newKey.setColumn(origKey.getColumn());
        newKey.setWidthPx(origKey.getWidthPx());
        newKey.setHeightPx(origKey.getHeightPx());
        if (origKey.getType() != newKey.getType()) {
            switchKey(origKey, newKey);
            dirty = true;
        } else {
            int row = origKey.getRow();
            newKey.setRow(row);
            if (newKey.getType() == 1) {
                if (((VirtualKeyContinue) newKey).getContinueCount() != ((VirtualKeyContinue) origKey).getContinueCount()) {
                    dirty = true;
                }
            }
            replaceKey(newKey);
        }
    }

    /**
     * Applies the edited keys under the given name and saves them, then closes the editor and
     * shows the live virtual key and logo windows.
     */
    public void saveNamedConfig(String name) {
        KeyConfigManager.getInstance().applyKeys(name, keys);
        KeyConfigManager.getInstance().saveConfig(name);
        exitConfig();

        FloatWindowManager.hideKeyboardWindow();
        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showLogoWindow(activity);
    }

    /**
     * Rebuilds `keys` from the record's stored layout and redraws the layer.
     */
    private void loadKeys() {
        keys.clear();
        keyLayer.removeAllViews();
        try {
            KeyConfigManager.getInstance();
            KeyLayout keyLayout = KeyConfigManager.parseConfig(config.getSerializedLayout().getBytes("ISO-8859-1"));
            keys = SerializeUtils.deepCopy(keyLayout.getKeys());
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshKeyViews();
    }

    /**
     * Draws one view per key and raises `nextKeyId` above the highest row. For example, rows 2000
     * and 2003 give 2004, and an empty or low-numbered layout keeps 2000.
     */
    private void refreshKeyViews() {
        keyLayer.removeAllViews();
        nextKeyId = 2000;
        for (VirtualKey key : keys) {
            if (nextKeyId <= key.getRow()) {
                nextKeyId = key.getRow() + 1;
            }
        }
        for (VirtualKey key : keys) {
            int column = key.getColumn();
            String name = KeyCodeNames.getKeyboardKeyName(column);
            View keyView = VirtualKeyViewFactory.createKeyboardKeyView(key.getColumn());
            Logger.log("悬浮窗", "切换按键,添加新按键 " + column + "," + name + "," + key.getRow() + ","
                    + key.getWidthPx() + ","+ key.getHeightPx());
            // Type 12 keys have no view of their own. setupKeyView shows them as the slots of the
            // type 11 key.
            if (key.getType() == 12) {//方向键的方向信息设置在对应的方向按键上 所以这里不处理
                continue;
            }
            setupKeyView(keyView, key);
            bindDragListener(keyView, key);
            keyLayer.addView(keyView);
        }
    }

    /**
     * Edge length in pixels of a type 11 key, which holds the four direction slots. The
     * constructor sets it.
     */
    int bigKeySize;

    /**
     * Sizes and places a key view from its stored center, tags it with its row, and shows the
     * marker for its type. A type 11 key also gets its four direction slots wired and filled in.
     */
    private void setupKeyView(View keyView, VirtualKey key) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int size = keySize;
        // The direction key is drawn at `bigKeySize`. Every other type uses `keySize`.
        if (key.getType() == 11) {
            size = bigKeySize;
        }
        params.width = size;
        params.height = size;
        // Example: a type 11 key with a `bigKeySize` of 390 and a stored center of (540, 960) gets
        // margins of (345, 765).
        params.leftMargin = (int) (key.getWidthPx() - size / 2);
        params.topMargin = (int) (key.getHeightPx() - size / 2);
        keyView.setLayoutParams(params);
        keyView.setTag("" + key.getRow());

        // Each slot click selects that slot and highlights it blue, which clears any earlier
        // selection. Clicking the slot that is already selected does nothing.
        if (key.getType() == 11) {
            TextView left = keyView.findViewById(R.id.tv_left);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (left != selectedView) {
                        clearSelection();
                        left.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = left;
                    }
                }
            });
            TextView up = keyView.findViewById(R.id.tv_up);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (up != selectedView) {
                        clearSelection();
                        up.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = up;
                    }
                }
            });
            TextView right = keyView.findViewById(R.id.tv_right);
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (right != selectedView) {
                        clearSelection();
                        right.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = right;
                    }
                }
            });
            TextView down = keyView.findViewById(R.id.tv_down);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (down != selectedView) {
                        clearSelection();
                        down.setBackground(activity.getResources().getDrawable(R.drawable.bg_cycle_virtual_key_blue));
                        selectedView = down;
                    }
                }
            });
            // Fills the slots from the type 12 keys. Direction indexes 0 to 3 map to left, up,
            // right and down. Each slot gets the key's name and its row as a tag, which the rebind
            // in `onKey` relies on.
            for (VirtualKey directionKey : keys) {
                if (directionKey.getType() == 12) {
                    VirtualKeyDirection directionKey1 = (VirtualKeyDirection) directionKey;
                    int directionIndex = directionKey1.getDirectionIndex();
                    if (directionIndex == 0) {
                        left.setText(KeyCodeNames.getKeyboardKeyName(directionKey.getColumn()));
                        left.setTag("" + directionKey1.getRow());
                    } else if (directionIndex == 1) {
                        up.setText(KeyCodeNames.getKeyboardKeyName(directionKey.getColumn()));
                        up.setTag("" + directionKey1.getRow());
                    } else if (directionIndex == 2) {
                        right.setText(KeyCodeNames.getKeyboardKeyName(directionKey.getColumn()));
                        right.setTag("" + directionKey1.getRow());
                    } else if (directionIndex == 3) {
                        down.setText(KeyCodeNames.getKeyboardKeyName(directionKey.getColumn()));
                        down.setTag("" + directionKey1.getRow());
                    }
                }
            }
        } else if (key.getType() == 1) {
            View viewById = keyView.findViewById(R.id.tv_click_continue);
            viewById.setVisibility(View.VISIBLE);
        } else if (key.getType() == 3 || key.getType() == 14) {
            TextView viewById = keyView.findViewById(R.id.tv_num);
            viewById.setVisibility(View.VISIBLE);
            VirtualKeyUseTwo useTwoKey = (VirtualKeyUseTwo) key;
            if (useTwoKey.getUseIndex() == 1) {
                keyView.setTag("" + key.getRow());
                viewById.setText("2");
            }
        } else if (key.getType() == 10) {
            // For type 10, `useIndex` 1 is labeled "2" and `useIndex` 2 is labeled "3", which
            // matches the order switchKey creates them in.
            TextView viewById = keyView.findViewById(R.id.tv_three_num);
            viewById.setVisibility(View.VISIBLE);
            VirtualKeyUseThree useThreeKey = (VirtualKeyUseThree) key;
            keyView.setTag("" + key.getRow());
            if (useThreeKey.getUseIndex() == 1) {
                viewById.setText("2");
            } else if (useThreeKey.getUseIndex() == 2) {
                viewById.setText("3");
            }
        } else if (key.getType() == 13) {
            View viewById = keyView.findViewById(R.id.iv_combin_main);
            viewById.setVisibility(View.VISIBLE);
        } else if (key.getType() == 6) {
            View viewById = keyView.findViewById(R.id.tv_scroll);
            viewById.setVisibility(View.VISIBLE);
        } else if (key.getType() == 5) {
            View viewById = keyView.findViewById(R.id.tv_cancel_skill);
            viewById.setVisibility(View.VISIBLE);
        } else if (key.getType() == 9) {
            View viewById = keyView.findViewById(R.id.iv_bind_mouse);
            viewById.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a second consecutive press of a bound key. Each matching key that is not at the
     * screen center moves there, and each one already there flashes. Type 12 matches flash all
     * keys with this code, and type 7 keys are skipped.
     */
    private void pressKey(int keyCode) {
        stopAnimations();
        for (VirtualKey key : keys) {
            if (key.getColumn() == keyCode && key.getType() != 7) {
                // A direction key has no view of its own, so it cannot be moved. Flashing shows
                // the slot that uses it.
                if (key.getType() == 12) {
                    flashRepeatedKeys(keyCode);
                } else {
                    int row = key.getRow();
                    View keyView = keyLayer.findViewWithTag("" + row);
                    if (keyView != null) {
                        keyView.bringToFront();
                        // Moving marks the layout changed. Re-running setupKeyView rebuilds the
                        // margins from the new center.
                        if (key.getWidthPx() == centerPoint.x && key.getHeightPx() == centerPoint.y) {
                            flashView(keyView);
                        } else {
                            key.setWidthPx(centerPoint.x);
                            key.setHeightPx(centerPoint.y);
                            setupKeyView(keyView, key);
                            keyView.bringToFront();
                            dirty = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes a key and its view, and also deletes the keys tied to it by type. The partner of a
     * type 3 or 14 key goes, as does every type 10 key with the same code (if it is a
     * VirtualKeyUseThree). Deleting type 11 removes every type 12 key, and deleting type 4 removes
     * every type 7 key.
     */
    private void removeKey(VirtualKey key) {
        int row = key.getRow();
        for (VirtualKey virtualKey : keys) {
            if (virtualKey.getRow() == row) {
                keys.remove(virtualKey);
                break;
            }
        }
        String keyTagStr = "" + row;
        View keyview = keyLayer.findViewWithTag(keyTagStr);
        Logger.log("悬浮窗", "删除 keyview " + keyTagStr + "," + keyTagStr);
        if (keyview != null) {
            keyLayer.removeView(keyview); //移除这个View
        }
        // Removes only the first other key with the same code and type 3 or 14. The loop breaks
        // right after the removal, so it never keeps iterating over a list it has changed.
        if (key.getType() == 3 || key.getType() == 14) {
            int column = key.getColumn();
            for (VirtualKey key1 : keys) {
                if (column == key1.getColumn()
                        && ((key1.getType() == 3) || key1.getType() == 14)) {
                    keys.remove(key1);
                    String subVkTag = "" + key1.getRow();
                    View subVkKeyView = keyLayer.findViewWithTag(subVkTag);
                    Logger.log("悬浮窗", "删除 subVkTag " + subVkTag + "," + subVkKeyView);
                    if (subVkKeyView != null) {
                        keyLayer.removeView(subVkKeyView);
                    }
                    break;
                }
            }
        } else if (key.getType() == 10) {
            // Matching keys are collected first and removed afterwards, because removing from
            // `keys` inside its own for-each would throw ConcurrentModificationException.
            if (key instanceof VirtualKeyUseThree) {
                int column = key.getColumn();
                List<VirtualKey> removeList = new ArrayList<>();
                for (VirtualKey vk : keys) {
                    if (column == vk.getColumn()
                            && vk.getType() == 10) {
                        removeList.add(vk);
                    }
                }
                if (removeList != null) {
                    for (VirtualKey vk : removeList) {
                        keys.remove(vk);
                        String vkTag = "" + vk.getRow();
                        View threeView = keyLayer.findViewWithTag(vkTag);
                        Logger.log("悬浮窗", "删除 一键三用 " + vk.getRow() + "," + vk.getColumn() + "," + threeView);
                        if (threeView != null) {
                            keyLayer.removeView(threeView);
                        }
                    }
                }
            }
        }else if (key.getType() == 11) {
            // Direction keys have no views of their own, so the view lookup usually finds nothing.
            // The keys are still removed.
            List<VirtualKey> removeList = new ArrayList<>();
            for (VirtualKey vk : keys) {
                if (vk.getType() == 12) {
                    removeList.add(vk);
                }
            }
            if (removeList != null) {
                for (VirtualKey vk : removeList) {
                    keys.remove(vk);
                    String vkTag = "" + vk.getRow();
                    View vkView = keyLayer.findViewWithTag(vkTag);
                    Logger.log("悬浮窗", "删除 方向按键 " + vk.getRow() + "," + vk.getColumn() + "," + vkView);
                    if (vkView != null) {
                        keyLayer.removeView(vkView);
                    }
                }
            }
        } else if (key.getType() == 4) {
            // Views are removed during the scan, but the keys are removed afterwards from the
            // collected list, which avoids changing `keys` while iterating it.
            List<VirtualKey> removeList = new ArrayList<>();
            for (VirtualKey vk : keys) {
                if (vk.getType() == 7) {
                    int row1 = vk.getRow();
                    String vkTag = "" + row1;
                    View vkView = keyLayer.findViewWithTag(vkTag);
                    if (vkView != null) {
                        keyLayer.removeView(vkView);
                    }
                    removeList.add(vk);
                    Logger.log("悬浮窗", "删除 子组合键 " + row1);
                }
            }
            for (VirtualKey vk : removeList) {
                keys.remove(vk);
            }
        }
    }

    /**
     * Responds to a tap on a key view. Keys with code 1003, 193 or 194 are ignored. A key found by
     * row that is not type 7 opens the binding window. Otherwise the tapped key flashes together
     * with the first type 4 key.
     */
    private void onKeyTapped(VirtualKey key) {
        VirtualKey sub = null;
        for (VirtualKey virtualKey : keys) {
            if (virtualKey.getRow() == key.getRow()) {
                sub = virtualKey;
                break;
            }
        }
        if (key.getColumn() == 1003 || key.getColumn() == 193
                || key.getColumn() == 194) {
            return;
        }
        //处理子组合键
        if (sub != null && sub.getType() != 7) {
            // The binding window gets the key from `keys` and this controller, and it reports the
            // edit back through `updateKey`.
            FloatWindowManager.showKeyBindWindow(activity, this, sub);
        } else {
            // Reached for a type 7 key, or for a row no longer in `keys`. Earlier flashes stop
            // before the new ones start.
            stopAnimations();
            View keyView = keyLayer.findViewWithTag("" + key.getRow());
            flashView(keyView);

            // Only the first type 4 key in list order is flashed with it.
            for (VirtualKey virtualKey : keys) {
                if (virtualKey.getType() == 4) {
                    View keyViewNew = keyLayer.findViewWithTag("" + virtualKey.getRow());
                    flashView(keyViewNew);
                    break;
                }
            }
        }
    }
}
