/*
 * Hosts fragment a in fl_my_container and returns a result string to the caller. onCreate calls
 * c.a, creates the fragment, hands it scanCallback and commits it. The album button starts an
 * image picker, and the picked image's resolved path goes to b.a with a second callback. Both
 * callbacks finish with RESULT_OK: result_type is 1 with result_string, or 2 without it, so
 * callers must read result_type rather than the result code.
 */
package com.sydefen.sydefen.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.common.BasicActivity;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.UriToPathUtils;
import com.uuzuche.lib_zxing.activity.a;
import com.uuzuche.lib_zxing.activity.b;
import com.uuzuche.lib_zxing.activity.c;

public class EwmScanActivity extends BasicActivity {

    a scanFragment;
    /**
     * Also used by the catch path in onActivityResult, so it must be assigned before any picker
     * result arrives.
     */
    b.a scanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewm_scan);
        initStatusBar();
        ButterKnife.bind(this);
        c.a(this);
        scanFragment = new a();
        // Both methods set RESULT_OK; only result_type and the presence of result_string tell the
        // outcomes apart.
        scanCallback = new b.a() {
            @Override
            public void a(Bitmap bitmap, String result) {
                Intent data = new Intent();
                data.putExtra("result_type", 1);//1 成功  2失败
                data.putExtra("result_string", result);
                EwmScanActivity.this.setResult(Activity.RESULT_OK, data);
                EwmScanActivity.this.finish();
            }

            @Override
            public void a() {
                Intent data = new Intent();
                data.putExtra("result_type", 2);//1 成功  2失败
                EwmScanActivity.this.setResult(Activity.RESULT_OK, data);
                EwmScanActivity.this.finish();
            }
        };
        // The callback is handed to the fragment before the transaction is committed.
        scanFragment.a(scanCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, scanFragment).commit();
    }


    @OnClick({R.id.tv_ablum})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_ablum:
                openGalleryPicker();
                break;
        }
    }

    /**
     * 打开图库选择
     */
    private void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Request code 1111 is matched in onActivityResult; results for any other request code are
        // ignored there.
        startActivityForResult(intent, 1111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent leaves the activity open without setting a result.
        if (requestCode == 1111 && data != null) {
            Uri uri = data.getData();
            try {
                // Any exception from path resolution or decoding is reported as a failed scan.
                String path = UriToPathUtils.getPath(this, uri);
                FloatLogger.logWithLabel("悬浮窗", "路径 -> " + uri + "," + path);

                //解析所选图片中的二维码
                b.a(path, new b.a() {
                    @Override
                    public void a(Bitmap bitmap, String result) {
                        Intent dataIntent = new Intent();
                        dataIntent.putExtra("result_type", 1);//1 成功  2失败
                        dataIntent.putExtra("result_string", result);
                        EwmScanActivity.this.setResult(Activity.RESULT_OK, dataIntent);
                        EwmScanActivity.this.finish();
                    }

                    @Override
                    public void a() {
                        Intent dataIntent = new Intent();
                        dataIntent.putExtra("result_type", 2);//1 成功  2失败
                        EwmScanActivity.this.setResult(Activity.RESULT_OK, dataIntent);
                        EwmScanActivity.this.finish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Reuses scanCallback's no-argument method, so the caller gets result_type 2 and
                // the activity finishes.
                scanCallback.a();
            }
        }
    }
}
