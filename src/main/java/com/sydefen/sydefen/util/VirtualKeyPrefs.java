/*
 * Static accessors over the private SharedPreferences file "VirtualKey", opened from
 * Application.getApp() on first use and then cached. Each setter commits at once. Getters fall
 * back to 50 for the keyboard alpha, an empty string for token and mobile, and 0 for the last
 * code-send time.
 */
package com.sydefen.sydefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sydefen.sydefen.application.Application;

public class VirtualKeyPrefs {
	/**
	 * Null until the first accessor runs getPrefs.
	 */
	static SharedPreferences prefs;

	private static SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Application.getApp().getSharedPreferences("VirtualKey",
					Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static String getString(String key, String defVal) {
		return getPrefs().getString(key, defVal);
	}

	public static void putString(String key, String val) {
		Editor e = getPrefs().edit();
		e.putString(key, val);
		// commit writes to storage before returning.
		e.commit();
	}

	/**
	 * @return integer 键盘透明度的上次取值
	 */
	public static int getAlphaLastUsed() {
		return getPrefs().getInt("ALPHA_LAST_USED", 50);
	}

	/**
	 * 设置此时 键盘透明度的取值。
	 * 
	 * @param alpha
	 */
	public static void setAlphaLastUsed(int alpha) {
		Editor e = getPrefs().edit();
		e.putInt("ALPHA_LAST_USED", alpha);
		e.commit();
	}

	/**
	 * @return Token
	 */
	public static String getLoginToken() {
		return getPrefs().getString("LOGIN_TOKEN", "");
	}

	/**
	 * 设置token
	 * 
	 * @param token
	 */
	public static void setLoginToken(String token) {
		Editor e = getPrefs().edit();
		e.putString("LOGIN_TOKEN", token);
		e.commit();
	}

	/**
	 * @return 上次登录手机号
	 */
	public static String getLoginMobile() {
		return getPrefs().getString("LOGIN_MOBILE", "");
	}

	/**
	 * 设置上次登录手机号
	 * 
	 * @param mobile
	 */
	public static void setLoginMobile(String mobile) {
		Editor e = getPrefs().edit();
		e.putString("LOGIN_MOBILE", mobile);
		e.commit();
	}
	
	
	/**
	 * 上次获取验证码的时间
	 * 
	 * @param
	 */
	public static void setLastSendYzmTime(long  time) {
		Editor e = getPrefs().edit();
		e.putLong("LAST_SEND_YZM_TIME", time);
		e.commit();
	}
	
	/**
	 * 
	 * @return 上次获取验证码的时间
	 */
	public static long getLastSendYzmTime() {
		// 0 when no send time has been stored.
		return getPrefs().getLong("LAST_SEND_YZM_TIME", 0);
	}
}
