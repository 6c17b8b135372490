/*
 * Runs a full-screen overlay where the user lays out on-screen virtual keys for gamepad buttons
 * and saves them as a named configuration. On creation it deep-copies the current key list from
 * KeyConfigManager into virtualKeys and builds a view in keyContainer for each entry, tagging each
 * view with its entry's row as a string so entries and views can be found from each other.
 * Dragging a key stores its new centre, dropping it on the delete area removes it, and a tap opens
 * the joystick or key edit window; replaceKey is the public way an edited key is swapped in.
 * Gamepad key-up events add new keys or flash and then recentre keys already bound, and a held
 * main combination key turns the next buttons into sub-combination keys. The modified flag records
 * unsaved edits, and saveConfig writes the list back through KeyConfigManager.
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.manager.KeyConfigManager;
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
 * Implements both listeners itself, so the inflated root view sends its key and generic-motion
 * events to this object.
 */
public class VirtualKeyFloatWindow implements View.OnGenericMotionListener, View.OnKeyListener {

    LinearLayout menuLayout;
    TextView menuSwitchText;
    FrameLayout deleteArea;
    FrameLayout keyContainer;
    CrossLineView crossLineView;
    /**
     * Screen centre in pixels. New keys are placed here, triggerKeyAction moves an already bound
     * key here, and it also tells whether a key is still exactly where it was placed.
     */
    Point centerPoint;
    /**
     * Screen size from ScreenUtils.getRealScreenSize. It is used to clamp dragged keys and to
     * decide on which side partner keys are placed.
     */
    int backGroundWidth;
    int backGroundHeight;
    /**
     * Side length of every key view in pixels. Stored key positions are centres, so every margin
     * computed here is the centre minus keySize / 2.
     */
    int keySize;
    Set<Integer> pressedCombinKeys;//按下的主组合键
    Set<Integer> recordedKeys;
    boolean combinHandled;//主组合键按下期间已处理过子组合键
    /**
     * Set by the add, move, delete and type-change paths and by some property changes. The delete
     * area's click reads it to decide whether to ask about saving before closing.
     */
    public boolean modified;
    /**
     * The constructor writes 2 again, and initViews then replaces it with 1dp in pixels. A touch
     * that moves less than this on both axes is handled as a tap.
     */
    int touchSlop = 2;//用来判断是点击还是拖动的偏移量
    boolean menuExpanded = true;//展开菜单/收起菜单
    private Activity activity;
    private View rootView;

    private WindowManager windowManager;
    /**
     * Working copy of the layout. Each entry's row is its unique id and also its view's tag, and
     * its widthPx and heightPx hold its centre in pixels.
     */
    List<VirtualKey> virtualKeys;
    private WindowManager.LayoutParams windowParams;

    /**
     * Collections and counters are set up before initViews, because initViews ends in reloadKeys
     * and refreshKeyViews, which read virtualKeys, nextTag and flashAnimations. The nextTag value
     * set here is overwritten in refreshKeyViews.
     */
    public VirtualKeyFloatWindow(Activity activity) {
        this.pressedCombinKeys = new HashSet<>();
        this.recordedKeys = new HashSet<>();
        this.touchSlop = 2;
        this.menuExpanded = true;
        this.nextTag = 2000;
        this.virtualKeys = new ArrayList<>();
        this.pendingCombinKey = -1;
        this.pendingSingleKey = -1;
        this.activity = activity;
        this.flashAnimations = new ArrayList<>();
        initViews();
    }

    /**
     * Inflates the layout, prepares window parameters without adding the window (show does that),
     * reads screen metrics, wires the menu buttons and finally loads the stored keys. If no
     * LayoutInflater is returned, the early return leaves every view field unset.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        if (inflater == null) {
            return;
        }
        this.rootView = inflater.inflate(R.layout.float_vk_config, null);
        this.windowParams = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        // From Android 8.0 (API 26), apps must use TYPE_APPLICATION_OVERLAY for overlay windows
        // instead of TYPE_PHONE; older versions keep TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0
            this.windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        this.windowParams.format = PixelFormat.RGBA_8888;
        this.windowParams.gravity = Gravity.START | Gravity.TOP;

        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // FLAG_NOT_FOCUSABLE is left out so the window can take key focus and gamepad buttons
        // reach onKey. FLAG_ALT_FOCUSABLE_IM then keeps this focusable window from acting as an
        // input method target.
        this.windowParams.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        ;

        // Being focusable in touch mode lets the root view keep focus after touches, which the key
        // listener needs in order to receive events.
        rootView.setFocusableInTouchMode(true);
        this.rootView.setOnKeyListener(this);
        this.rootView.setOnGenericMotionListener(this);
        Point size = ScreenUtils.getRealScreenSize(activity);
        backGroundWidth = size.x;
        backGroundHeight = size.y;
        this.keySize = ScreenUtils.dpToPx(activity, 42.0f);
        centerPoint = new Point(backGroundWidth / 2, backGroundHeight / 2);
        this.touchSlop = ScreenUtils.dpToPx(activity, 1.0f);
        this.crossLineView = (CrossLineView) this.rootView.findViewById(R.id.crossLine);
        this.menuLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_config_menu);
        this.menuSwitchText = (TextView) this.rootView.findViewById(R.id.tv_btn_menu_switch);
        // Toggles the menu row between visible and GONE and flips the label. menuExpanded starts
        // true, so the first tap hides the menu.
        this.menuSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VirtualKeyFloatWindow.this.menuExpanded) {
                    VirtualKeyFloatWindow.this.menuLayout.setVisibility(View.GONE);
                    VirtualKeyFloatWindow.this.menuSwitchText.setText("↓ 展开菜单");
                    VirtualKeyFloatWindow.this.menuExpanded = false;
                    return;
                }
                VirtualKeyFloatWindow.this.menuLayout.setVisibility(View.VISIBLE);
                VirtualKeyFloatWindow.this.menuSwitchText.setText("↑ 收起菜单");
                VirtualKeyFloatWindow.this.menuExpanded = true;
            }
        });
        this.keyContainer = (FrameLayout) this.rootView.findViewById(R.id.fl_virtua_key);
        this.deleteArea = (FrameLayout) this.rootView.findViewById(R.id.fl_del_area);
        this.rootView.findViewById(R.id.tv_btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindowManager.showSelectConfigWindow(activity, VirtualKeyFloatWindow.this);
            }
        });
        // Starts a new layout that keeps only column 1020 keys, the kind refreshKeyViews otherwise
        // re-creates by default. The keepers are gathered first, then the list is cleared and
        // refilled, so nothing is removed while the list is being iterated.
        this.rootView.findViewById(R.id.tv_btn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<VirtualKey> heldKeys = new ArrayList<>();
                for (VirtualKey bind : VirtualKeyFloatWindow.this.virtualKeys) {
                    if (bind.getColumn() == 1020) {
                        heldKeys.add(bind);
                    }
                }
                VirtualKeyFloatWindow.this.virtualKeys.clear();
                if (heldKeys.size() != 0) {
                    VirtualKeyFloatWindow.this.virtualKeys.addAll(heldKeys);
                }
                VirtualKeyFloatWindow.this.modified = true;
                VirtualKeyFloatWindow.this.refreshKeyViews();
            }
        });
        this.rootView.findViewById(R.id.tv_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindowManager.showSaveConfigWindow(activity, VirtualKeyFloatWindow.this);
            }
        });
        this.rootView.findViewById(R.id.tv_btn_sensibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindowManager.showSensibilityWindowForOwner(activity, VirtualKeyFloatWindow.this);
            }
        });
        // Tapping the delete area closes the editor. When there are unsaved changes the user is
        // asked first: cancel closes without saving, and confirm opens the save window instead of
        // closing.
        this.rootView.findViewById(R.id.fl_del_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modified) {
                    FloatWindowManager.showConfirmDialog(activity, "按键设置有改动，是否保存？", new ConfigDialogHelper.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            closeConfig();
                        }

                        @Override
                        public void onConfirm() {
                            FloatWindowManager.showSaveConfigWindow(activity, VirtualKeyFloatWindow.this);
                        }
                    });
                } else {
                    closeConfig();
                }
            }
        });

        this.reloadKeys();

    }

    /**
     * Rebuilds the working list from KeyConfigManager. The deep copy keeps edits, moves and
     * deletions local until saveConfig applies them. If copying throws, virtualKeys stays the list
     * just cleared, so refreshKeyViews starts from empty and adds only the default joystick.
     */
    private void reloadKeys() {
        //重置数据；
        virtualKeys.clear();
        this.keyContainer.removeAllViews();
        List<VirtualKey> keys = KeyConfigManager.getInstance().getKeys();
        try {
            this.virtualKeys = SerializeUtils.deepCopy(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.refreshKeyViews();

    }


    /**
     * Hides the gamepad and sensibility windows and shows the normal virtual key window and logo
     * window again. It does not save anything, so saving must happen before this is called.
     */
    private void closeConfig() {
        FloatWindowManager.hideGamepadWindow();
        FloatWindowManager.hideSensibilityWindow();
        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showLogoWindow(activity);
    }

    /**
     * Adds the root view only when it has no parent, so repeated calls do nothing. The window is
     * placed at 0,0 each time it is added.
     */
    public void show() {
        if (VirtualKeyFloatWindow.this.rootView.getParent() == null) {
            this.windowParams.x = 0;
            this.windowParams.y = 0;
            this.windowManager.addView(this.rootView, this.windowParams);
        }
    }

    /**
     * Removes the root view only while it is attached, so a second call does nothing.
     */
    public void hide() {
        if (this.rootView.getParent() != null) {
            windowManager.removeView(this.rootView);
        }
    }

    /**
     * Returns false, so generic motion events such as joystick axes are not consumed here.
     */
    @Override
    public boolean onGenericMotion(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Handles gamepad buttons on key-up; down events only record the held main combination key. An
     * unbound button is added at the screen centre. A bound one is flashed on the first release
     * and moved to the centre if the same button is released again straight after. Every path
     * returns true, including unknown keys, so the system never handles these keys.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        FloatLogger.logWithLabel("悬浮窗", "onKey " + keyCode + "," + keyEvent);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //屏蔽返回事件
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            //方向键不处理
            return true;
        }

        int action = keyEvent.getAction();
        // On key-down, only the main combination key is recorded. It is matched by column, and
        // only while a type 4 entry exists in the list.
        if (KeyEvent.ACTION_DOWN == action) {
            VirtualKey combinKey = findCombinKey();
            if (combinKey != null && keyCode == combinKey.getColumn()) {
                this.pressedCombinKeys.add(keyCode);
            }
        } else if (KeyEvent.ACTION_UP == action) {
            FloatLogger.logWithLabel("悬浮窗", "onKeyup " + keyCode);
            String keyName = KeyCodeNames.getGamepadKeyName(keyCode);
            // Buttons that KeyCodeNames has no name for are ignored, so they never create a key.
            if (keyName == null) {
                return true;
            }
            boolean addSingle = true;
            VirtualKey combinKey = findCombinKey();
            // The first branch handles an ordinary press: there is no main combination key, it is
            // not being held, or this release is the main key itself. Otherwise the main key is
            // held, and this button becomes, or is matched against, a sub-combination key.
            if (combinKey == null || !this.pressedCombinKeys.contains(combinKey.getColumn()) || keyCode == combinKey.getColumn()) {
                // If a sub-combination was handled while the main key was held, releasing the main
                // key does not also count as a single press of it.
                if (combinKey != null && keyCode == combinKey.getColumn() && this.combinHandled) {
                    addSingle = false;
                }
                if (addSingle) {
                    // Example: releasing A twice while A is bound. The first checkSingleState sets
                    // pendingSingleKey to A and returns 1, so A flashes. The second finds the same
                    // pending value, resets it to -1 and returns 2, so A moves to the centre.
                    int singleState = checkSingleState(keyCode);
                    if (singleState == 0) {
                        addNewKey(keyCode, keyName);
                    } else if (1 == singleState) {
                        tipRepeatKey(keyCode, false);
                    } else if (2 == singleState) {
                        triggerKeyAction(keyCode, false);
                    }
                }
                // Clears the combination flag for the next hold. pendingSingleKey is also cleared
                // when it points at the main key, so the main key's next single press starts again
                // from the flash step.
                if (combinKey != null && keyCode == combinKey.getColumn() && this.combinHandled) {
                    this.combinHandled = false;
                    if (this.pendingSingleKey == combinKey.getColumn()) {
                        this.pendingSingleKey = -1;
                    }
                }
            } else {
                // Same two-step scheme as for single keys, but matched only against
                // VirtualKeyCombin entries whose combo index is this main key's column.
                int combinState = checkCombinState(combinKey.getColumn(), keyCode);
                if (combinState == 0) {
                    addCombinKey(combinKey.getColumn(), keyCode, keyName);
                } else if (1 == combinState) {
                    tipRepeatKey(keyCode, true);
                } else if (2 == combinState) {
                    triggerKeyAction(keyCode, true);
                }
                // Marks the hold as used, so the main key's own release is not treated as a single
                // press.
                this.combinHandled = true;
            }
            // Releasing the main key ends the hold, so later buttons are treated as single keys
            // again.
            if (combinKey != null && keyCode == combinKey.getColumn()) {
                this.pressedCombinKeys.remove(keyCode);
            }
        }
        return true;
    }

    /**
     * Recreates every key view from virtualKeys. nextTag is first raised above the largest stored
     * row so new keys never reuse a row; rows 2000 and 2005 leave it at 2006. If no column 1020
     * key exists, a default VirtualKeyJoyStick is appended before the views are built, so it gets
     * a view too.
     */
    private void refreshKeyViews() {

        this.keyContainer.removeAllViews();
        this.nextTag = 2000;
        boolean hasLeftJoystrick = false;

        for (VirtualKey bind : this.virtualKeys) {
            if (this.nextTag <= bind.getRow()) {
                this.nextTag = bind.getRow() + 1;//防止tag重复
            }
            if (bind.getColumn() == 1020) {//看有没有首杆
                hasLeftJoystrick = true;
            }

        }
        if (!hasLeftJoystrick) {
            //默认加上摇杆
            VirtualKeyJoyStick virtualKeyJoyStick = new VirtualKeyJoyStick();
            virtualKeyJoyStick.setColumn(1020);
            virtualKeyJoyStick.setRow(this.nextTag++);
            int w = ScreenUtils.dpToPx(activity, 80);
            // The widthPx and heightPx fields hold the key centre in pixels. setupKeyView
            // subtracts half of keySize from them to get the margins.
            virtualKeyJoyStick.setWidthPx(w);
            // Example with keySize 126, w 240 and screen height 1080: the centre lands at x 240, y
            // 714, so setupKeyView gives the view left and top margins of 177 and 651.
            virtualKeyJoyStick.setHeightPx(backGroundHeight - keySize - w);

            this.virtualKeys.add(virtualKeyJoyStick);
        }


        // Each entry gets a view from VirtualKeyViewFactory by column. setupKeyView positions and
        // badges it, and the drag listener is bound to that entry object.
        for (VirtualKey virtualKey : this.virtualKeys) {
            int col = virtualKey.getColumn();
            String gamepadKeyName = KeyCodeNames.getGamepadKeyName(col);
            View keyView = VirtualKeyViewFactory.createVirtualKeyView(virtualKey.getColumn());
            FloatLogger.logWithLabel("悬浮窗", "切换按键,添加新按键 " + col + "," + gamepadKeyName + "," + virtualKey.getRow() + "," + virtualKey.getType() + "," + virtualKey.getWidthPx() + "," + virtualKey.getHeightPx());
            setupKeyView(keyView, virtualKey);
            bindDragListener(keyView, virtualKey);
            this.keyContainer.addView(keyView);
        }
    }

    /**
     * Positions a view by its key's centre and shows the badge for the key's type. Example: centre
     * 900,500 with keySize 126 gives margins 837 and 437. Views for columns 1020 and 1029 keep
     * their badges as created. For other columns the listed badges are hidden first, so calling
     * this again on an existing view, as triggerKeyAction does, clears an earlier one.
     */
    private void setupKeyView(View view, VirtualKey virtualKey) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = this.keySize;
        layoutParams.height = this.keySize;
        layoutParams.leftMargin = (int) (virtualKey.getWidthPx() - (this.keySize / 2));
        layoutParams.topMargin = (int) (virtualKey.getHeightPx() - (this.keySize / 2));
        view.setLayoutParams(layoutParams);
        // The row string links the view to its entry; every later lookup goes through
        // findViewWithTag(row + "").
        view.setTag("" + virtualKey.getRow());
        if (!(virtualKey.getColumn() == 1020 || virtualKey.getColumn() == 1029)) {
            view.findViewById(R.id.tv_click_continue).setVisibility(View.GONE);
            view.findViewById(R.id.iv_stick_left).setVisibility(View.GONE);
            view.findViewById(R.id.iv_stick_right).setVisibility(View.GONE);
            view.findViewById(R.id.tv_num).setVisibility(View.GONE);
            view.findViewById(R.id.iv_combin_main).setVisibility(View.GONE);
            view.findViewById(R.id.tv_cancel_skill).setVisibility(View.GONE);
            view.findViewById(R.id.iv_eye).setVisibility(View.GONE);
            view.findViewById(R.id.v_combin_sub).setVisibility(View.GONE);
            if (virtualKey.getType() == 1) {
                view.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
            } else if (virtualKey.getType() == 2) {
                VirtualKeyBindJoyStick virtualKeyBindJoyStick = (VirtualKeyBindJoyStick) virtualKey;
                // Bind modes 0 and 2 both show the left-stick icon and mode 1 shows the right one;
                // any other mode shows neither.
                if (virtualKeyBindJoyStick.getBindMode() == 0) {
                    view.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                } else if (virtualKeyBindJoyStick.getBindMode() == 1) {
                    view.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
                } else if (virtualKeyBindJoyStick.getBindMode() == 2) {
                    view.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                }
            } else if (virtualKey.getType() == 3) {
                // For two-use keys only the entry with useIndex 1 is labelled 2; the other keeps
                // the text from its layout.
                TextView tvUseTwo = (TextView) view.findViewById(R.id.tv_num);
                tvUseTwo.setVisibility(View.VISIBLE);
                if (((VirtualKeyUseTwo) virtualKey).getUseIndex() == 1) {
                    view.setTag(virtualKey.getRow() + "");
                    tvUseTwo.setText("2");
                }
            } else if (virtualKey.getType() == 4) {
                view.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
            } else if (virtualKey.getType() == 5) {
                view.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
            } else if (virtualKey.getType() == 6) {
                view.findViewById(R.id.iv_eye).setVisibility(View.VISIBLE);
            } else if (virtualKey.getType() == 7) {
                view.findViewById(R.id.v_combin_sub).setVisibility(View.VISIBLE);
            } else if (virtualKey.getType() == 10) {
                // Three-use keys label useIndex 1 as 2 and useIndex 2 as 3; useIndex 0 keeps the
                // text from its layout.
                TextView tvUseThree = (TextView) view.findViewById(R.id.tv_three_num);
                tvUseThree.setVisibility(View.VISIBLE);
                VirtualKeyUseThree virtualKeyUseThree = (VirtualKeyUseThree) virtualKey;
                view.setTag(virtualKey.getRow() + "");
                if (virtualKeyUseThree.getUseIndex() == 1) {
                    tvUseThree.setText("2");
                } else if (virtualKeyUseThree.getUseIndex() == 2) {
                    tvUseThree.setText("3");
                }
            }
        }
    }

    /**
     * Looks the key up again by row, because replaceKeyInList may have put a newer object into the
     * list since the drag listener captured this one.
     */
    private void onKeyViewClick(VirtualKey virtualKey) {
        VirtualKey storedKey = null;

        for (VirtualKey tagVK : virtualKeys) {
            if (tagVK.getRow() == virtualKey.getRow()) {
                storedKey = tagVK;
                break;
            }
        }
        // A sub-combination key, or one no longer in the list, opens no editor. Instead, it and
        // the first main combination key are flashed together.
        if (storedKey == null || storedKey.getType() == 7) {
            stopFlashAnimations();
            View findViewWithTag = this.keyContainer.findViewWithTag(virtualKey.getRow() + "");
            flashView(findViewWithTag);
            //闪烁主组合键；
            for (VirtualKey tagVK2 : this.virtualKeys) {
                if (tagVK2.getType() == 4) {
                    flashView(this.keyContainer.findViewWithTag(tagVK2.getRow() + ""));
                    break;
                }
            }

            return;
        }

        // Columns 1020 and 1029 are cast to VirtualKeyJoyStick, the class addNewKey and
        // refreshKeyViews create for them, and open the joystick window. Every other key opens the
        // generic edit window.
        int col = storedKey.getColumn();
        FloatLogger.logWithLabel("悬浮窗", "onKeyViewClick " + storedKey.getColumn());
        if (col == 1020) {
            FloatWindowManager.showJoystickWindow(activity, this, (VirtualKeyJoyStick) storedKey);
        } else if (col == 1029) {
            FloatWindowManager.showJoystickWindow(activity, this, (VirtualKeyJoyStick) storedKey);
        } else {
            FloatWindowManager.showKeyEditWindow(activity, this, storedKey);
        }
    }

    /**
     * Applies an edited key in place of oldKey, with newKey first taking oldKey's column and
     * centre. A type change goes through switchKey, which gives the key a new row and view and
     * adds or removes partner keys. Changing away from or onto the main combination type asks for
     * confirmation, and cancelling changes nothing. With the same type, the row is kept and the
     * object is swapped in the list.
     */
    public void replaceKey(final VirtualKey oldKey, final VirtualKey newKey) {
        newKey.setColumn(oldKey.getColumn());
        newKey.setWidthPx(oldKey.getWidthPx());
        newKey.setHeightPx(oldKey.getHeightPx());
        if (oldKey.getType() != newKey.getType()) {
            // Leaving the main combination type makes removeKey delete every sub-combination key,
            // so those keys are flashed together with the main key before the user is asked.
            if (oldKey.getType() == 4) {//现有 组合
                //询问是否删除所有组合键
                ConfigDialogHelper.ConfirmCallback confirmCallback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        switchKey(oldKey, newKey);
                        VirtualKeyFloatWindow.this.modified = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                };

                //闪所有相关按键
                this.flashKeyByTag(oldKey.getRow());
                for (VirtualKey bind : this.virtualKeys) {
                    if (bind.getType() == 7) {
                        this.flashKeyByTag(bind.getRow());
                    }
                }

                String oldKeyName = KeyCodeNames.getGamepadKeyName(oldKey.getColumn());
                FloatWindowManager.showConfirmDialog(activity, oldKeyName + "键之前的设置为定义组合键，如更换设置将会删除所有组合键，是否继续？", confirmCallback);


                return;

            }
            // Only one main combination key may exist; if another one is present, the user is
            // asked whether to move the role to this key.
            if (newKey.getType() == 4) {
                //只支持一个主组合键
                ConfigDialogHelper.ConfirmCallback confirmCallback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // On confirm, every sub-combination key is repointed to this key's column.
                        // The old main key is removed from the list and the container directly,
                        // because removeKey would also delete the subs. Then the switch runs.
                        VirtualKey oldCombinKey = null;
                        for (VirtualKey bind : VirtualKeyFloatWindow.this.virtualKeys) {
                            if (bind.getType() == 4) {
                                oldCombinKey = bind;
                            } else if (bind.getType() == 7) {
                                ((VirtualKeyCombin) bind).setComboIndex(oldKey.getColumn());
                            }
                        }
                        if (oldCombinKey != null) {
                            VirtualKeyFloatWindow.this.virtualKeys.remove(oldCombinKey);
                            FrameLayout frameLayout = VirtualKeyFloatWindow.this.keyContainer;
                            frameLayout.removeView(frameLayout.findViewWithTag(oldCombinKey.getRow() + ""));
                        }
                        switchKey(oldKey, newKey);
                        VirtualKeyFloatWindow.this.modified = true;
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                // This search is only used to decide whether a dialog is needed, and to name and
                // flash the current main key.
                VirtualKey oldCombinKey = null;
                for (VirtualKey bind : this.virtualKeys) {
                    if (bind.getType() == 4) {
                        oldCombinKey = bind;
                        break;
                    }
                }
                if (oldCombinKey != null) {
                    String oldCombinKeyName = KeyCodeNames.getGamepadKeyName(oldCombinKey.getColumn());
                    String keyName = KeyCodeNames.getGamepadKeyName(oldKey.getColumn());
                    this.flashKeyByTag(oldCombinKey.getRow());
                    this.flashKeyByTag(oldKey.getRow());
                    FloatWindowManager.showConfirmDialog(activity, oldCombinKeyName + "键的按键设置已经是定义组合键，是否改成" + keyName + "键？", confirmCallback);
                    return;
                }
            }


            // Reached with no dialog when neither the old nor the new type is 4, or when the new
            // type is 4 and none existed yet.
            switchKey(oldKey, newKey);
            this.modified = true;

        } else {
            //属性变化
            newKey.setRow(oldKey.getRow());
            // For the same type, modified is set only when the repeat count or the stick bind mode
            // changed. Any other same-type edit is swapped into the list without marking the
            // layout as changed.
            if (newKey.getType() == 1) {//连点器
                if (((VirtualKeyContinue) newKey).getContinueCount() != ((VirtualKeyContinue) oldKey).getContinueCount()) {
                    this.modified = true;
                }
            } else if (newKey.getType() == 2) {//摇杆
                int bindMode = ((VirtualKeyBindJoyStick) newKey).getBindMode();
                if (bindMode != ((VirtualKeyBindJoyStick) oldKey).getBindMode()) {
                    this.modified = true;
                    View findViewWithTag = this.keyContainer.findViewWithTag(newKey.getRow() + "");
                    // Only the icons are updated because the view keeps its row. A missing view is
                    // skipped, and mode 2 leaves the icons as they were.
                    if (findViewWithTag == null) {
                    } else if (bindMode == 0) {
                        findViewWithTag.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                        findViewWithTag.findViewById(R.id.iv_stick_right).setVisibility(View.GONE);
                    } else if (bindMode == 1) {
                        findViewWithTag.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
                        findViewWithTag.findViewById(R.id.iv_stick_left).setVisibility(View.GONE);
                    }
                }
            }

            //属性加到虚拟按键
            replaceKeyInList(newKey);
        }


    }

    /**
     * Each view gets its own listener instance, so the down and last positions belong to that
     * view's gesture only. Raw screen coordinates are used because the view moves during the drag,
     * which would shift coordinates measured relative to it.
     */
    private void bindDragListener(View view, final VirtualKey virtualKey) {
        //通过ontouch事件实现拖拽按键
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX;
            private float downRawY;
            private int lastRawX;
            private int lastRawY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch cancels any pending second press, so the next gamepad press
                        // on a bound key flashes it again instead of recentring it.
                        VirtualKeyFloatWindow.this.pendingCombinKey = -1;
                        VirtualKeyFloatWindow.this.pendingSingleKey = -1;
                        view.bringToFront();
                        lastRawX = (int) motionEvent.getRawX();
                        lastRawY = (int) motionEvent.getRawY();
                        downRawX = lastRawX;
                        downRawY = lastRawY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int rawX = (int) motionEvent.getRawX();
                        int rawY = (int) motionEvent.getRawY();
                        // The step is measured from the last event rather than from the down
                        // point, because lastRawX and lastRawY are updated after every move.
                        int dx = rawX - this.lastRawX;
                        int dy = rawY - this.lastRawY;
                        int left = view.getLeft() + dx;
                        int top = view.getTop() + dy;
                        int right = dx + view.getRight();
                        int bottom = view.getBottom() + dy;
                        // Clamping keeps the whole key on screen by sliding the opposite edge with
                        // it, so the size stays keySize. Example: left -5, right 121 becomes 0,
                        // 126; on a 1080 wide screen, right 1100 pulls left back by 20.
                        if (left <= 0) {
                            int shift = -left;
                            left = 0;
                            right += shift;
                        }
                        if (top <= 0) {
                            int shift = -top;
                            top = 0;
                            bottom += shift;
                        }
                        if (right >= backGroundWidth) {
                            left += -(right - backGroundWidth);
                            right = backGroundWidth;
                        }
                        if (bottom >= backGroundHeight) {
                            top += -(bottom - backGroundHeight);
                            bottom = backGroundHeight;
                        }
                        // layout() moves the view at once, and the margins set below keep it there
                        // when the container lays out again.
                        view.layout(left, top, right, bottom);
                        // The cross lines appear only once both x and y differ from the down
                        // point, and they follow the key's centre.
                        if (!(this.downRawX == ((float) rawX) || this.downRawY == ((float) rawY))) {
                            crossLineView.setVisibility(View.VISIBLE);
                            crossLineView.setPosition(((right - left) / 2) + left, ((bottom - top) / 2) + top);
                        }
                        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = left;
                        layoutParams.topMargin = top;
                        view.setLayoutParams(layoutParams);
                        this.lastRawX = rawX;
                        this.lastRawY = rawY;
                        // The delete area's screen rectangle is tested against the key's bounds;
                        // the area is highlighted while they overlap and reset to transparent
                        // otherwise.
                        int[] area = new int[2];
                        VirtualKeyFloatWindow.this.deleteArea.getLocationOnScreen(area);
                        if (new Rect(area[0], area[1], area[0] + VirtualKeyFloatWindow.this.deleteArea.getWidth(), area[1] + VirtualKeyFloatWindow.this.deleteArea.getHeight()).intersect(new Rect(left, top, right, bottom))) {
                            VirtualKeyFloatWindow.this.deleteArea.setBackground(VirtualKeyFloatWindow.this.activity.getResources().getDrawable(R.drawable.bg_round_right_delete));
                        } else {
                            VirtualKeyFloatWindow.this.deleteArea.setBackgroundColor(VirtualKeyFloatWindow.this.activity.getResources().getColor(R.color.transparent));
                        }
                        break;
                    // On release, a drop on the delete area is checked first, then a tap: the key
                    // is removed, or a move under touchSlop on both axes opens its editor.
                    // Anything else stores the new centre, for example left 100, top 200 and size
                    // 126 give 163, 263.
                    case MotionEvent.ACTION_UP:
                        VirtualKeyFloatWindow.this.crossLineView.setVisibility(View.GONE);
                        int[] areaLocation = new int[2];
                        VirtualKeyFloatWindow.this.deleteArea.getLocationOnScreen(areaLocation);
                        Rect rect = new Rect(areaLocation[0], areaLocation[1], areaLocation[0] + VirtualKeyFloatWindow.this.deleteArea.getWidth(), areaLocation[1] + VirtualKeyFloatWindow.this.deleteArea.getHeight());
                        int left2 = view.getLeft();
                        int top2 = view.getTop();
                        if (rect.intersect(new Rect(left2, top2, view.getRight(), view.getBottom()))) {
                            modified = true;
                            VirtualKeyFloatWindow.this.removeKey(virtualKey);
                            VirtualKeyFloatWindow.this.deleteArea.setBackgroundColor(VirtualKeyFloatWindow.this.activity.getResources().getColor(R.color.transparent));
                        } else if (Math.abs(this.downRawX - motionEvent.getRawX()) < ((float) VirtualKeyFloatWindow.this.touchSlop) && Math.abs(this.downRawY - motionEvent.getRawY()) < ((float) VirtualKeyFloatWindow.this.touchSlop)) {
                            VirtualKeyFloatWindow.this.onKeyViewClick(virtualKey);
                        } else {
                            int left3 = view.getLeft();
                            int top3 = view.getTop();
                            int right2 = view.getRight();
                            int bottom2 = view.getBottom();
                            int centerX = left3 + ((right2 - left3) / 2);
                            updateKeyPosition(virtualKey.getRow(), centerX, top3 + ((bottom2 - top3) / 2));
                            break;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Replaces oldKey with a fresh view and entry for newkey at the same centre. The new key takes
     * nextTag as its row instead of oldKey's, so its view tag changes too. Two-use and three-use
     * types also get partner entries and views placed beside it, each with its own row.
     */
    private void switchKey(VirtualKey oldKey, VirtualKey newkey) {
        // removeKey runs first, so partner or sub-combination keys of the old type are gone before
        // new ones are added.
        removeKey(oldKey);

        int column = oldKey.getColumn();
        String gamepadKeyName = KeyCodeNames.getGamepadKeyName(column);
        View gameView = VirtualKeyViewFactory.createVirtualKeyView(oldKey.getColumn());
        FloatLogger.logWithLabel("悬浮窗", "切换按键,添加新按键 " + column + "," + gamepadKeyName + "," + this.nextTag + "," + oldKey.getWidthPx() + "," + oldKey.getHeightPx());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = this.keySize;
        layoutParams.height = this.keySize;
        layoutParams.leftMargin = (int) (oldKey.getWidthPx() - (this.keySize / 2));
        layoutParams.topMargin = (int) (oldKey.getHeightPx() - (this.keySize / 2));
        gameView.setLayoutParams(layoutParams);
        gameView.setTag(this.nextTag + "");
        newkey.setColumn(column);
        newkey.setRow(this.nextTag);
        newkey.setWidthPx(oldKey.getWidthPx());
        newkey.setHeightPx(oldKey.getHeightPx());
        newkey.setType(newkey.getType());
        this.nextTag++;
        this.virtualKeys.add(newkey);
        bindDragListener(gameView, newkey);
        this.keyContainer.addView(gameView);
        // Badges are set directly here because this view is not passed through setupKeyView.
        if (newkey.getType() == 1) {
            gameView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
        } else if (newkey.getType() == 2) {
            VirtualKeyBindJoyStick virtualKeyBindJoyStick = (VirtualKeyBindJoyStick) newkey;
            if (virtualKeyBindJoyStick.getBindMode() == 0) {
                gameView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
            } else if (virtualKeyBindJoyStick.getBindMode() == 1) {
                gameView.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
            }
        } else if (newkey.getType() == 3) {
            gameView.findViewById(R.id.tv_num).setVisibility(View.VISIBLE);
            View secondView = VirtualKeyViewFactory.createVirtualKeyView(oldKey.getColumn());
            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.width = this.keySize;
            layoutParams2.height = this.keySize;
            // The second key sits one key width plus 15dp to the right; if that would pass the
            // right edge, it goes the same distance to the left. Example with keySize 126, 15dp as
            // 45 and centre 900: margin 837 becomes 1008, and since 1008 + 126 > 1080 on a 1080
            // wide screen, it becomes 666.
            int margin = ((int) (oldKey.getWidthPx() - (this.keySize / 2))) + this.keySize + ScreenUtils.dpToPx(this.activity, 15.0f);
            if (this.keySize + margin > this.backGroundWidth) {
                margin = ((int) (oldKey.getWidthPx() - (this.keySize / 2))) - this.keySize - ScreenUtils.dpToPx(this.activity, 15.0f);
            }
            layoutParams2.leftMargin = margin;
            layoutParams2.topMargin = (int) (oldKey.getHeightPx() - (this.keySize / 2));
            secondView.setLayoutParams(layoutParams2);
            int secondTag = this.nextTag;
            this.nextTag = secondTag + 1;
            String secondTagText = "" + secondTag;
            FloatLogger.logWithLabel("悬浮窗", "额外添加第二按键 " + column + "," + gamepadKeyName + "," + secondTag + "," + secondTagText);
            secondView.setTag(secondTagText);
            TextView textView = (TextView) secondView.findViewById(R.id.tv_num);
            textView.setVisibility(View.VISIBLE);
            textView.setText("2");
            // The partner is a VirtualKeyUseTwo with useIndex 1, labelled 2, and its centre is its
            // margin plus keySize / 2.
            VirtualKeyUseTwo virtualKeyUseTwo = new VirtualKeyUseTwo(3);
            virtualKeyUseTwo.setColumn(column);
            virtualKeyUseTwo.setRow(secondTag);
            virtualKeyUseTwo.setWidthPx((float) (margin + (this.keySize / 2)));
            virtualKeyUseTwo.setHeightPx(oldKey.getHeightPx());
            virtualKeyUseTwo.setType(newkey.getType());
            virtualKeyUseTwo.setUseIndex(1);
            this.virtualKeys.add(virtualKeyUseTwo);
            bindDragListener(secondView, virtualKeyUseTwo);
            this.keyContainer.addView(secondView);
        } else if (newkey.getType() == 4) {
            gameView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
        } else if (newkey.getType() == 5) {
            gameView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
        } else if (newkey.getType() == 6) {
            gameView.findViewById(R.id.iv_eye).setVisibility(View.VISIBLE);
        } else if (newkey.getType() == 10) {
            gameView.findViewById(R.id.tv_three_num).setVisibility(View.VISIBLE);
            View secondView = VirtualKeyViewFactory.createVirtualKeyView(oldKey.getColumn());
            LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams3.width = this.keySize;
            layoutParams3.height = this.keySize;
            // The far key is placed two widths plus 30dp away and flips to the left when it would
            // leave the screen. The middle key sits one width plus 15dp back from the far key.
            // Example with keySize 126 and 15dp as 45 from margin 837: far 1179 and middle 1008.
            // On a 1080 wide screen these become 495 and 666.
            int margin = ((int) (oldKey.getWidthPx() - (this.keySize / 2))) + (this.keySize * 2) + ScreenUtils.dpToPx(this.activity, 30.0f);
            boolean placedRight = true;
            if (this.keySize + margin > this.backGroundWidth) {
                margin = ((int) (oldKey.getWidthPx() - (this.keySize / 2))) - (this.keySize * 2) - ScreenUtils.dpToPx(this.activity, 30.0f);
                placedRight = false;
            }
            layoutParams3.leftMargin = margin;
            layoutParams3.topMargin = (int) (oldKey.getHeightPx() - (this.keySize / 2));
            secondView.setLayoutParams(layoutParams3);
            int secondTag = this.nextTag;
            this.nextTag = secondTag + 1;
            String secondTagText = "" + secondTag;
            FloatLogger.logWithLabel("悬浮窗", "额外添加第二按键 " + column + "," + gamepadKeyName + "," + secondTag + "," + secondTagText);
            secondView.setTag(secondTagText);
            TextView textView2 = (TextView) secondView.findViewById(R.id.tv_three_num);
            textView2.setVisibility(View.VISIBLE);
            textView2.setText("3");
            // The far key gets useIndex 2 and label 3 and the middle key useIndex 1 and label 2,
            // which is how setupKeyView labels them when the layout is rebuilt.
            VirtualKeyUseThree virtualKeyUseThree = new VirtualKeyUseThree();
            virtualKeyUseThree.setColumn(column);
            virtualKeyUseThree.setRow(secondTag);
            virtualKeyUseThree.setWidthPx((float) (margin + (this.keySize / 2)));
            virtualKeyUseThree.setHeightPx(oldKey.getHeightPx());
            virtualKeyUseThree.setType(newkey.getType());
            virtualKeyUseThree.setUseIndex(2);
            this.virtualKeys.add(virtualKeyUseThree);
            bindDragListener(secondView, virtualKeyUseThree);
            this.keyContainer.addView(secondView);
            View thirdView = VirtualKeyViewFactory.createVirtualKeyView(oldKey.getColumn());
            LayoutParams layoutParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams4.width = this.keySize;
            layoutParams4.height = this.keySize;
            layoutParams4.topMargin = (int) (oldKey.getHeightPx() - (this.keySize / 2));
            if (placedRight) {
                layoutParams4.leftMargin = (layoutParams3.leftMargin - this.keySize) - ScreenUtils.dpToPx(this.activity, 15.0f);
            } else {
                layoutParams4.leftMargin = layoutParams3.leftMargin + this.keySize + ScreenUtils.dpToPx(this.activity, 15.0f);
            }
            thirdView.setLayoutParams(layoutParams4);
            int thirdTag = this.nextTag;
            this.nextTag = thirdTag + 1;
            String thirdTagText = "" + thirdTag;
            FloatLogger.logWithLabel("悬浮窗", "额外添加第三按键 " + column + "," + gamepadKeyName + "," + thirdTag + "," + thirdTagText);
            thirdView.setTag(thirdTagText);
            TextView textView3 = (TextView) thirdView.findViewById(R.id.tv_three_num);
            textView3.setVisibility(View.VISIBLE);
            textView3.setText("2");
            VirtualKeyUseThree virtualKeyUseThree2 = new VirtualKeyUseThree();
            virtualKeyUseThree2.setColumn(column);
            virtualKeyUseThree2.setRow(thirdTag);
            virtualKeyUseThree2.setWidthPx((float) (layoutParams4.leftMargin + (this.keySize / 2)));
            virtualKeyUseThree2.setHeightPx(oldKey.getHeightPx());
            virtualKeyUseThree2.setType(newkey.getType());
            virtualKeyUseThree2.setUseIndex(1);
            this.virtualKeys.add(virtualKeyUseThree2);
            bindDragListener(thirdView, virtualKeyUseThree2);
            this.keyContainer.addView(thirdView);
        }

    }

    /**
     * Removes the entry with this key's row and its view, then the partners tied to its type. For
     * a VirtualKeyUseTwo that is the first other type 3 entry of the same column, for a main
     * combination key every type 7 entry, and for a VirtualKeyUseThree every remaining type 10
     * entry of the same column.
     */
    private void removeKey(VirtualKey virtualKey) {
        int row = virtualKey.getRow();
        // The loop breaks right after the removal, so the for-each never continues over the
        // changed list.
        for (VirtualKey virtualKey3 : this.virtualKeys) {
            if (virtualKey3.getRow() == row) {
                this.virtualKeys.remove(virtualKey3);
                break;
            }
        }
        String tag = row + "";
        View keyView = this.keyContainer.findViewWithTag(tag);
        FloatLogger.logWithLabel("悬浮窗", "删除 keyview " + tag + "," + tag);
        if (keyView != null) {
            this.keyContainer.removeView(keyView);
        }

        // switchKey creates exactly one partner for a two-use key, so the method returns as soon
        // as it has removed the first match.
        if (virtualKey.getType() == 3 && (virtualKey instanceof VirtualKeyUseTwo)) {
            int column = virtualKey.getColumn();
            for (VirtualKey virtualKey4 : this.virtualKeys) {
                if (column == virtualKey4.getColumn() && virtualKey4.getType() == 3) {
                    this.virtualKeys.remove(virtualKey4);
                    String partnerTag = virtualKey4.getRow() + "";
                    View partnerView = this.keyContainer.findViewWithTag(partnerTag);
                    FloatLogger.logWithLabel("悬浮窗", "删除 subVkTag " + partnerTag + "," + partnerView);
                    if (partnerView != null) {
                        this.keyContainer.removeView(partnerView);
                    }
                    return;
                }
            }
        } else if (virtualKey.getType() == 4) {
            // Sub-combination entries are collected first and removed after the loop, so the list
            // is not changed while it is being iterated.
            ArrayList<VirtualKey> subKeys = new ArrayList<>();
            for (VirtualKey bind : this.virtualKeys) {
                if (bind.getType() == 7) {
                    View subView = this.keyContainer.findViewWithTag(bind.getRow() + "");
                    if (subView != null) {
                        this.keyContainer.removeView(subView);
                    }
                    subKeys.add(bind);
                    FloatLogger.logWithLabel("悬浮窗", "删除 子组合键 " + bind.getRow());
                }
            }
            for (VirtualKey virtualKey6 : subKeys) {
                this.virtualKeys.remove(virtualKey6);
            }
        } else if (virtualKey.getType() == 10 && (virtualKey instanceof VirtualKeyUseThree)) {
            int column2 = virtualKey.getColumn();
            ArrayList<VirtualKey> threeUseKeys = new ArrayList<>();
            for (VirtualKey bind : this.virtualKeys) {
                if (column2 == bind.getColumn() && bind.getType() == 10) {
                    threeUseKeys.add(bind);
                }
            }
            if (threeUseKeys != null) {
                for (VirtualKey virtualKey7 : threeUseKeys) {
                    this.virtualKeys.remove(virtualKey7);
                    View threeUseView = this.keyContainer.findViewWithTag(virtualKey7.getRow() + "");
                    FloatLogger.logWithLabel("悬浮窗", "删除 一键三用 " + virtualKey7.getRow() + "," + virtualKey7.getColumn() + "," + threeUseView);
                    if (threeUseView != null) {
                        this.keyContainer.removeView(threeUseView);
                    }
                }
            }
        }

    }

    /**
     * Stops every flash started by flashView and forgets them, so each new flash starts from an
     * empty set. setFrame is not one of AnimationDrawable's public methods, so it is reached
     * through Reflector.
     */
    private void stopFlashAnimations() {
        for (AnimationDrawable animation : this.flashAnimations) {
            if (animation != null && animation.isRunning()) {
                animation.stop();
                // 停在最后一帧
                Reflector.of(animation).call("setFrame", Integer.valueOf(animation.getNumberOfFrames() - 1), true, false);
            }
        }
        this.flashAnimations.clear();
    }

    /**
     * Replaces the view's background with the flash drawable and starts it, recording it so
     * stopFlashAnimations can stop it later. A null view, which findViewWithTag returns for a
     * missing row, is ignored.
     */
    private void flashView(View view) {
        if (view != null) {
            view.bringToFront();
            view.setBackground(this.activity.getResources().getDrawable(R.drawable.keyview_flash));
            AnimationDrawable animationDrawable = (AnimationDrawable) view.getBackground();
            this.flashAnimations.add(animationDrawable);
            animationDrawable.start();
            FloatLogger.logWithLabel("悬浮窗", "imgRecycleAnimation.start()");
        }
    }

    /**
     * Flashes the view whose tag is this row, if one exists.
     */
    private void flashKeyByTag(int row) {
        flashView(this.keyContainer.findViewWithTag(row + ""));
    }

    /**
     * Shows which keys a pressed button is already bound to, after clearing earlier flashes. With
     * combin true only sub-combination entries of that column match, otherwise only non-sub
     * entries, so a button bound both ways is flashed in the role being pressed.
     */
    private void tipRepeatKey(int column, boolean combin) {
        FloatLogger.logWithLabel("悬浮窗", "tipVirtualKeyRepeat run ");
        stopFlashAnimations();
        for (VirtualKey tagVK : this.virtualKeys) {
            boolean matched = combin ? tagVK.getColumn() == column && tagVK.getType() == 7 : tagVK.getColumn() == column && tagVK.getType() != 7;
            if (matched) {
                int row = tagVK.getRow();
                flashView(this.keyContainer.findViewWithTag(row + ""));
            }
        }
    }


    /**
     * Returns 0 when no sub-combination entry exists for this main key and button, 1 on the first
     * press that finds one, and 2 when the same button is found twice in a row. pendingCombinKey
     * holds the last button found and is reset on 0 or 2, so a third press counts as a first press
     * again.
     */
    private int checkCombinState(int comboIndex, int column) {
        for (VirtualKey bind : this.virtualKeys) {
            if ((bind instanceof VirtualKeyCombin) && bind.getColumn() == column && ((VirtualKeyCombin) bind).getComboIndex() == comboIndex) {
                if (this.pendingCombinKey == column) {
                    this.pendingCombinKey = -1;
                    return 2;
                }
                this.pendingCombinKey = column;
                return 1;
            }
        }
        this.pendingCombinKey = -1;
        return 0;
    }

    /**
     * Same scheme as checkCombinState, using pendingSingleKey and any entry of the column that is
     * not a sub-combination key, whatever its type.
     */
    private int checkSingleState(int column) {
        for (VirtualKey bind : this.virtualKeys) {
            if (bind.getColumn() == column && bind.getType() != 7) {
                if (this.pendingSingleKey == column) {
                    this.pendingSingleKey = -1;
                    return 2;
                }
                this.pendingSingleKey = column;
                return 1;
            }
        }
        this.pendingSingleKey = -1;
        return 0;
    }

    /**
     * Returns the first main combination entry, or null. replaceKey removes the old main key
     * before another takes the role, so at most one is kept through that path.
     */
    private VirtualKey findCombinKey() {
        for (VirtualKey bind : virtualKeys) {
            if (bind.getType() == 4) {
                return bind;
            }
        }
        return null;
    }

    /**
     * Adds a plain single-press key for a newly pressed button, at the screen centre with the next
     * free row. The margins (width - keySize) / 2 equal the centre minus keySize / 2: width 2400
     * and keySize 126 give 1137 both ways. Columns 1020 and 1029 are rebuilt as VirtualKeyJoyStick
     * from the plain key, so later joystick casts hold.
     */
    private void addNewKey(int column, String keyName) {
        View gameView = VirtualKeyViewFactory.createVirtualKeyView(column);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = this.keySize;
        layoutParams.height = this.keySize;
        layoutParams.leftMargin = (backGroundWidth - this.keySize) / 2;
        layoutParams.topMargin = (backGroundHeight - this.keySize) / 2;
        gameView.setLayoutParams(layoutParams);
        gameView.setTag(this.nextTag + "");
        FloatLogger.logWithLabel("悬浮窗", "添加新按键 " + column + "," + keyName + "," + this.nextTag);
        VirtualKey vk = new VirtualKey();
        vk.setColumn(column);
        vk.setRow(this.nextTag);
        vk.setWidthPx(this.centerPoint.x);
        vk.setHeightPx(this.centerPoint.y);
        vk.setType(0);//0、单击；1、连点；2、摇杆；3、双用；4、顶层组合；7、子组合
        this.nextTag++;
        if (column == 1020) {
            vk = new VirtualKeyJoyStick(vk);
        } else if (column == 1029) {
            vk = new VirtualKeyJoyStick(vk);
        }

        this.virtualKeys.add(vk);
        bindDragListener(gameView, vk);
        this.keyContainer.addView(gameView);
        modified = true;
    }

    /**
     * Adds a sub-combination key for a button pressed while the main combination key is held.
     * VirtualKeyCombin stores the main key's column as its combo index, which checkCombinState
     * matches on. It starts at the screen centre with the sub badge already shown, because no
     * setupKeyView call follows.
     */
    private void addCombinKey(int comboIndex, int column, String keyName) {
        View gameView = VirtualKeyViewFactory.createVirtualKeyView(column);
        gameView.findViewById(R.id.v_combin_sub).setVisibility(View.VISIBLE);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = this.keySize;
        layoutParams.height = this.keySize;
        layoutParams.leftMargin = (backGroundWidth - this.keySize) / 2;
        layoutParams.topMargin = (backGroundHeight - this.keySize) / 2;
        gameView.setLayoutParams(layoutParams);
        gameView.setTag(this.nextTag + "");
        FloatLogger.logWithLabel("悬浮窗", "添加新子组合按键 " + column + "," + keyName + "," + this.nextTag);
        VirtualKeyCombin virtualKeyCombin = new VirtualKeyCombin(comboIndex);
        virtualKeyCombin.setColumn(column);
        virtualKeyCombin.setRow(this.nextTag);
        virtualKeyCombin.setWidthPx(this.centerPoint.x);
        virtualKeyCombin.setHeightPx(this.centerPoint.y);
        this.nextTag++;
        this.virtualKeys.add(virtualKeyCombin);
        bindDragListener(gameView, virtualKeyCombin);
        this.keyContainer.addView(gameView);
        this.modified = true;
    }

    /**
     * Stores a dragged key's new centre on the entry with that row and marks the layout as
     * modified; an unknown row changes nothing.
     */
    private void updateKeyPosition(int row, int centerX, int centerY) {

        for (VirtualKey virtualKey : this.virtualKeys) {

            if (virtualKey.getRow() == row) {

                virtualKey.setWidthPx(centerX);
                virtualKey.setHeightPx(centerY);
                FloatLogger.logWithLabel("悬浮窗", "更新 位置信息 " + row + "->" + centerX + "," + centerY);
                this.modified = true;
                return;
            }
        }
    }

    /**
     * Puts newKey into the slot holding the same row, keeping list order, so newKey must already
     * carry the old row, as replaceKey sets before calling. If no entry has that row, the list is
     * unchanged.
     */
    private void replaceKeyInList(VirtualKey newKey) {
        //属性加到虚拟按键
        int size = this.virtualKeys.size();
        for (int i = 0; i < size; i++) {
            if (virtualKeys.get(i).getRow() == newKey.getRow()) {
                this.virtualKeys.set(i, newKey);
                return;
            }
        }
    }


    /**
     * Handles the second press of a bound button. Each matching key that has a view is brought to
     * the front and moved to the screen centre so it can be found and dragged; a key already at
     * the centre is flashed instead. setupKeyView re-applies margins and badges to the existing
     * view, and its drag listener stays bound.
     */
    private void triggerKeyAction(int column, boolean combin) {
        stopFlashAnimations();
        for (VirtualKey tagVK : this.virtualKeys) {
            boolean matched = false;
            if (combin ? tagVK.getColumn() == column && tagVK.getType() == 7 : tagVK.getColumn() == column && tagVK.getType() != 7) {
                matched = true;
            }
            if (matched) {
                int rowTag = tagVK.getRow();
                View tagView = this.keyContainer.findViewWithTag(rowTag + "");
                if (tagView != null) {
                    tagView.bringToFront();
                    // The stored float centre is compared exactly with the integer centre, so only
                    // a key still exactly where addNewKey or a previous recentre put it counts as
                    // centred.
                    if (tagVK.getWidthPx() == this.centerPoint.x && tagVK.getHeightPx() == this.centerPoint.y) {
                        flashView(tagView);
                    } else {
                        tagVK.setWidthPx(this.centerPoint.x);
                        tagVK.setHeightPx(this.centerPoint.y);
                        setupKeyView(tagView, tagVK);
                        tagView.bringToFront();
                        modified = true;
                    }
                }
            }
        }

    }

    /**
     * Hands the working list to KeyConfigManager under the given name, saves that configuration,
     * then returns to the normal key and logo windows.
     */
    public void saveConfig(String configName) {
        KeyConfigManager.getInstance().applyKeys(configName, this.virtualKeys);
        KeyConfigManager.getInstance().saveConfig(configName);
        closeConfig();

        FloatWindowManager.showVirtualKeyWindow(activity);
        FloatWindowManager.showLogoWindow(activity);

    }

    /**
     * Animations started by flashView and not yet stopped; stopFlashAnimations empties the list.
     */
    List<AnimationDrawable> flashAnimations;
    /**
     * Next unused row. It starts at 2000, refreshKeyViews raises it above every stored row, and
     * each new key or partner takes it and then increments it.
     */
    private int nextTag;
    /**
     * Button found by the last checkCombinState hit, or -1. A repeated release of that same button
     * while it is set means recentre rather than flash.
     */
    private int pendingCombinKey;
    /**
     * Counterpart of pendingCombinKey for single keys. Touching any key view clears it, and
     * releasing the main key after a combination clears it when it holds the main key's column.
     */
    private int pendingSingleKey;

}
