package com.sydefen.sydefen.util;

import android.util.Log;

public class FloatLogger {
	public static boolean enabled = true;
	/**
	 * A String label is printed as is; any other object is printed by its simple class name. A
	 * null label throws.
	 */
	public static void logWithLabel(Object label, String msg) {
		if(enabled){
			if (label.getClass().equals(String.class)) {
				Log.d("悬浮窗", "[" + label + "]" + msg);
			} else {
				Log.d("悬浮窗", "["+label.getClass().getSimpleName() + "]" + msg);
			}
		}
	}

	public static void logObject(Object label, Object msg) {
		if(enabled){
			if (label.getClass().equals(String.class)) {
				Log.d("悬浮窗", "[" + label + "]" + msg);
			} else {
				Log.d("悬浮窗", "["+label.getClass().getSimpleName() + "]" + msg);
			}
		}
	}

	public static void log(String msg) {
		if(enabled){
			Log.d("悬浮窗", msg);
		}
	}
}
