/*
 * Two mutable static settings, defaulting to "2" and false.
 */
package com.umeng.analytics.a;

public abstract class f {
	public static String a = "2";
	public static boolean b = false;
}
