// Stand-in for the permission library's request builder: asks the activity for the missing permissions and reports
// the outcome when its window gets the focus back.
package com.example.captain_miao.grantap;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.example.captain_miao.grantap.listener.PermissionCallback;
import com.example.captain_miao.grantap.utils.PermissionUtils;

public class a_2 {
    private final Activity activity;
    private String[] permissions = new String[0];
    private PermissionCallback callback;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public a_2 a(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public a_2 a(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void a() {
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            callback.onGranted();
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (!hasFocus) {
                    return;
                }
                decor.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                if (PermissionUtils.hasPermissions(activity, permissions)) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        });
        activity.requestPermissions(PermissionUtils.getDeniedPermissions(activity, permissions).toArray(new String[0]), 1);
    }
}
