package com.selleto.gtap.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	private static final String TAG = "IOUtils";

	/**
	 * The UTF-8 content of the file at path, or null if it cannot be read.
	 */
	public static String readFromExternalFile(Context context, String path) {
		// A missing file raises FileNotFoundException, which is an IOException, so it also gives
		// null.
		try {
			InputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copy(in, out);
			in.close();
			// Bytes that are not valid UTF-8 are replaced rather than reported.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes data as UTF-8, creating the parent folders.
	 */
	public static boolean stringToFile(String data, File file) {
		try {
			// A failed mkdirs shows up below as an IOException from FileOutputStream.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Can't write " + file, e);
			return false;
		}
	}

	public static void deleteRecursive(File file) {
		Utils.deleteRecursive(file, true);
	}

	/**
	 * The asset image scaled to width x height, or null if missing.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String path, int width, int height) {
		try {
			InputStream in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream gives null for data that is not an image.
			return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes the file subsampled by the largest power of two that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(Resources res, File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only reads the size. No pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// Example: a 4000x3000 file with a request of 1000x700 stops at 4, giving 1000x750,
		// because halving again would make the width 500.
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// A file that cannot be decoded leaves outWidth at -1, and this decode returns null.
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
