// Stand-in for the analytics service's request parameter: a key and its value.
package com.umeng.analytics.a;

import android.text.TextUtils;

public class a {
    final String key;
    final String value;

    public a(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public boolean f() {
        return !TextUtils.isEmpty(key) && value != null;
    }
}
