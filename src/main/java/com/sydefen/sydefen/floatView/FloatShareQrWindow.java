/*
 * Builds a full-screen overlay that shows a QR code for one GameRecord and closes on its close
 * button or on BACK. initView builds the link from the record's server id and renders a square 180
 * dp code through QrCodeUtils, passing in the launcher icon bitmap. It puts the code on the image
 * view before the window is shown. Closing calls FloatWindowManager.hideShareWindow, which
 * detaches the view and clears the manager's reference.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.util.QrCodeUtils;
import com.sydefen.sydefen.util.ScreenUtils;

/**
 * Full-screen overlay that shows a QR code for a GameRecord. The code encodes a link carrying the
 * record's server id.
 */
public class FloatShareQrWindow implements View.OnKeyListener {
    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View rootView;
    GameRecord config;

    public FloatShareQrWindow(Activity activity, GameRecord config) {
        this.activity = activity;
        this.config = config;
        initView();
    }


    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if (layoutInflater == null) {
            return;
        }
        rootView = layoutInflater.inflate(R.layout.float_share_ewm, null);

        windowParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is left out so the view can receive the key events handled in onKey.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        rootView.setFocusableInTouchMode(true);
        rootView.findViewById(R.id.iv_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindow();
            }
        });
        rootView.setOnKeyListener(this);
        ImageView iv_ewm = rootView.findViewById(R.id.iv_ewm);


        // The only parameter in the link is the record's server id, so records that share a server
        // id produce the same QR code.
        String qrUrl = "http://203.0.113.10:8080/DataMobileApi?fn=confOne&ci=" + config.getServerId();

        // Width and height are both 180 dp converted to pixels, so the bitmap is square. It is
        // generated once per instance, not on each show.
        Bitmap qrBitmap = QrCodeUtils.createQrCode(qrUrl, ScreenUtils.dpToPx(activity,180), ScreenUtils.dpToPx(activity,180), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
        iv_ewm.setImageDrawable(new BitmapDrawable(qrBitmap));
    }


    /**
     * This calls the manager instead of hide(), so the shareWindow slot is cleared along with the
     * view.
     */
    private void closeWindow() {
        FloatWindowManager.hideShareWindow();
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

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWindow();
        }
        return true;
    }

}
