/*
 * Shows a full-screen overlay for editing two speeds and an enabled flag kept by KeyConfigManager,
 * and then applies them. initView copies the stored values into fields, and the progress bars and
 * the bind toggle change only those copies. Nothing is written until applySettings runs, either
 * from the OK button or on an F3 key-up. applySettings writes back the values that changed, always
 * sends a short hex payload over the BLE callback, marks the owner when something changed, and
 * closes through FloatWindowManager. show and hide only attach or detach the same root view.
 */
package com.sydefen.sydefen.floatView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;

public class FloatSensibilityWindow implements View.OnKeyListener {

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View rootView;
    TextView cursorSpeedText;
    TextView eyeSpeedText;
    TextView bindView;
    private boolean bound;
    ConfigProgressBar eyeSpeedBar;
    ConfigProgressBar cursorSpeedBar;
    private int eyeSpeed = 10;
    private int cursorSpeed = 10;
    /**
     * Optional object to notify of changes. Only VirtualKeyFloatView and VirtualKeyFloatWindow
     * owners get a flag set; an owner of any other type is ignored.
     */
    Object owner;

    public FloatSensibilityWindow(Context context) {
        this.context = context;
        initView();
    }

    public FloatSensibilityWindow(Context context, Object owner) {
        this.context = context;
        this.owner = owner;
        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (layoutInflater == null) {
            return;
        }
        rootView = layoutInflater.inflate(R.layout.float_sensibility_keyboard, null);

        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out, so with setFocusableInTouchMode the root can receive the
        // key events handled in onKey.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        rootView.setFocusableInTouchMode(true);
        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindows();
            }
        });
        rootView.setOnKeyListener(this);

        //初始化默认值

        cursorSpeed = KeyConfigManager.getInstance().getCursorSpeed();
        eyeSpeed = KeyConfigManager.getInstance().getEyeSpeed();

        eyeSpeedBar = rootView.findViewById(R.id.pb_eye_speed);
        // Both bars use the range 1 to 20. applySettings depends on this, because 20 minus a speed
        // then falls between 0 and 19.
        eyeSpeedBar.initProgress(eyeSpeed, 1, 20);
        eyeSpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int previousStep, int currentStep) {
                eyeSpeed = currentStep;
            }
        });

        cursorSpeedText = rootView.findViewById(R.id.tv_cursor_speed);
        eyeSpeedText = rootView.findViewById(R.id.tv_eye_speed);

        cursorSpeedBar = rootView.findViewById(R.id.pb_cursor_speed);
        cursorSpeedBar.initProgress(cursorSpeed, 1, 20);
        cursorSpeedBar.setOnProgressChangedListener(new ConfigProgressBar.ProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int previousStep, int currentStep) {
                cursorSpeed = currentStep;
            }
        });

        bindView = rootView.findViewById(R.id.tv_is_bind);
        // The toggle starts from the stored enabled flag. refreshBindState has to run after
        // eyeSpeedBar and eyeSpeedText are looked up, because it changes both.
        bound = KeyConfigManager.getInstance().getEnabled();
        refreshBindState();
        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bound = !bound;
                refreshBindState();
            }
        });

        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindows();
            }
        });

        rootView.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySettings();
            }
        });


    }

    /**
     * Closing always returns to the logo window of the shared mainActivity, not to the activity
     * or context this window was built with.
     */
    private void closeWindows() {
        FloatWindowManager.hideSensibilityWindow();
        FloatWindowManager.showLogoWindow(FloatWindowManager.mainActivity);
    }

    /**
     * The parent check stops a second addView for a root that is already attached, which
     * WindowManager would reject.
     */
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

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_F3) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                applySettings();
                return true;
            }
        }
        return false;
    }

    private void refreshBindState() {
        // When unbound, the eye speed bar is disabled and its label is dimmed to half-transparent
        // white. The eye speed is still included in the payload sent by applySettings.
        if (bound) {
            bindView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_selected, 0, 0, 0);
            eyeSpeedBar.setEnabled(true);
            eyeSpeedText.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            bindView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_unselect, 0, 0, 0);
            eyeSpeedBar.setEnabled(false);
            eyeSpeedText.setTextColor(Color.parseColor("#80FFFFFF"));
        }
    }

    private void applySettings() {
        //数值变化
        boolean needRefresh = false;
        // Each value is compared with the manager's current value, so closing with nothing changed
        // writes nothing and leaves needRefresh false.
        if (cursorSpeed != KeyConfigManager.getInstance().getCursorSpeed()) {
            KeyConfigManager.getInstance().setCursorSpeed(cursorSpeed);
            needRefresh = true;
        }
        if (eyeSpeed != KeyConfigManager.getInstance().getEyeSpeed()) {
            KeyConfigManager.getInstance().setEyeSpeed(eyeSpeed);
            needRefresh = true;
        }
        if (bound != KeyConfigManager.getInstance().getEnabled()) {
            KeyConfigManager.getInstance().setEnabled(bound);
            needRefresh = true;
        }

        // Speeds are inverted and clamped to at least 1. cursorSpeed 20 gives 0, which is sent as
        // 1, and cursorSpeed 5 gives 15, written 0f. With eyeSpeed 10 and cursorSpeed 5 the
        // payload is bc0a0f.
        int cursorValue = 20 - cursorSpeed;
        int eyeValue = 20 - eyeSpeed;
        StringBuffer sb = new StringBuffer();
        appendHexByte(sb, 188);
        appendHexByte(sb, eyeValue <= 0 ? 1 : eyeValue);//眼睛
        appendHexByte(sb, cursorValue <= 0 ? 1 : cursorValue);//球速

        // The payload is sent whether or not anything changed. When no BLE callback is registered
        // it is dropped without notice.
        if (BleDataCallBackManager.getInstance().getCallback() != null) {
            BleDataCallBackManager.getInstance().getCallback().sendBleGunData(sb.toString(), 2);
        }

        // Only the owner's flag is set here; this method rebuilds nothing.
        if (needRefresh && owner != null) {
            if (owner instanceof VirtualKeyFloatView) {
                ((VirtualKeyFloatView) owner).keysChanged = true;

            } else if (owner instanceof VirtualKeyFloatWindow) {
                ((VirtualKeyFloatWindow) owner).modified = true;
            }
        }
        // Closing goes through the manager, which detaches this view, clears the sensibilityWindow
        // slot and reopens the logo window.
        closeWindows();
    }

    /**
     * Writes b as lowercase hex and pads a single digit with a leading zero, so 5 gives 05 and 188
     * gives bc. A value of 1000 or more is first reduced by 754, so 1000 becomes 246, written f6.
     */
    private synchronized void appendHexByte(StringBuffer sb, int b) {
        if (b >= 1000) {
            b -= 754;
        }
        String hexString = Integer.toHexString(b);
        if (hexString.length() == 1) {
            sb.append("0");
            sb.append(hexString);
        } else {
            sb.append(hexString);
        }
    }


}
