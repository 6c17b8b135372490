/*
 * Full-screen overlay that asks for a configuration name and passes it to the window that opened
 * it. The name field is prefilled with the name of the record for the current KeyConfigManager
 * config id, or with the app name when no record exists. On OK an empty name only shows a toast.
 * If ConfigManager reports that the name already exists, a confirm dialog must approve overwriting
 * first. The name is then handed to the owner by an instanceof dispatch after the window closes.
 * Cancel and Back close without saving.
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
import android.widget.EditText;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;

public class SaveConfigFloatView implements View.OnKeyListener {

    private Activity activity;
    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    EditText nameInput;

    /**
     * The owner can be one of four window types that each receive the chosen name. For any other
     * type the window closes and nothing is saved.
     */
    Object owner;
    public SaveConfigFloatView(Activity activity, Object owner) {
        this.activity = activity;
        this.owner = owner;
        initView();
    }
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (inflater == null)
            return;

        rootView = inflater.inflate(R.layout.float_save_config, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        //设置类型
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;               //设置背景透明
        layoutParams.gravity = Gravity.START | Gravity.TOP;          //位置
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_ALT_FOCUSABLE_IM is left out here, so the focusable window can interact with the
        // soft keyboard for the name field. FLAG_NOT_TOUCH_MODAL passes touches outside the window
        // to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;



        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);

        nameInput = rootView.findViewById(R.id.et_config_name);

        rootView.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               saveConfig();
            }
        });
        rootView.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               close();
            }
        });

        // When the current config id has a stored record, its name is offered for reuse. Otherwise
        // the app name is used as the suggestion.
        GameRecord record = ConfigManager.getInstance().getConfigByType(KeyConfigManager.getInstance().getConfigId());
        if(record != null){
            nameInput.setText(record.getName());
        }else {
            nameInput.setText(ConfigManager.getInstance().getAppName());
        }

    }
    private void close(){
        FloatWindowManager.hideSaveConfigWindow();
    }

    public void show(){
        if(rootView.getParent() == null) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(rootView, layoutParams);
        }
    }
    public void hide(){
        if(rootView.getParent() != null)
            windowManager.removeView(rootView);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Each Back event closes the window without saving, and every key reaching the root view
        // is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
        }
        return true;
    }

    private void saveConfig(){
        String name = nameInput.getText().toString();
        // An empty name shows the "please enter a name" toast and leaves the window open for
        // another try.
        if(StringUtils.isEmpty(name)){
            ToastUtils.showToast(activity, "请输入名称");
        }else {
            // 名称已存在时，先确认是否覆盖
            if(ConfigManager.getInstance().configExists(name, KeyConfigManager.getInstance().getConfigId())){
                // On confirm, the save window closes before the owner saves. onCancel does
                // nothing, so the save window stays open for a different name.
                ConfigDialogHelper.ConfirmCallback callback = new ConfigDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        close();
                        //回调
                        if(owner instanceof VirtualKeyFloatWindow){
                            ((VirtualKeyFloatWindow)owner).saveConfig(name);
                        }else if(owner instanceof FloatKeyConfig){
                            ((FloatKeyConfig)owner).saveAs(name);
                        }else if(owner instanceof FloatKeyConfigController){
                            ((FloatKeyConfigController)owner).saveNamedConfig(name);
                        }else if(owner instanceof VirtualKeyFloatView){
                            ((VirtualKeyFloatView)owner).saveConfig(name);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                // The dialog asks whether the existing file should be overwritten, and saving
                // waits for the callback above.
                FloatWindowManager.showConfirmDialog(activity, "文件已存在，是否覆盖？", callback);
            }else {
                // A new name skips the dialog: the window closes first, then the same owner
                // dispatch runs.
                close();
                //回调
                if(owner instanceof VirtualKeyFloatWindow){
                    ((VirtualKeyFloatWindow)owner).saveConfig(name);
                }else if(owner instanceof FloatKeyConfig){
                    ((FloatKeyConfig)owner).saveAs(name);
                }else if(owner instanceof VirtualKeyFloatView){
                    ((VirtualKeyFloatView)owner).saveConfig(name);
                }else if(owner instanceof FloatKeyConfigController){
                    ((FloatKeyConfigController)owner).saveNamedConfig(name);
                }
            }
        }
    }
}
