/*
 * Caches bitmaps by URL in two tiers: a static map of soft references shared by every instance,
 * and PNG files in a subdirectory of the app's cache dir. get looks in memory first, then decodes
 * the file and refills memory. put writes both tiers. Both tiers use the same URL as key; the disk
 * tier turns it into a file name through getFilePath.
 */
package com.selleto.gtap.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bitmaps by URL, kept in memory (shared by all instances) and as PNG files in the cache dir.
 */
public class WebImageCache {
	private static final String TAG = "WebImageCache";

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, and get then
	 * falls back to the file on disk.
	 */
	private static Map<String, SoftReference<Bitmap>> memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	private String diskCachePath;

	public WebImageCache(Context context) {
		File dir = new File(context.getCacheDir(), "web_image_cache");
		dir.mkdirs();
		diskCachePath = dir.getAbsolutePath();
	}

	public Bitmap get(String url) {
		SoftReference<Bitmap> ref = memoryCache.get(url);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap == null) {
			String path = getFilePath(url);
			if (new File(path).exists()) {
				bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
				}
			}
		}
		return bitmap;
	}

	public void put(String url, Bitmap bitmap) {
		memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
		try {
			OutputStream out = new FileOutputStream(getFilePath(url));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Can't store " + url, e);
		}
	}

	/**
	 * The cache file of url: its characters . : / , % ? & = become "+", a run of "+" counts as one.
	 */
	public String getFilePath(String url) {
		return diskCachePath + "/" + url.replaceAll("[.:/,%?&=]", "+").replaceAll("\\++", "+");
	}
}
