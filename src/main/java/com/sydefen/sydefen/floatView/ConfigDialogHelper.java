/*
 * Shows a full-screen confirmation overlay with an HTML-rendered message and OK and cancel
 * buttons. Each button first calls the matching method of the optional ConfirmCallback, then
 * closes through FloatWindowManager. show and hide add or remove the view through the
 * WindowManager, guarded by whether it has a parent. onKey consumes every key, and the back key
 * closes the dialog without calling either callback method.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydefen.sydefen.R;

public class ConfigDialogHelper implements View.OnKeyListener {
    private View view;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Activity activity;
    private String message;
    private ConfirmCallback listener;

    /**
     * At most one of these runs per button press, always before the dialog closes.
     */
    public interface ConfirmCallback{
        void onConfirm();
        void onCancel();
    }

    /**
     * callback may be null, in which case the buttons only close the dialog.
     */
    public ConfigDialogHelper(Activity activity, String msg, ConfirmCallback callback) {
        this.activity = activity;
        message = msg;
        listener = callback;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        if(inflater == null) {
            return;
        }

        view = inflater.inflate(R.layout.float_confirm, null);

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //8.0+
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        //添加这个设置，使子view能够响应物理按键
        view.setFocusableInTouchMode(true);
        // FLAG_NOT_FOCUSABLE is left out above, so the dialog takes focus and onKey sees the back
        // key.
        view.setOnKeyListener(this);

        TextView mTVContent = view.findViewById(R.id.tv_text);
        // Concatenating with "" turns a null message into the text "null" instead of throwing.
        // Html.fromHtml parses tags and entities, so characters such as < or & in the message are
        // read as markup.
        mTVContent.setText(Html.fromHtml(message + ""));

        view.findViewById(R.id.tv_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before close; if it throws, close is not reached and the
                // dialog stays attached.
                if(listener != null) listener.onConfirm();
                close();
            }
        });

        view.findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onCancel();
                close();
            }
        });

    }

    private void close(){
        // Closing goes through FloatWindowManager.hideConfirmDialog, not through hide().
        FloatWindowManager.hideConfirmDialog();
    }

    public void show()
    {
        // Adding an attached view throws, so the view is added only while it has no parent, at the
        // top-left corner.
        if(view.getParent() == null) {

            layoutParams.x = 0;
            layoutParams.y = 0;

            windowManager.addView(view, layoutParams);

        }
    }

    public void hide()
    {
        if(view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The check ignores the action, so close runs for both the press and the release of back.
        // Returning true for every key also keeps all other keys from reaching the windows below.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
        }
        return true;
    }
}
