/*
 * Converts between dp and pixels, detects a screen notch through vendor-specific probes, and
 * measures the full physical screen. getStatusBarHeight reports the framework status bar height
 * only when hasNotch is true, and 0 otherwise. hasNotch combines four vendor checks with OR; each
 * check gives false or 0 on other devices or when its lookup fails.
 */
package com.sydefen.sydefen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.sydefen.sydefen.application.Application;

import java.lang.reflect.Method;

public class ScreenUtils {

    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest whole value: 101 px at density 3
        // gives 33.67 + 0.5, which becomes 34.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        try{
            // 获取状态栏高度
            if(hasNotch(activity)){
                Resources resources= Application.getApp().getResources();
                // A resource id of 0 means the framework dimension was not found, and the height
                // stays 0.
                int resourceId=resources.getIdentifier("status_bar_height","dimen","android");
                if(resourceId>0){
                    statusBarHeight=resources.getDimensionPixelSize(resourceId);
                }
            }
        }catch (Exception e){
        }
        return statusBarHeight;
    }

    public static boolean hasNotch(Context context){
        return getSystemPropertyInt("ro.miui.notch",context)==1||hasHuaweiNotch()||hasOppoNotch()||hasVivoNotch();
    }

    public static int getSystemPropertyInt(String key,Context context){
        // The reflective property read runs only when the manufacturer is Xiaomi. Elsewhere it
        // returns 0, so the ro.miui.notch test in hasNotch is false.
        if(isXiaomi()){
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class systemProperties = classLoader.loadClass("android.os.SystemProperties");
                // 0 is passed as the default, so a missing property also reads as 0.
                return (int) systemProperties.getMethod("getInt", new Class[]{String.class, int.class}).invoke(systemProperties, new Object[]{key, 0});
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static boolean isXiaomi(){
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    public static boolean hasHuaweiNotch(){
        boolean result;
        ClassLoader classLoader = Application.getApp().getClassLoader();
        try {
            Class hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchSize =  hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // If the class or method is absent, or the call fails, the catch turns it into false.
            result =  (boolean)getNotchSize.invoke(hwNotchSizeUtil);
        }
        catch (Throwable e){
            result =  false;
        }

        return result;
    }

    public static boolean hasVivoNotch(){
        boolean result;
        ClassLoader classLoader = Application.getApp().getClassLoader();
        try {
            Class ftFeature = classLoader.loadClass("android.util.FtFeature");
            Method isFeatureSupport =  ftFeature.getMethod("isFeatureSupport",int.class);
            // The flag value is passed as it stands. Any Throwable, such as the class not existing
            // on this device, gives false.
            result = (boolean)isFeatureSupport.invoke(ftFeature,0x00000020);
        }catch (Throwable e){
            result = false;
        }

        return result;
    }

    public static boolean hasOppoNotch(){
        // Asks the package manager whether the device declares this system feature.
        return Application.getApp().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static Point getRealScreenSize(Activity activity){
        Point point = new Point();
        // Below API 17, getRealMetrics is called through reflection. If that fails, dm stays empty
        // and the point returned is 0 by 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 以下通过反射调用 getRealMetrics
            Display display = activity.getWindowManager().getDefaultDisplay();
            Class<?> displayClass = null;
            DisplayMetrics dm = new DisplayMetrics();
            try {
                displayClass = Class.forName("android.view.Display");
                // getRealMetrics用来读取整个屏幕的大小，包括statusbar和navigationbar在内
                Method metricsMethod = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
                metricsMethod.invoke(display, dm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            point.x = dm.widthPixels;
            point.y = dm.heightPixels;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 及以上直接调用 getRealMetrics
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics measures the whole display, including the status and navigation bars.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        }
        return point;
    }
}
