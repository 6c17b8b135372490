/*
 * Checks whether runtime permissions are granted, with two special cases on Android M and later.
 * The overlay permission is tested through Settings.canDrawOverlays and the settings-write
 * permission through Settings.System.canWrite, while every other permission goes to
 * PermissionChecker. hasPermissions answers yes or no and stops at the first missing permission.
 * getDeniedPermissions runs the same three-way test and collects every missing one.
 */
package com.example.captain_miao.grantap.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
    public static boolean isMarshmallowOrLater() {
        //检查安卓系统版本
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    /**
     *  判断这些权限是否被授予
     * @param   permissions  将要判断的权限列表
     * @return  如果给定列表中的所有权限都得到授予，则返回true，反之，则返回false
     */
    public static boolean hasPermissions(final Context context, final String... permissions) {
        // An empty permissions array skips the loop and returns true.
        for (String permission : permissions) {
            // Below Android M the two special permissions are not singled out and fall through to
            // PermissionChecker like any other.
            if (isMarshmallowOrLater()
                    && permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!Settings.canDrawOverlays(context)) {
                    return false;
                }
            } else if (isMarshmallowOrLater()
                    && permission.equals(Manifest.permission.WRITE_SETTINGS)) {
                if (!Settings.System.canWrite(context)) {
                    return false;
                }
            } else if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     *  获得请求列表中被拒绝的权限
     * @param  permissions   被请求的权限
     * @return  返回被拒绝的权限（permissions）
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(final Activity activity, final String... permissions) {
        //创建保存被拒绝动态权限的集合
        List<String> deniedPermissions = new ArrayList<>();
        // The result keeps input order, and a denied permission passed twice appears twice.
        for (String permission : permissions) {
            if (isMarshmallowOrLater()
                    && permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!Settings.canDrawOverlays(activity)) {
                    deniedPermissions.add(permission);
                }
            } else if (isMarshmallowOrLater()
                    && permission.equals(Manifest.permission.WRITE_SETTINGS)) {
                if (!Settings.System.canWrite(activity)) {
                    deniedPermissions.add(permission);
                }
            } else if (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        // Empty when every permission passes, never null.
        return deniedPermissions;
    }
}
