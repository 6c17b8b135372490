/*
 * Builds a full-screen overlay that ignores input and draws small markers for the keys of the
 * current KeyConfigManager config, each placed at the key's stored pixel position. Config id 0
 * selects gamepad-style views and badges. Any other id selects keyboard-style views and skips some
 * key types. The keys are read only once, when the window is built, so a changed config needs a
 * new instance, which FloatWindowManager.showVirtualKeyWindow creates. updateAlpha reapplies the
 * stored transparency to the markers already added without rebuilding them.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyBindJoyStick;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

import java.util.List;

public class FloatVirtualKeyWindow {
    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View rootView;

    public FloatVirtualKeyWindow(Activity activity) {
        this.activity = activity;
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.float_virtual_key, null);
        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // NOT_TOUCHABLE and NOT_FOCUSABLE make the overlay display-only: touches and key events
        // pass through to whatever is underneath.
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;


        rootView.setFocusableInTouchMode(false);

        // The root of float_virtual_key must be a FrameLayout, or this cast throws.
        addKeys((FrameLayout) rootView);
    }

    public void show() {
        if (rootView.getParent() == null) {
            windowParams.x = 0;
            windowParams.y = 0;
            windowManager.addView(rootView, windowParams);
        }
    }


    public void hide() {
        if (rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
    }

    /**
     * Markers are placed by top-left margins, and each key's getWidthPx and getHeightPx are used
     * as the centre of its marker.
     */
    private static void addKeys(FrameLayout layout) {
        List<VirtualKey> list = KeyConfigManager.getInstance().getKeys();
        // Every marker is a fixed 24 dp square, whatever the key's own size.
        int size = ScreenUtils.dpToPx(Application.getApp(), 24);
        // The stored value is a transparency percentage turned into a view alpha: 30 gives 0.7, 0
        // gives 1.0 (fully opaque) and 100 gives 0.
        float alpha = (100 - VirtualKeyPrefs.getAlphaLastUsed()) / 100f;

        // Config id 0 uses gamepad names through createSmallVirtualKeyView. Any other id uses
        // keyboard names through createSmallKeyboardKeyView.
        if (KeyConfigManager.getInstance().getConfigId() == 0) {
            for (VirtualKey virtualKey : list) {
                View keyView = VirtualKeyViewFactory.createSmallVirtualKeyView(virtualKey.getColumn());
                keyView.setAlpha(alpha);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                layoutParams.width = size;
                layoutParams.height = size;
                //这里的坐标，以view中心作为基准
                float widthPx = virtualKey.getWidthPx();
                // size / 2 is integer division done before the float subtraction. With size 72 and
                // widthPx 500 the left margin is 464, which puts the marker's centre at 500.
                float left = widthPx - size / 2;

                float heightPx = virtualKey.getHeightPx();
                float top = heightPx - size / 2;

                layoutParams.leftMargin = (int) left;
                layoutParams.topMargin = (int) top;

                keyView.setLayoutParams(layoutParams);
                // Types are matched by number and some branches cast the key to a subclass. A key
                // of type 2, 3 or 10 must be a VirtualKeyBindJoyStick, VirtualKeyUseTwo or
                // VirtualKeyUseThree respectively, or a ClassCastException is thrown.
                if (virtualKey.getType() == 1) {
                    //增加持续点击
                    keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
                } else if (virtualKey.getType() == 2) {
                    //增加摇杆绑定标志
                    VirtualKeyBindJoyStick virtualKeyBindJoyStick = (VirtualKeyBindJoyStick) virtualKey;
                    if (virtualKeyBindJoyStick.getBindMode() == 0) {
                        keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                    } else if (virtualKeyBindJoyStick.getBindMode() == 1) {
                        keyView.findViewById(R.id.iv_stick_right).setVisibility(View.VISIBLE);
                    } else if (virtualKeyBindJoyStick.getBindMode() == 2){
                        keyView.findViewById(R.id.iv_stick_left).setVisibility(View.VISIBLE);
                    }
                } else if (virtualKey.getType() == 3) {
                    //增加连点标志
                    TextView textView = keyView.findViewById(R.id.tv_num);
                    textView.setVisibility(View.VISIBLE);
                    // Only useIndex 1 changes the label, to 2. Any other index keeps the text from
                    // the layout.
                    if (((VirtualKeyUseTwo) virtualKey).getUseIndex() == 1) {
                        textView.setText("2");
                    }
                } else if (virtualKey.getType() == 4) {
                    //增加主键标志
                    keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
                } else if (virtualKey.getType() == 5) {
                    //增加取消技能标志
                    keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
                } else if (virtualKey.getType() == 6) {
                    //增加眼睛标志
                    keyView.findViewById(R.id.iv_eye).setVisibility(View.VISIBLE);

                } else if (virtualKey.getType() == 7) {
                    //增加副键标志
                    keyView.findViewById(R.id.v_combin_sub).setVisibility(View.VISIBLE);
                } else if (virtualKey.getType() == 10) {
                    //增加三连点标志
                    TextView textView = keyView.findViewById(R.id.tv_three_num);
                    textView.setVisibility(View.VISIBLE);
                    // useIndex 1 shows 2 and useIndex 2 shows 3; any other value keeps the text
                    // from the layout.
                    if (((VirtualKeyUseThree) virtualKey).getUseIndex() == 1) {
                        textView.setText("2");
                    } else if (((VirtualKeyUseThree) virtualKey).getUseIndex() == 2) {
                        textView.setText("3");
                    }
                }


                layout.addView(keyView);

            }
        } else {
            for (VirtualKey virtualKey : list) {

                // Keys of type 11, 12 and 15 get no marker in keyboard configs, so the number of
                // children can be lower than the number of keys.
                if (virtualKey.getType() == 11 || virtualKey.getType() == 12 || virtualKey.getType() == 15) {
                    //这些类型不显示
                } else {
                    View keyView = VirtualKeyViewFactory.createSmallKeyboardKeyView(virtualKey.getColumn());
                    keyView.setAlpha(alpha);
                    // Column 1000 markers start hidden and are tagged with their row as text,
                    // which lets them be found with findViewWithTag.
                    if (virtualKey.getColumn() == 1000) {
                        keyView.setTag("" + virtualKey.getRow());
                        keyView.setVisibility(View.GONE);
                    }

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    layoutParams.width = size;
                    layoutParams.height = size;
                    //这里的坐标，以view中心作为基准
                    float widthPx = virtualKey.getWidthPx();
                    float left = widthPx - size / 2;

                    float heightPx = virtualKey.getHeightPx();
                    float top = heightPx - size / 2;

                    layoutParams.leftMargin = (int) left;
                    layoutParams.topMargin = (int) top;

                    keyView.setLayoutParams(layoutParams);

                    int type = virtualKey.getType();
                    if (type == 1) {
                        //增加持续点击
                        keyView.findViewById(R.id.tv_click_continue).setVisibility(View.VISIBLE);
                    } else if (type == 3 || virtualKey.getType() == 14) {
                        //增加持续点击和两次点击
                        TextView textView = keyView.findViewById(R.id.tv_num);
                        textView.setVisibility(View.VISIBLE);
                        if (((VirtualKeyUseTwo) virtualKey).getUseIndex() == 1) {
                            textView.setText("2");
                        }
                    } else if (type == 10) {
                        //增加三连点标志
                        TextView textView = keyView.findViewById(R.id.tv_three_num);
                        textView.setVisibility(View.VISIBLE);
                        if (((VirtualKeyUseThree) virtualKey).getUseIndex() == 1) {
                            textView.setText("2");
                        } else if (((VirtualKeyUseThree) virtualKey).getUseIndex() == 2) {
                            textView.setText("3");
                        }
                    } else if (type == 9) {
                        //增加鼠标绑定标志
                        keyView.findViewById(R.id.iv_bind_mouse).setVisibility(View.VISIBLE);
                    } else if (type == 13) {
                        //增加主键标志
                        keyView.findViewById(R.id.iv_combin_main).setVisibility(View.VISIBLE);
                    } else if (type == 6) {
                        //增加自由定义滚轮设置
                        keyView.findViewById(R.id.tv_scroll).setVisibility(View.VISIBLE);
                    } else if (virtualKey.getType() == 5) {
                        //增加取消技能标志
                        keyView.findViewById(R.id.tv_cancel_skill).setVisibility(View.VISIBLE);
                    }
                    layout.addView(keyView);
                }
            }
        }
    }

    /**
     * Only direct children of the root are updated. A child whose id is ll_boss, iv_cursor or
     * iv_boss keeps its current alpha.
     */
    public void updateAlpha() {
        //渐变一下
        int childCount = ((ViewGroup) rootView).getChildCount();
        float alpha = (100 - VirtualKeyPrefs.getAlphaLastUsed()) / 100f;
        for (int i = 0; i < childCount; i++) {
            View view = ((ViewGroup) rootView).getChildAt(i);
            if (view.getId() == R.id.ll_boss || view.getId() == R.id.iv_cursor || view.getId() == R.id.iv_boss) {

            } else {
                view.setAlpha(alpha);
            }
        }
    }




}
