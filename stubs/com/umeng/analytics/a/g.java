// Stand-in for the analytics service's request builder: the url and the form-encoded parameters (empty: a GET).
package com.umeng.analytics.a;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class g {
    public static String[] a(Context context, String url, a[] params) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; params != null && i < params.length; i++) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i].key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(params[i].value, "UTF-8"));
        }
        return new String[]{url, body.toString()};
    }
}
