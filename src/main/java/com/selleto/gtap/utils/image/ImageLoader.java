/*
 * Shows remote images in ImageViews. For each URL it reuses the file that FileCache picks for the
 * folder and URL, downloads it only if that file is absent, and decodes it on a pool thread. A
 * weak map records the URL each view last asked for, so a slow load of an older URL never replaces
 * a newer one, and views can still be garbage collected.
 */
package com.selleto.gtap.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.selleto.gtap.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads images once into a folder (named by FileCache) and shows them in ImageViews.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * Weak keys let a view that is no longer used drop out of the map.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private FileCache fileCache;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void displayImage(final String url, final ImageView imageView, final File folder) {
		imageViews.put(imageView, url);
		// THREAD_POOL_EXECUTOR lets several images load at once instead of waiting in the serial
		// queue.
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				File f = fileCache.getFile(folder, url);
				if (!f.exists()) {
					download(url, f);
				}
				// Gives null for a missing or undecodable file, and onPostExecute then leaves the
				// view unchanged.
				return BitmapFactory.decodeFile(f.getAbsolutePath());
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Skipped if the view was given another url meanwhile.
				if (bitmap != null && url.equals(imageViews.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void download(String url, File f) {
		try {
			HttpResponse response = Utils.getNewHttpClient().execute(new HttpGet(url));
			// Any other status leaves no file behind, so the next call tries the download again.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					Utils.copy(response.getEntity().getContent(), out);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't download " + url, e);
			// Removes a partly written file so a later call downloads it afresh instead of
			// decoding it.
			f.delete();
		}
	}
}
