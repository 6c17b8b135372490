/*
 * Encodes any Drawable by drawing it onto a new 96x96 ARGB bitmap and compressing that to PNG.
 * Decodes PNG bytes back into a BitmapDrawable using the app's resources. null passes through both
 * ways, and decode also maps an empty array to null.
 */
package com.sydefen.sydefen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sydefen.sydefen.application.Application;

import java.io.ByteArrayOutputStream;

/** Turns an icon into PNG bytes and back, so that it can travel in a Serializable. */
public class DrawableCodec {
	/**
	 * Every icon is scaled to this square, whatever its own size or aspect ratio.
	 */
	private static final int SIZE = 96;

	public static byte[] encode(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, SIZE, SIZE);
		drawable.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value is ignored and transparency is kept.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Drawable decode(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Needs Application.onCreate to have run. Bytes that fail to decode give a null bitmap
		// inside the drawable.
		return new BitmapDrawable(Application.getApp().getResources(), bitmap);
	}
}
