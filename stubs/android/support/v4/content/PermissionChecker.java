// Stand-in for the support library's PermissionChecker: delegates to the framework permission check.
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = 0;

    /**
     * Checks only the permission; the library's version also checks app ops.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
