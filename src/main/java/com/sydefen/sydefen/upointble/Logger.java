/*
 * Routes Bluetooth log lines to FloatLogger. logDebug drops them unless UpointUtils.isDebuggable
 * returns true.
 */
package com.sydefen.sydefen.upointble;

import com.sydefen.sydefen.util.FloatLogger;

public final class Logger
{
    public static void log(String tag, String msg)
    {
        FloatLogger.logWithLabel(tag, msg);
    }

    public static void logDebug(String tag, String msg)
    {
        if (UpointUtils.isDebuggable())
        {
            log(tag, msg);
        }
    }
}
