package com.sydefen.sydefen.util;

import android.util.Log;

public class FloatLogger {
	public static boolean enabled = true;
	/**
	 * A String label is printed as is; any other object is printed by its simple class name. A
	 * null obj throws.
	 */
	public static void logWithLabel(Object obj, String msg) {
		if(enabled){
			if (obj.getClass().equals(String.class)) {
				Log.d("悬浮窗", "[" + obj + "]" + msg);
			} else {
				Log.d("悬浮窗", "["+obj.getClass().getSimpleName() + "]" + msg);
			}
		}
	}

	public static void logObject(Object obj1, Object obj2) {
		if(enabled){
			if (obj1.getClass().equals(String.class)) {
				Log.d("悬浮窗", "[" + obj1 + "]" + obj2);
			} else {
				Log.d("悬浮窗", "["+obj1.getClass().getSimpleName() + "]" + obj2);
			}
		}
	}

	public static void log(String object) {
		if(enabled){
			Log.d("悬浮窗", object);
		}
	}
}
