/*
 * Returns the channel value that a_2.b reports for the given context.
 */
package com.sydefen.sydefen.util;

import android.content.Context;

import com.umeng.analytics.a_2;

public class ChannelUtils {
    public static String getChannel(Context context) {
        return a_2.b(context);
    }
}
