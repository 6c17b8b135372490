/*
 * Shows which external input devices are connected and lets the user watch keys and gamepad sticks
 * react live. The device list is rebuilt from DeviceScanner in onCreate and again on every
 * onResume. A key press adds a key view to llTestMain and highlights the gamepad view tagged with
 * that key code in flGamepad; a release undoes both. Generic motion events do three things: they
 * move the two stick views within joyMoveRange of their starting margins, light d-pad views from
 * the hat axes, and turn a marker axis pair into synthetic key presses fed back through onKeyDown
 * and onKeyUp. Three sets track what is currently down, so only changes are acted on.
 */
package com.sydefen.sydefen.activity.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.floatView.VirtualKeyViewFactory;
import com.sydefen.sydefen.util.DeviceScanner;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.ScreenUtils;
import com.sydefen.sydefen.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 连接设备测试
 */

public class DeviceTestActivity extends BasicActivity {

    @Bind(R.id.ll_test_main)
    LinearLayout llTestMain;
    @Bind(R.id.ll_no_connect)
    LinearLayout llNoConnect;
    @Bind(R.id.ll_have_connect)
    LinearLayout llHaveConnect;
    @Bind(R.id.tv_have_connect)
    TextView tvHaveConnect;
    @Bind(R.id.ll_connect_devies)
    LinearLayout llConnectDevices;
    @Bind(R.id.fl_gamepad)
    FrameLayout flGamepad;//虚拟手柄容器
    @Bind(R.id.tv_left_joy)
    TextView tvLeftJoy;//左摇杆
    @Bind(R.id.tv_right_joy)
    TextView tvRightJoy;//右摇杆
    /**
     * Created in onCreate before the first initInputDeviceStatus call, which dereferences it.
     */
    DeviceScanner deviceManager;
    /**
     * Key codes whose view is already shown; stops auto-repeated onKeyDown events from adding a
     * second view for a held key until onKeyUp removes the code.
     */
    Set<Integer> pressedKeys = new HashSet<>();//保存已经按下的键
    /**
     * 48dp converted to pixels, used as both width and height of each key view.
     */
    private int keyViewSize;
    /**
     * Captured from the layout once in onCreate; every stick update computes its margin from these
     * origins, so offsets never accumulate between events.
     */
    int leftJoyOriginLeft;//摇杆的初始位置坐标
    int leftJoyOriginTop;//摇杆的初始位置坐标
    int rightJoyOriginLeft;//摇杆的初始位置坐标
    int rightJoyOriginTop;//摇杆的初始位置坐标
    //摇杆移动距离
    int joyMoveRange = 20;

    /**
     * Reassigned on each non-mouse motion event to the set built from that event's hat axes.
     */
    Set<Integer> gamepadKeysDown = new HashSet<>();//手柄当前按下的键值
    /**
     * Updated in place rather than reassigned; diffed against each marker event to decide which
     * synthetic downs and ups to send.
     */
    Set<Integer> simulatedKeysDown = new HashSet<>();//手柄摇杆模拟键盘当前按下的键值


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_test);
        initStatusBar();
        ButterKnife.bind(this);
        keyViewSize = ScreenUtils.dpToPx(this, 48.0F);

        // The scanner must exist before initInputDeviceStatus runs on the next line.
        deviceManager = new DeviceScanner(this);
        initInputDeviceStatus();

        // Replaces the default of 20. Joystick axes report values between -1 and 1, so a stick
        // view moves at most 15dp from its origin. For example, if 15dp is 45px, x = 0.5 shifts
        // the left margin by 22 pixels after the int cast.
        joyMoveRange = ScreenUtils.dpToPx(this, 15.0F);

        // The cast requires the stick views to sit directly in a FrameLayout; origins are read
        // after ButterKnife.bind so the fields are already set.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvLeftJoy.getLayoutParams();
        leftJoyOriginLeft = layoutParams.leftMargin;
        leftJoyOriginTop = layoutParams.topMargin;


        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) tvRightJoy.getLayoutParams();
        rightJoyOriginLeft = layoutParams1.leftMargin;
        rightJoyOriginTop = layoutParams1.topMargin;

    }

    @Override
    protected void onResume() {
        super.onResume();
        initInputDeviceStatus();
    }

    /**
     * 初始化外接设备的连接状态
     */
    public void initInputDeviceStatus() {
        // A non-empty list hides the prompt, shows the count and rebuilds one row per device; a
        // null or empty list shows the connect prompt instead.
        List<ShortcutItem> list = deviceManager.listConnectedDevices();
        if (list != null && list.size() > 0) {
            llNoConnect.setVisibility(View.GONE);
            llHaveConnect.setVisibility(View.VISIBLE);
            tvHaveConnect.setText("已连接上" + list.size() + "个外接设备");
            tvHaveConnect.setTextColor(getResources().getColor(R.color.black20));

            // Clearing first keeps repeated calls from onResume from stacking duplicate rows.
            llConnectDevices.removeAllViews();
            for (ShortcutItem item : list) {
                TextView tvName = (TextView) LayoutInflater.from(this).inflate(R.layout.item_connect_device_one, llConnectDevices, false);
                tvName.setText("" + item.getName());
                // The device icon goes on the left; zero for the other sides means no drawable
                // there.
                tvName.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);

                llConnectDevices.addView(tvName);
            }

        } else {
            tvHaveConnect.setTextColor(getResources().getColor(R.color.black666));
            llNoConnect.setVisibility(View.VISIBLE);
            llHaveConnect.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FloatLogger.logWithLabel("按键测试", "onKeyDown -> " + event);

        if (pressedKeys.contains(keyCode)) {//按键未抬起时 不重复显示按键
        } else {
            pressedKeys.add(keyCode);
            //1、先进行虚拟键盘的绘制
            if (StringUtils.isNotEmpty(KeyCodeNames.getKeyboardKeyName(keyCode))) {
                // Only keys with a keyboard name get a view. Its id is set to the key code so
                // onKeyUp can find and remove it with findViewById.
                View iv = VirtualKeyViewFactory.createKeyboardKeyView(keyCode);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.width = layoutParams.height = keyViewSize;
                iv.setLayoutParams(layoutParams);
                iv.setId(keyCode);
                llTestMain.addView(iv);
            }
        }

        //手柄按键 需要排除方向键上下左右，否则 要同时显示
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            //keycode 方向键 在另外的地方 进行了测试。
        } else if (StringUtils.isNotEmpty(KeyCodeNames.getGamepadKeyName(keyCode))) {//手柄绘制
            // Gamepad views are found by the key code as a string tag; a code with no tagged view
            // leaves nothing to highlight. This also runs on auto-repeat, which only sets the same
            // background again.
            View view = flGamepad.findViewWithTag(keyCode + "");
            if (view != null) {
                view.setBackgroundResource(R.drawable.bg_cycle_virtual_key_down);
            }
        }

        return true;//true 按键不会形成音量弹窗，false 会弹窗
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FloatLogger.logWithLabel("悬浮窗", "按键事件 " + event);

        // Finds the key view by the id set in onKeyDown; keys that never got a view return null
        // and are skipped.
        View view = llTestMain.findViewById(keyCode);
        if (view != null) {
            llTestMain.removeView(view);
        }
        pressedKeys.remove(keyCode);//已抬起的 键置空。以免每次按键都要显示。


        //手柄按键 需要排除方向键上下左右，否则 要同时显示
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            //keycode 方向键 在另外的地方 进行了测试。
        } else if (StringUtils.isNotEmpty(KeyCodeNames.getGamepadKeyName(keyCode))) {//手柄绘制
            // Restores the normal background, undoing the pressed one set in onKeyDown.
            View view1 = flGamepad.findViewWithTag(keyCode + "");
            if (view1 != null) {
                view1.setBackgroundResource(R.drawable.bg_cycle_virtual_key);
            }
        }

        return true;//true 按键不会形成音量弹窗，false 会弹窗
    }


    /**
     * Compares all bits of SOURCE_MOUSE, because a source value can combine several class and
     * device bits.
     */
    public boolean isMouseDevice(MotionEvent event) {
        int source = event.getSource();
        return (source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        //AXIS_X 和 AXIS_Y 表示左操纵杆,AXIS_Z 和 AXIS_RZ 表示右手柄。
        if (!isMouseDevice(event)) {
            // Mouse events skip the stick and d-pad handling but still reach the marker check
            // further down.
            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y);
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float rightJoyStickX = event.getAxisValue(MotionEvent.AXIS_Z);
            float rightJoyStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
            FloatLogger.logWithLabel("按键测试", "AXIS_X = " + x + ",AXIS_Y=" + y + ",AXIS_Z = " + rightJoyStickX + ",AXIS_RZ=" + rightJoyStickY);

            //摇杆0.001 也会有值，可能是没放进去，所以微动下，放下去时也会变化
            boolean leftUse = false;
            boolean rightUse = false;
            // A 0.004 dead zone ignores the residue a stick reports near rest; below it the view
            // snaps back to its origin.
            if (Math.abs(x) >= 0.004F || Math.abs(y) >= 0.004F) {
                //x轴 在数轴上 负数在左边(-1) 正数在右边(1),-1往左，1往右
                //y轴 在数轴上 负数在上边(-1) 正数在下边(1),-1往上，1往下
                leftUse = true;
            }

            if (Math.abs(rightJoyStickX) >= 0.004F || Math.abs(rightJoyStickY) >= 0.004F) {
                rightUse = true;
            }


            //十字方向键在AXIS_HAT_X AXIS_HAT_Y上，
            Set<Integer> keysDown = new HashSet<>();//当前方向手柄连接线按下的键
            // Records at most one direction per event, checked in the order left, right, up, down.
            // For example, hatX = -1 with hatY = 1 yields only DPAD_LEFT.
            if (hatX == -1) {//左
                keysDown.add(KeyEvent.KEYCODE_DPAD_LEFT);//左
            } else if (hatX == 1) {//右
                keysDown.add(KeyEvent.KEYCODE_DPAD_RIGHT);//右
            } else if (hatY == -1) {//上
                keysDown.add(KeyEvent.KEYCODE_DPAD_UP);//上
            } else if (hatY == 1) {//下
                keysDown.add(KeyEvent.KEYCODE_DPAD_DOWN);//下
            }


            //检测是否有新的手柄按键按下，
            // 方法为： 与已按下的做比较，新的里面这一次有的就是按下的
            Set<Integer> downDiff = new HashSet<>();//新的按下事件
            // For example, with previous {LEFT} and current {UP}, downDiff is {UP}, which then
            // gets the pressed background.
            downDiff.addAll(keysDown);
            downDiff.removeAll(gamepadKeysDown);
            //可能有旧的已抬起。

            if (downDiff.size() > 0) {
                for (Integer key : downDiff) {
                    View view = flGamepad.findViewWithTag(key + "");
                    if (view != null) {
                        view.setBackgroundResource(R.drawable.bg_cycle_virtual_key_down);
                    }
                }
            }
            //处理新的抬起事件
            gamepadKeysDown.removeAll(keysDown);
            // After removing the current keys, what is left of the old set counts as released. In
            // the example above, {LEFT} gets its normal background back.
            if (gamepadKeysDown.size() > 0) {
                for (Integer key : gamepadKeysDown) {
                    View view = flGamepad.findViewWithTag(key + "");
                    if (view != null) {
                        view.setBackgroundResource(R.drawable.bg_cycle_virtual_key);
                    }
                }
            }
            //处理完后，需要同步更新
            gamepadKeysDown.clear();
            // The old set is emptied before being dropped, and the field now points at this
            // event's set for the next comparison.
            gamepadKeysDown = keysDown;


            //设置Layout的margin---------------------------------------------------------------
            if (leftUse) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvLeftJoy.getLayoutParams();
                // The margin is the origin plus axis value times range, truncated to int. For
                // example, x = -1 moves the view the full range left, and y = 1 moves it the full
                // range down.
                layoutParams.leftMargin = (int) (leftJoyOriginLeft + (x * joyMoveRange));
                layoutParams.topMargin = (int) (leftJoyOriginTop + (y * joyMoveRange));
                tvLeftJoy.setLayoutParams(layoutParams);
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvLeftJoy.getLayoutParams();
                layoutParams.leftMargin = leftJoyOriginLeft;
                layoutParams.topMargin = leftJoyOriginTop;
                tvLeftJoy.setLayoutParams(layoutParams);
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvLeftJoy.getLayoutParams();
            FloatLogger.logWithLabel("按键测试", "tvLeftJoy = " + layoutParams.leftMargin + "," + layoutParams.topMargin);

            if (rightUse) {
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) tvRightJoy.getLayoutParams();
                // Same mapping for the right stick, using AXIS_Z and AXIS_RZ.
                layoutParams1.leftMargin = (int) (rightJoyOriginLeft + (rightJoyStickX * joyMoveRange));
                layoutParams1.topMargin = (int) (rightJoyOriginTop + (rightJoyStickY * joyMoveRange));
                tvRightJoy.setLayoutParams(layoutParams1);
            } else {
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) tvRightJoy.getLayoutParams();
                layoutParams1.leftMargin = rightJoyOriginLeft;
                layoutParams1.topMargin = rightJoyOriginTop;
                tvRightJoy.setLayoutParams(layoutParams1);
            }
        }


        //手柄摇杆模拟的键盘组合键
        float simulatedKeysMarker = event.getAxisValue(MotionEvent.AXIS_GENERIC_11);
        // A non-zero AXIS_GENERIC_11 marks an event whose AXIS_GENERIC_12 carries simulated key
        // state. This check runs for mouse sources as well.
        if (0 != simulatedKeysMarker) {
            float flag = event.getAxisValue(MotionEvent.AXIS_GENERIC_12);
            Set<Integer> simulatedKeysSet = new HashSet<>();//当前手柄摇杆模拟的键盘
            // Each listed AXIS_GENERIC_12 value maps to a fixed set of key codes by exact float
            // equality. Any other value yields an empty set, which releases every simulated key
            // still down.
            if (flag == 0.03137255F) {
                simulatedKeysSet.add(193);
            } else if (flag == 0.1254902F) {
                simulatedKeysSet.add(196);
            } else if (flag == 0.0627451F) {
                simulatedKeysSet.add(194);
            } else if (flag == 0.15686275F) {
                simulatedKeysSet.add(193);
                simulatedKeysSet.add(196);
            } else if (flag == 0.09411766F) {
                simulatedKeysSet.add(193);
                simulatedKeysSet.add(194);
            } else if (flag == 0.21960786F) {
                simulatedKeysSet.add(193);
                simulatedKeysSet.add(196);
                simulatedKeysSet.add(194);
            } else if (flag == 0.18823531F) {
                simulatedKeysSet.add(196);
                simulatedKeysSet.add(194);
            }

            //检测是否有新的手柄模拟的键盘按键按下，
            // 方法为： 与已按下的做比较，新的里面这一次有的就是按下的
            Set<Integer> downDiffSet = new HashSet<>();//新的按下事件
            // Keys new in this event are pressed through onKeyDown, so they get key views and
            // pressedKeys tracking just like real presses.
            downDiffSet.addAll(simulatedKeysSet);
            downDiffSet.removeAll(simulatedKeysDown);
            //可能有旧的已抬起。
            for (Integer key : downDiffSet) {
                FloatLogger.logWithLabel("悬浮窗", "UD 模拟真实键盘事件 ACTION_DOWN" + key + "," + KeyCodeNames.getKeyboardKeyName(key));
                KeyEvent actionDown = new KeyEvent(KeyEvent.ACTION_DOWN, key);
                // The synthetic KeyEvent carries only action and code; onKeyDown uses the event
                // itself only for logging.
                onKeyDown(key, actionDown);
            }
            //处理新的抬起事件
            Set<Integer> upDiffSet = new HashSet<>();//新的抬起事件
            // Keys that were down before but are absent now are released through onKeyUp, which
            // removes their views.
            upDiffSet.addAll(simulatedKeysDown);
            upDiffSet.removeAll(simulatedKeysSet);
            for (Integer key : upDiffSet) {
                FloatLogger.logWithLabel("悬浮窗", "UD 模拟真实键盘事件 ACTION_UP" + key + "," + KeyCodeNames.getKeyboardKeyName(key));
                KeyEvent actionUp = new KeyEvent(KeyEvent.ACTION_UP, key);
                onKeyUp(key, actionUp);
            }

            //完了后同步更新
            simulatedKeysDown.clear();
            simulatedKeysDown.addAll(simulatedKeysSet);//直接addAll 不改变集合指向
        }


        // Consumes every motion event, including mouse events without a marker.
        return true;
    }


    /**
     * Handles the two ids wired in the view binder; any other id falls through with no action.
     */
    @OnClick({R.id.tv_btn_go_connect, R.id.iv_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_btn_go_connect://去连接
                openBluetoothSettings();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * 打开蓝牙设置页面
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The NEW_TASK flag launches the settings screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing settings screen or any other launch failure is only logged, leaving the user
        // on this screen.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
