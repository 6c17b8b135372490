/*
 * Tries a file Uri's own path, then the MediaStore DATA column, then a stream copy. Only the copy
 * reads the file's bytes, and only that step can throw IOException.
 */
package com.sydefen.sydefen.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a picked image's Uri into a file path: file Uris directly, content Uris by their data column or a copy in the cache. */
public class UriToPathUtils {

	public static String getPath(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// A provider without the DATA column gives index -1 or a null value, and both fall through
		// to copying.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
					return cursor.getString(column);
				}
			} finally {
				cursor.close();
			}
		}
		// Each call reuses the same cache file, overwriting the previous copy and any path
		// returned for it.
		File copy = new File(context.getCacheDir(), "picked_image");
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			// read waits for at least one byte, so the loop ends only at end of stream (-1).
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return copy.getPath();
	}
}
