// Stand-in for the analytics service's request parameter: a key and its value.
package com.umeng.analytics.a;

import android.text.TextUtils;

public class a {
    final String a;
    final String b;

    public a(String key, String value) {
        this.a = key;
        this.b = value;
    }

    public boolean f() {
        return !TextUtils.isEmpty(a) && b != null;
    }
}
