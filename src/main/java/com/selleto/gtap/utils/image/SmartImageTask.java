/*
 * Loads one URL's bitmap for a SmartImageView in the background. It asks WebImageCache first,
 * downloads and decodes on a miss, and stores a successful result back. On the UI thread it then
 * shows the bitmap and calls the optional listener, or falls back to a resource. The view's
 * currentTask decides whether the result is still wanted.
 */
package com.selleto.gtap.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.selleto.gtap.utils.Utils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads the image of a URL through WebImageCache (downloading it on a miss) and shows it in a
 * SmartImageView.
 */
public class SmartImageTask extends AsyncTask<Object, Object, Bitmap> implements SmartImage {
	private static final String TAG = "SmartImageTask";

	public static abstract class OnCompleteListener {
		public abstract void onComplete();
	}

	private SmartImageView view;
	private String url;
	private Integer fallbackResource;
	private OnCompleteListener listener;

	SmartImageTask(SmartImageView view, String url, Integer fallbackResource, OnCompleteListener listener) {
		this.view = view;
		this.url = url;
		this.fallbackResource = fallbackResource;
		this.listener = listener;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		WebImageCache cache = new WebImageCache(context);
		Bitmap bitmap = cache.get(url);
		if (bitmap == null) {
			try {
				HttpResponse response = Utils.getNewHttpClient().execute(new HttpGet(url));
				// Any status other than 200 leaves bitmap null, so the fallback resource is shown
				// later.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream in = response.getEntity().getContent();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				// Errors are only logged; the null result still reaches onPostExecute.
				Log.e(TAG, "Can't load " + url, e);
			}
			// Only decoded images are cached, so a URL that failed is fetched again next time.
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		// Uses the view's context, so the task needs its view before it runs.
		return getBitmap(view.getContext());
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A later setImageUrl on the same view wins.
		if (view.currentTask != this) {
			return;
		}
		// The listener fires only on success; a failure with no fallback leaves the view
		// unchanged.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			if (listener != null) {
				listener.onComplete();
			}
		} else if (fallbackResource != null) {
			view.setImageResource(fallbackResource);
		}
	}
}
