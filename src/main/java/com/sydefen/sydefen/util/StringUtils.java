/*
 * Null-tolerant emptiness checks and phone-number masking.
 */
package com.sydefen.sydefen.util;

public class StringUtils {
	public static String maskPhone(String mobile) {
		if (mobile == null || mobile.isEmpty() || mobile.length() < 11)
			return mobile;
		// Strings of 11 or more characters keep the first three and everything from index 7:
		// 12345678901 becomes 123****8901.
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}
	
	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}
	
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
