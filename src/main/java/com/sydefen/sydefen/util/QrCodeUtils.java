/*
 * Turns text into a black-and-white QR bitmap of the requested size with ZXing and, given a logo,
 * draws the logo centered at one fifth of the width. createQrCode returns null for null or empty
 * text or any encoding failure, while overlayLogo falls back to the plain code if drawing fails.
 */
package com.sydefen.sydefen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeUtils {
	/**
	 * 创建黑白二维码
	 *
	 * @param content
	 *            需要转换成二维码的文本
	 * @param width
	 *            二维码宽
	 * @param height
	 *            二维码高
	 * @param logo
	 *            logo
	 * @return
	 */
	public static Bitmap createQrCode(String content, int width, int height,
			Bitmap logo) {
		try {
			// 判断内容是否为空
			if (content == null || "".equals(content)) {
				return null;
			}
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 图像数据转换，使用了矩阵转换
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

			BitMatrix bitMatrix = new QRCodeWriter().encode(content,
					BarcodeFormat.QR_CODE, width, height, hints);
			// Row-major: pixel (x, y) sits at y * width + x, so with width 200 the module at (3,
			// 2) is index 403.
			int[] pixels = new int[width * height];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，
			// 两个for循环是图片横列扫描的结果
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (bitMatrix.get(x, y)) {
						// Opaque black for set modules, opaque white otherwise.
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null) {
				bitmap = overlayLogo(bitmap, logo);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 在二维码上加载logo
	 *
	 * @param qrBitmap
	 * @param logo
	 * @return
	 */
	private static Bitmap overlayLogo(Bitmap qrBitmap, Bitmap logo) {

		if (qrBitmap == null) {
			return null;
		}
		if (logo == null) {
			return qrBitmap;
		}

		final int qrBitmapWidth = qrBitmap.getWidth();
		final int qrBitmapHeight = qrBitmap.getHeight();
		final int logoWidth = logo.getWidth();
		final int logoHeight = logo.getHeight();
		// A zero-sized code gives null, and a zero-sized logo leaves the code unchanged.
		if (qrBitmapWidth == 0 || qrBitmapHeight == 0) {
			return null;
		}
		if (logoWidth == 0 || logoHeight == 0) {
			return qrBitmap;
		}

		// logo大小为二维码整体大小的1/5
		float scaleFactor = qrBitmapWidth * 1.0f / 5 / logoWidth;
		Bitmap bitmap = Bitmap.createBitmap(qrBitmapWidth, qrBitmapHeight,
				Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(qrBitmap, 0, 0, null);// 在 0，0坐标开始画入二维码
			// Scaling about the bitmap center and then drawing the logo at its centered, unscaled
			// position keeps it centered after the scale.
			canvas.scale(scaleFactor, scaleFactor, qrBitmapWidth / 2,
					qrBitmapHeight / 2);
			canvas.drawBitmap(logo, (qrBitmapWidth - logoWidth) / 2,
					(qrBitmapHeight - logoHeight) / 2, null);// logo大小为二维码总大小的1/5
			canvas.save();
			canvas.restore();
		} catch (Exception e) {
			// If drawing fails, the plain QR bitmap is returned.
			bitmap = qrBitmap;
			e.printStackTrace();
		}

		return bitmap;
	}
}
