/*
 * Reads other installed apps' icons and labels through PackageManager. getAppIcon prefers a
 * high-density icon taken from the target app's own resources and falls back to the default icon
 * load. getInstalledApps lists user-installed apps, leaving out this app and any package in the
 * UserSession tags.
 */
package com.sydefen.sydefen.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.entity.AppIconInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtils {
    /**
     * Returns null when the package cannot be found or every attempt fails.
     */
    public static Drawable getAppIcon(Context ctx, String packageName) {
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                try {
                    PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

                    // A context for the other package is needed so its icon resource id is
                    // resolved against that app's resources, not this app's.
                    Context pkgContext = ctx.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);

                    Resources resources = pkgContext.getResources();
                    // Densities are tried from highest to lowest, and the first drawable found is
                    // returned.
                    int[] dpis = new int[]{DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
                    for (int dpi : dpis) {
                        try {
                            // A density the app does not provide throws NotFoundException and the
                            // next one is tried. Any other failure in this block falls through to
                            // loadIcon below.
                            Drawable drawable = resources.getDrawableForDensity(pkgInfo.applicationInfo.icon, dpi);
                            if (drawable != null) {
                                return drawable;
                            }
                        } catch (Resources.NotFoundException e) {
                        }
                    }
                } catch (Exception e) {
                }
            }


            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                return info.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<AppIconInfo> getInstalledApps(Context ctx) {
        List<AppIconInfo> apps = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();

        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo pinfo = packageInfos.get(i);
            // Packages listed in the session tags and this app itself are skipped.
            if (UserSession.getInstance().getTags().contains(pinfo.packageName)
                    || ctx.getPackageName().equals(pinfo.packageName)) continue;
            // Apps carrying FLAG_SYSTEM are excluded, and that includes updated system apps, which
            // keep the flag.
            boolean showable = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            if (!showable) continue;
            AppIconInfo app = new AppIconInfo();
            app.setPackageName(pinfo.packageName);
            try {
                // If loading the label fails, the label is left unset, but the app is still added
                // to the list.
                CharSequence label = pinfo.applicationInfo.loadLabel(pm);
                if (label != null) {
                    app.setLabel(label.toString());
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
            apps.add(app);
        }
        return apps;
    }

}
