// Stand-in for the QR library's display setup: there is no camera preview to size here, so nothing to set up.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class c {
    public static void a(Context context) {
    }
}
