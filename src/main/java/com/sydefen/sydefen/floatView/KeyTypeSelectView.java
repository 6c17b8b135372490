/*
 * Shows a full-screen overlay window where the user picks how one gamepad-mapped virtual key
 * behaves and tunes that behaviour before confirming. The constructor inflates the layout and
 * preselects the source key's current type, and show and hide attach and detach the root view
 * through the WindowManager. Each tap on a type item calls selectType, which builds selectedKey as
 * a new key of that type, copies settings from the source key when it already has that type, and
 * wires the visible settings panel to edit selectedKey directly. Confirming hands both keys to the
 * owner and then dismisses; the back key and the close button dismiss without handing anything
 * over.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyBindJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;

/**
 * 虚拟按键方式选择界面
 */
public class KeyTypeSelectView implements View.OnClickListener, View.OnKeyListener {

    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;

    ScrollView scrollContainer;
    TextView okButton;
    TextView menuType0, menuType1, menuType2, menuType3, menuType4, menuType5, menuType10;
    LinearLayout descPanel0, descPanel1, descPanel2, descPanel3, descPanel4, descPanel5, descPanel10;
    /**
     * Starts at -1 so that the first selectType call, made from initView, never hits the same-type
     * early return and always builds selectedKey.
     */
    int currentType = -1;
    /**
     * Typed as Object because confirm accepts either a VirtualKeyFloatWindow or a FloatKeyConfig
     * and checks which one at runtime.
     */
    Object owner;
    /**
     * sourceKey is the key being edited and is never modified here; selectedKey is the replacement
     * built by selectType and edited by the panel controls until confirm passes it on.
     */
    VirtualKey sourceKey, selectedKey;

    /**
     * Builds the whole view at once, so the window can be shown without further setup; selectKey
     * must be non-null because initView reads its type and column.
     */
    public KeyTypeSelectView(Activity act, Object owner, VirtualKey selectKey) {
        this.activity = act;
        this.owner = owner;
        this.sourceKey = selectKey;
        initView();
    }

    private void initView() {
        final LayoutInflater li = LayoutInflater.from(activity);
        // Returns before anything is built when no inflater is obtained, which leaves rootView and
        // every view field null.
        if (li == null) {
            return;
        }

        rootView = li.inflate(R.layout.float_select_key_type, null);
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on, while older releases use
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        //设置背景颜色透明
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        //不与输入法交互，不弹出软键盘
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        rootView.setFocusableInTouchMode(true);//获取焦点
        rootView.setOnKeyListener(this);

        scrollContainer = rootView.findViewById(R.id.scrollView);
        okButton = rootView.findViewById(R.id.tv_btn_ok);
        okButton.setOnClickListener(this);
        menuType0 = rootView.findViewById(R.id.tv_menu_type_0);
        menuType1 = rootView.findViewById(R.id.tv_menu_type_1);
        menuType2 = rootView.findViewById(R.id.tv_menu_type_2);
        menuType3 = rootView.findViewById(R.id.tv_menu_type_3);
        menuType4 = rootView.findViewById(R.id.tv_menu_type_4);
        menuType5 = rootView.findViewById(R.id.tv_menu_type_5);
        menuType10 = rootView.findViewById(R.id.tv_menu_type_10);
        menuType0.setOnClickListener(this);
        menuType1.setOnClickListener(this);
        menuType2.setOnClickListener(this);
        menuType3.setOnClickListener(this);
        menuType4.setOnClickListener(this);
        menuType5.setOnClickListener(this);
        menuType10.setOnClickListener(this);
        descPanel0 = rootView.findViewById(R.id.ll_type_desc_0);
        descPanel1 = rootView.findViewById(R.id.ll_type_desc_1);
        descPanel2 = rootView.findViewById(R.id.ll_type_desc_2);
        descPanel3 = rootView.findViewById(R.id.ll_type_desc_3);
        descPanel4 = rootView.findViewById(R.id.ll_type_desc_4);
        descPanel5 = rootView.findViewById(R.id.ll_type_desc_5);
        descPanel10 = rootView.findViewById(R.id.ll_type_desc_10);

        // Called with init true so the item of the key's current type is scrolled into view; the
        // menu views must already be looked up at this point.
        selectType(sourceKey.getType(), true);

        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(this);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        // The title joins the display name of the source key's gamepad column with a fixed suffix.
        tvTitle.setText(KeyCodeNames.getGamepadKeyName(sourceKey.getColumn()) + "  按键设置");
    }

    /**
     * Closing is left to FloatWindowManager rather than calling hide here, so the manager can drop
     * its own reference to this window.
     */
    private void dismiss() {
        FloatWindowManager.hideKeyEditWindow();
    }

    /**
     * The parent check keeps addView from being called twice for a view that is already attached;
     * the window is always placed at the top-left corner.
     */
    public void show() {
        if (null == rootView.getParent()) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(rootView, layoutParams);
        }
    }

    /**
     * Only removes the view when it is attached, so calling hide twice or before show does
     * nothing.
     */
    public void hide() {
        if (null != rootView.getParent()) {
            windowManager.removeView(rootView);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns true for every key, so the window consumes all key events; only the back key
        // closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each type item maps to the numeric type stored in VirtualKey; the numbers jump from 5 to
        // 10, matching the values selectType checks.
        switch (view.getId()) {
            case R.id.iv_btn_close:
                dismiss();
                break;
            case R.id.tv_btn_ok:
                confirm();
                break;
            case R.id.tv_menu_type_0: //普通按键
                selectType(0, false);
                break;
            case R.id.tv_menu_type_1: //连点按键
                selectType(1, false);
                break;
            case R.id.tv_menu_type_2: //绑定摇杆
                selectType(2, false);
                break;
            case R.id.tv_menu_type_3: //按一用二
                selectType(3, false);
                break;
            case R.id.tv_menu_type_4: //移动视角按键
                selectType(4, false);
                break;
            case R.id.tv_menu_type_5: //隐藏按键
                selectType(5, false);
                break;
            case R.id.tv_menu_type_10: //按一用三
                selectType(10, false);
                break;
        }

    }

    //切换按键配置方式
    private void selectType(int type, boolean init) {
        // Any exception is logged and swallowed; currentType is set only at the end, so a failure
        // partway through leaves the previous type recorded.
        try {
            // Tapping the item that is already selected returns early, which keeps the edits made
            // to selectedKey; switching away and back builds a new key and restores the source
            // settings, so a count raised to 5 on type 1 falls back to the source count after a
            // visit to type 0.
            if (currentType == type) {
                return;
            }
            // Resets every item and panel before the chosen one is highlighted, so exactly one
            // panel is visible for the known types.
            menuType0.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType1.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType2.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType3.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType4.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType5.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            menuType10.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line));
            descPanel0.setVisibility(View.GONE);
            descPanel1.setVisibility(View.GONE);
            descPanel2.setVisibility(View.GONE);
            descPanel3.setVisibility(View.GONE);
            descPanel4.setVisibility(View.GONE);
            descPanel5.setVisibility(View.GONE);
            descPanel10.setVisibility(View.GONE);
            // The OK button is shown again on every switch because types 4 and 5 may hide it for
            // some source keys.
            okButton.setVisibility(View.VISIBLE);

            // For a type outside the handled values, every item stays unselected, no panel shows,
            // selectedKey keeps its earlier value and currentType still records the type.
            if (type == 0) { //普通按键
                selectedKey = new VirtualKey(0);
                menuType0.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                descPanel0.setVisibility(View.VISIBLE);
                if (init) {
                    // The scroll is posted rather than run now, so it happens after layout has
                    // given the menu item its top position.
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType0.getTop());
                        }
                    });
                }
            } else if (type == 1) { //连点按键
                selectedKey = new VirtualKeyContinue();
                // The continue count is copied only when the source key is already a
                // continuous-click key; otherwise the new key's own default count is used.
                if (sourceKey instanceof VirtualKeyContinue) {
                    ((VirtualKeyContinue) selectedKey).setContinueCount(((VirtualKeyContinue) sourceKey).getContinueCount());
                }
                int count = ((VirtualKeyContinue) selectedKey).getContinueCount();
                menuType1.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType1.getTop());
                        }
                    });
                }
                final ConfigProgressBar continueBar = descPanel1.findViewById(R.id.pb_continue);
                // The bar is set up with the same bounds of 1 to 10 that the minus and plus
                // buttons enforce below.
                continueBar.initProgress(count, 1, 10);
                descPanel1.setVisibility(View.VISIBLE);
                // The listener reads the selectedKey field when it fires rather than capturing the
                // key, so it always edits the key of the current selection; re-registering on each
                // switch replaces the previous listener.
                continueBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
                    @Override
                    public void onProgressChanged(View view, int oldValue, int newValue) {
                        try {
                            ((VirtualKeyContinue) selectedKey).setContinueCount(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                descPanel1.findViewById(R.id.iv_btn_continue_jian).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int newValue = ((VirtualKeyContinue) selectedKey).getContinueCount();
                            // Steps down by one with a floor of 1, for example 3 becomes 2 and 1
                            // stays 1; the bar is updated by hand to match.
                            if (newValue <= 1) {
                                return;
                            }
                            newValue -= 1;
                            ((VirtualKeyContinue) selectedKey).setContinueCount(newValue);
                            continueBar.setValue(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                descPanel1.findViewById(R.id.iv_btn_continue_jia).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int newValue = ((VirtualKeyContinue) selectedKey).getContinueCount();
                            // Steps up by one with a ceiling of 10, for example 9 becomes 10 and
                            // 10 stays 10.
                            if (newValue >= 10) {
                                return;
                            }
                            newValue += 1;
                            ((VirtualKeyContinue) selectedKey).setContinueCount(newValue);
                            continueBar.setValue(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (type == 2) { //绑定摇杆
                selectedKey = new VirtualKeyBindJoyStick();
                // Radius and bind mode are copied only from a source key that already binds a
                // joystick.
                if (sourceKey instanceof VirtualKeyBindJoyStick) {
                    ((VirtualKeyBindJoyStick) selectedKey).setJoyRadius(((VirtualKeyBindJoyStick) sourceKey).getJoyRadius());
                    ((VirtualKeyBindJoyStick) selectedKey).setBindMode(((VirtualKeyBindJoyStick) sourceKey).getBindMode());
                }
                menuType2.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType2.getTop());
                        }
                    });
                }
                descPanel2.setVisibility(View.VISIBLE);
                final Drawable selectedDrawable = activity.getResources().getDrawable(R.drawable.dialog_selected);
                final Drawable unselectedDrawable = activity.getResources().getDrawable(R.drawable.dialog_unselect);
                final TextView leftJoyText = descPanel2.findViewById(R.id.tv_select_joystick_left);
                final TextView rightJoyText = descPanel2.findViewById(R.id.tv_select_joystick_right);
                // Mode 0 marks the left stick and mode 1 the right; only the selected option's
                // drawable is set here, and for any other mode neither option is marked.
                int mode = ((VirtualKeyBindJoyStick) selectedKey).getBindMode();
                if (mode == 0) { //左摇杆
                    leftJoyText.setCompoundDrawablesWithIntrinsicBounds(selectedDrawable, null, null, null);
                } else if (mode == 1) { //右摇杆
                    rightJoyText.setCompoundDrawablesWithIntrinsicBounds(selectedDrawable, null, null, null);
                }
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int id = view.getId();
                            switch (id) {
                                case R.id.tv_select_joystick_left:
                                    // Tapping the option that is already selected returns early,
                                    // so drawables and mode change only on an actual switch.
                                    if (((VirtualKeyBindJoyStick) selectedKey).getBindMode() == 0) {
                                        return;
                                    }
                                    leftJoyText.setCompoundDrawablesWithIntrinsicBounds(selectedDrawable, null, null, null);
                                    rightJoyText.setCompoundDrawablesWithIntrinsicBounds(unselectedDrawable, null, null, null);
                                    ((VirtualKeyBindJoyStick) selectedKey).setBindMode(0);
                                    break;
                                case R.id.tv_select_joystick_right:
                                    if (1 == ((VirtualKeyBindJoyStick) selectedKey).getBindMode()) {
                                        return;
                                    }
                                    leftJoyText.setCompoundDrawablesWithIntrinsicBounds(unselectedDrawable, null, null, null);
                                    rightJoyText.setCompoundDrawablesWithIntrinsicBounds(selectedDrawable, null, null, null);
                                    ((VirtualKeyBindJoyStick) selectedKey).setBindMode(1);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                leftJoyText.setOnClickListener(clickListener);
                rightJoyText.setOnClickListener(clickListener);

                int radius = ((VirtualKeyBindJoyStick) selectedKey).getJoyRadius();
                final ConfigProgressBar joyRadiusBar = descPanel2.findViewById(R.id.pb_type_2);
                // The radius range is 10 to 100, the same bounds the step buttons clamp to.
                joyRadiusBar.initProgress(radius, 10, 100);
                joyRadiusBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
                    @Override
                    public void onProgressChanged(View view, int oldValue, int newValue) {
                        try {
                            ((VirtualKeyBindJoyStick) selectedKey).setJoyRadius(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                descPanel2.findViewById(R.id.iv_btn_type_2_jian).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int newValue = ((VirtualKeyBindJoyStick) selectedKey).getJoyRadius();
                            // Steps down by 10 with a floor of 10; for example 15 becomes 5 and is
                            // raised to 10, and 10 itself returns early.
                            if (newValue <= 10) {
                                return;
                            }
                            newValue -= 10;
                            if (newValue < 10) {
                                newValue = 10;
                            }
                            ((VirtualKeyBindJoyStick) selectedKey).setJoyRadius(newValue);
                            joyRadiusBar.setValue(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                descPanel2.findViewById(R.id.iv_btn_type_2_jia).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int newValue = ((VirtualKeyBindJoyStick) selectedKey).getJoyRadius();
                            // Steps up by 10 with a ceiling of 100; for example 95 becomes 105 and
                            // is lowered to 100, and 100 itself returns early.
                            if (newValue >= 100) {
                                return;
                            }
                            newValue += 10;
                            if (newValue > 100) {
                                newValue = 100;
                            }
                            ((VirtualKeyBindJoyStick) selectedKey).setJoyRadius(newValue);
                            joyRadiusBar.setValue(newValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (type == 3) { //按一用二
                // The use index is carried over only when the source key is already of this kind;
                // no other setting is copied.
                selectedKey = new VirtualKeyUseTwo(3);
                if (sourceKey instanceof VirtualKeyUseTwo) {
                    ((VirtualKeyUseTwo) selectedKey).setUseIndex(((VirtualKeyUseTwo) sourceKey).getUseIndex());
                }
                menuType3.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType3.getTop());
                        }
                    });
                }
                descPanel3.setVisibility(View.VISIBLE);
            } else if (type == 10) { //按一用三
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType10.getTop());
                        }
                    });
                }
                // Unlike the other types with settings, nothing is copied from the source key
                // here.
                selectedKey = new VirtualKeyUseThree();
                menuType10.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                descPanel10.setVisibility(View.VISIBLE);
            } else if (type == 4) { //移动视角
                int originColumn = sourceKey.getColumn();
                // The camera-move type can be confirmed only for L1, R1, L2 and R2; for any other
                // column the OK button is hidden, so the user can view the description but not
                // apply the type.
                if (originColumn != KeyEvent.KEYCODE_BUTTON_L1 &&
                        originColumn != KeyEvent.KEYCODE_BUTTON_R1 &&
                        originColumn != KeyEvent.KEYCODE_BUTTON_L2 &&
                        originColumn != KeyEvent.KEYCODE_BUTTON_R2) { //非肩键
                    okButton.setVisibility(View.GONE);
                }
                selectedKey = new VirtualKey(4);
                menuType4.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType4.getTop());
                        }
                    });
                }
                descPanel4.setVisibility(View.VISIBLE);
            } else if (type == 5) { //隐藏按键
                int originColumn = sourceKey.getColumn();
                // The D-pad directions cannot be hidden, so for those four columns the OK button
                // is removed and the type cannot be applied.
                if (originColumn == KeyEvent.KEYCODE_DPAD_LEFT || //方向键不能隐藏
                        originColumn == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        originColumn == KeyEvent.KEYCODE_DPAD_DOWN ||
                        originColumn == KeyEvent.KEYCODE_DPAD_UP) {
                    okButton.setVisibility(View.GONE);
                }
                selectedKey = new VirtualKey(5);
                menuType5.setBackground(activity.getResources().getDrawable(R.drawable.bg_alpha_bottom_line_selected));
                if (init) {
                    scrollContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollContainer.smoothScrollTo(0, menuType5.getTop());
                        }
                    });
                }
                descPanel5.setVisibility(View.VISIBLE);
            }
            currentType = type;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirm() {
        // Both keys are handed to whichever owner kind was given; for any other owner nothing is
        // handed over, but the window still closes.
        if (owner instanceof VirtualKeyFloatWindow) {
            ((VirtualKeyFloatWindow) owner).replaceKey(sourceKey, selectedKey);
        } else if (owner instanceof FloatKeyConfig) {
            ((FloatKeyConfig) owner).changeKey(sourceKey, selectedKey);
        }
        dismiss();
    }
}
