/*
 * Keeps one static Toast and changes its text on later calls, so messages update a single toast;
 * cancelToast hides it.
 */
package com.sydefen.sydefen.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 
 * 吐司工具类
 * 
 */
public class ToastUtils {
	private static Toast toast;

	public static  void showToast(Context context,String text) {
		if (toast == null) {
			// The application context avoids holding an Activity in the static field.
			toast = Toast.makeText(context.getApplicationContext(), text,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	
	}

	/**
	 * 取消吐司显示
	 */
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
