/*
 * Sets the alpha of the activity's whole window. The change takes effect only when the params are
 * written back with setAttributes.
 */
package com.sydefen.sydefen.util;

import android.app.Activity;
import android.view.WindowManager;

/** Dims the activity behind a popup; 1f restores it. */
public class WindowUtils {

	public static void setWindowAlpha(Activity activity, float alpha) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Same as setWindowAlpha under another name.
	 */
	public static void setBackgroundAlpha(Activity activity, float alpha) {
		setWindowAlpha(activity, alpha);
	}
}
