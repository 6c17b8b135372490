/*
 * Full-screen overlay window where the user picks how one keyboard key acts. Tapping a tagged row
 * selects that type, OK hands the original and the chosen key to the owning controller, and the
 * close button or Back hide the window through FloatWindowManager. selectedKey holds the key OK
 * will deliver and is rebuilt on each row choice. The continue panel and bar edit its count only
 * while type 1 is selected. show and hide attach and detach the window and tolerate repeated
 * calls.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyContinue;
import com.sydefen.sydefen.entity.VirtualKeyUseThree;
import com.sydefen.sydefen.entity.VirtualKeyUseTwo;
import com.sydefen.sydefen.manager.KeyCodeNames;

/**
 * 键盘按键方式选择界面: each row of ll_key_types carries its type code as tag.
 */
public class KeyTypeFloatView implements View.OnClickListener, View.OnKeyListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;

    /**
     * typeList's tagged children are the selectable rows. continuePanel is visible only while type
     * 1 is selected.
     */
    LinearLayout typeList, continuePanel;
    ConfigProgressBar continueBar;
    /**
     * owner is checked against FloatKeyConfigController and VirtualKeyFloatView. With any other
     * owner, OK just closes the window.
     */
    Object owner;
    /**
     * sourceKey is the key being edited. selectedKey is what OK sends back, and may be sourceKey
     * itself.
     */
    VirtualKey sourceKey, selectedKey;

    public KeyTypeFloatView(Activity activity, Object owner, VirtualKey key) {
        this.owner = owner;
        this.sourceKey = key;
        rootView = LayoutInflater.from(activity).inflate(R.layout.float_select_keyboard_key_type, null);
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from 26,
        // TYPE_SYSTEM_ALERT before. The window stays focusable so it receives key events, while
        // FLAG_ALT_FOCUSABLE_IM keeps it from interacting with the input method.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Focusable in touch mode so the root view receives key events and the Back listener
        // fires.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(KeyCodeNames.getKeyboardKeyName(key.getColumn()) + "  按键设置");
        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(this);
        rootView.findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.iv_btn_continue_jian).setOnClickListener(this);
        rootView.findViewById(R.id.iv_btn_continue_jia).setOnClickListener(this);
        continuePanel = rootView.findViewById(R.id.ll_type_desc_1);
        continueBar = rootView.findViewById(R.id.pb_continue);
        // Bar drags write straight into selectedKey. The cast holds because the bar's panel is
        // visible only while type 1 is selected.
        continueBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int oldValue, int newValue) {
                ((VirtualKeyContinue) selectedKey).setContinueCount(newValue);
            }
        });
        typeList = rootView.findViewById(R.id.ll_key_types);
        // Only rows with a tag become click targets. onClick's default branch parses that tag as
        // the type number.
        for (int i = 0; i < typeList.getChildCount(); i++) {
            if (typeList.getChildAt(i).getTag() != null) {
                typeList.getChildAt(i).setOnClickListener(this);
            }
        }
        // Opens with the key's current type highlighted, and with selectedKey set.
        selectType(sourceType());
    }

    // Type 14 is the stored twin of 3 (use-two) and is shown on the same row.
    private int sourceType() {
        return sourceKey.getType() == 14 ? 3 : sourceKey.getType();
    }

    public void show() {
        // Checking the parent keeps repeated calls from adding or removing the view twice.
        if (null == rootView.getParent()) {
            windowManager.addView(rootView, layoutParams);
        }
    }

    public void hide() {
        if (null != rootView.getParent()) {
            windowManager.removeView(rootView);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key event is consumed. Back closes the window through FloatWindowManager, the same
        // way the close button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FloatWindowManager.hideKeyBindWindow();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_btn_close:
                FloatWindowManager.hideKeyBindWindow();
                break;
            case R.id.tv_btn_ok:
                // Both keys are passed so the owner can replace sourceKey with selectedKey. When
                // the type is unchanged they are the same object, except for type 1.
                if (owner instanceof FloatKeyConfigController) {
                    ((FloatKeyConfigController) owner).updateKey(sourceKey, selectedKey);
                } else if (owner instanceof VirtualKeyFloatView) {
                    ((VirtualKeyFloatView) owner).updateKey(sourceKey, selectedKey);
                }
                FloatWindowManager.hideKeyBindWindow();
                break;
            case R.id.iv_btn_continue_jian:
            case R.id.iv_btn_continue_jia:
                VirtualKeyContinue vk = (VirtualKeyContinue) selectedKey;
                // Minus and plus step the count by one, clamped to 1..10, the same range as the
                // bar. For example, 10 plus stays 10 and 1 minus stays 1. The bar is then moved to
                // match, without calling its listener.
                vk.setContinueCount(Math.max(1, Math.min(10, vk.getContinueCount() + (view.getId() == R.id.iv_btn_continue_jia ? 1 : -1))));
                continueBar.setValue(vk.getContinueCount());
                break;
            default:
                // Any other clicked view is a type row, whose String tag holds the type number.
                selectType(Integer.parseInt((String) view.getTag()));
        }
    }

    // Re-choosing the key's own type keeps the key itself, except type 1 whose count is edited on a copy.
    private void selectType(int type) {
        // Highlights the row whose tag equals the type as text, so type 10 matches tag "10".
        for (int i = 0; i < typeList.getChildCount(); i++) {
            View row = typeList.getChildAt(i);
            if (row.getTag() != null) {
                row.setBackgroundResource(row.getTag().equals("" + type) ? R.drawable.bg_alpha_bottom_line_selected : R.drawable.bg_alpha_bottom_line);
            }
        }
        continuePanel.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        if (type == 1) {
            // Type 1 always gets a fresh VirtualKeyContinue, copying the count from a source that
            // is already a continue key. Editing the count and then closing without OK therefore
            // leaves the source key untouched.
            selectedKey = new VirtualKeyContinue();
            if (sourceKey instanceof VirtualKeyContinue) {
                ((VirtualKeyContinue) selectedKey).setContinueCount(((VirtualKeyContinue) sourceKey).getContinueCount());
            }
            continueBar.initProgress(((VirtualKeyContinue) selectedKey).getContinueCount(), 1, 10);
        } else if (type == sourceType()) {
            selectedKey = sourceKey;
        } else if (type == 3) {
            // A newly chosen use-two key is built with 3, never 14.
            selectedKey = new VirtualKeyUseTwo(3);
        } else if (type == 10) {
            selectedKey = new VirtualKeyUseThree();
        } else {
            // Any other type gets a plain VirtualKey of that type.
            selectedKey = new VirtualKey(type);
        }
    }
}
