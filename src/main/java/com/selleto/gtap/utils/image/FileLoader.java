/*
 * Fetches files by URL into a folder on background AsyncTasks and reports the outcome through
 * success and error callbacks. downloadFile calls success at once when a local copy is already at
 * least the expected length; otherwise it starts a PhotosLoader. A loader downloads over HTTP only
 * if the file does not exist yet. A file that exists but is still short is treated as being
 * written by another loader, so the new loader parks in waitList until a loader for the same URL
 * finishes. imageViews records the latest URL asked for each container view, so results for a view
 * that was since given another URL are dropped.
 */
package com.selleto.gtap.utils.image;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FileLoader {
	private static final String TAG = "FileLoader";

	/**
	 * Weak keys let container views be garbage-collected; each value is the last URL requested for
	 * that view.
	 */
	private Map<View, String> imageViews = Collections.synchronizedMap(new WeakHashMap<View, String>());

	/**
	 * Parked loaders; every read and write happens inside synchronized (waitList) in
	 * doInBackground.
	 */
	private ArrayList<PhotosLoader> waitList;

	public FileLoader() {
		waitList = new ArrayList<PhotosLoader>();
	}

	public void downloadFile(String url, View container, File folder, long length, CallBack success, CallBack error) {
		File f = new File(folder, getFilenameFromUrl(url));
		imageViews.put(container, url);

		Log.v(TAG, "downloadFile fl=" + f.length() + " length=" + length);
		// Succeeds at once only when the file exists and is at least length bytes: with length
		// 500, a 500-byte file calls success directly, while a 300-byte file is queued. success is
		// called here with no null check, so it must be non-null.
		if (!(!f.exists() || (f.length() < length))) {
			Log.v(TAG, "file loaded " + url);
			success.execute();
		} else {
			Log.v(TAG, "queue file=" + url);
			queuePhoto(url, container, folder, length, success, error);
		}
	}

	private String getFilenameFromUrl(String url) {
		String s = null;
		if (url.contains("?")) {
			s = url.substring(url.lastIndexOf('?') + 1);
		} else {
			String[] n = url.split("/");
			s = n[n.length - 1];
		}
		return s;
	}

	@SuppressLint("NewApi")
	private void queuePhoto(String url, View container, File folder, long length, CallBack success, CallBack error) {
		PhotoToLoad p = new PhotoToLoad(url, container, folder, length, success, error);
		PhotosLoader t = new PhotosLoader(p);
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// is used to let downloads run in parallel.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
		} else {
			t.execute((Object[]) null);
		}
	}

	/**
	 * Returns an existing file unchanged whatever its size. Otherwise it downloads it with a 1 KB
	 * buffer, and returns null after deleting the file on a non-200 status, a missing entity, an
	 * IOException or a bad URI.
	 */
	private File getFile(File parent, String url) {
		String filename = getFilenameFromUrl(url);
		File f = new File(parent, filename);

		if (!f.exists()) {

			try {
				// from web
				Log.v(TAG, "try download f=" + f.getAbsolutePath());
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				// The empty file is created before the request so that other loaders for the same
				// URL find it existing but short, and wait instead of downloading again.
				f.createNewFile();
				HttpClient client = Utils.getNewHttpClient();
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(new URI(url));
				HttpResponse response = client.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						OutputStream out = new FileOutputStream(f);
						InputStream in = response.getEntity().getContent();
						byte[] buffer = new byte[1024];
						int i;
						while ((i = in.read(buffer)) != -1) {
							out.write(buffer, 0, i);
						}
						in.close();
						out.close();
					} else {
						f.delete();
						f = null;
					}
				} else {
					f.delete();
					f = null;
				}

			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				f.delete();
				f = null;
			} catch (URISyntaxException e) {
				Log.e(TAG, e.getMessage());
				f.delete();
				f = null;
			}
		}
		return f;

	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public File folder;
		public CallBack displayCallback;
		public CallBack errorCallback;
		public View container;
		public long length;

		public PhotoToLoad(String u, View c, File f, long l, CallBack success, CallBack error) {
			url = u;
			folder = f;
			displayCallback = success;
			errorCallback = error;
			container = c;
			length = l;
		}
	}

	/**
	 * Its result is true when the file should be handed to BitmapDisplayer, and false when the
	 * task has parked itself in waitList.
	 */
	class PhotosLoader extends AsyncTask<Object, Object, Boolean> {
		PhotoToLoad photoToLoad;
		File bmp;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
			bmp = null;
		}

		@Override
		@SuppressLint("NewApi")
		protected Boolean doInBackground(Object... params) {
			bmp = getFile(photoToLoad.folder, photoToLoad.url);
			Log.v(TAG, "getFile return " + bmp);
			boolean b = true;
			// The length check and the parking share the lock with the wake-up, so a download that
			// ends in between still wakes this task.
			synchronized (waitList) {
				// A file shorter than expected means another loader is still writing it, so this
				// task parks; a null result or a full-length file falls through and counts as
				// finished.
				if (bmp != null && (bmp.length() < photoToLoad.length)) {
					Log.v(TAG, "bmp=" + bmp + " bl=" + bmp.length() + " l=" + photoToLoad.length);
					Log.v(TAG, "add to waitList" + this);
					waitList.add(this);
					b = false;
				} else {
					Log.v(TAG, "run display process" + this + " bmp=" + bmp);
					// Each parked loader for the same URL is restarted as a new task, because an
					// AsyncTask instance can run only once. i is decremented after remove so the
					// element that shifts into slot i is not skipped.
					for (int i = 0; i < waitList.size(); i++) {
						if (waitList.get(i).photoToLoad.url.equals(photoToLoad.url)) {
							Log.v(TAG, "wake waitList process" + waitList.get(i));
							PhotosLoader t = new PhotosLoader(waitList.get(i).photoToLoad);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
							} else {
								t.execute((Object[]) null);
							}
							waitList.remove(i);
							i--;
						}
					}
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so the Handler created here posts the displayer
			// to that thread's queue.
			if (result) {
				BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
				new Handler().post(bd);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * True when the container no longer maps to this request's URL, meaning the result is stale.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad) {
		String tag = imageViews.get(photoToLoad.container);
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		File bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(File b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
		}

		/**
		 * A null file always reports an error. Otherwise nothing runs for a reused view; for a
		 * current view, display runs if the file exists and error runs if it does not.
		 */
		public void run() {
			if (bitmap == null) {
				if (photoToLoad.errorCallback != null) {
					photoToLoad.errorCallback.execute();
				}
			} else {
				if (!imageViewReused(photoToLoad)) {
					if (bitmap.exists()) {
						if (photoToLoad.displayCallback != null) {
							photoToLoad.displayCallback.execute();

						}
					} else {
						if (photoToLoad.errorCallback != null) {
							photoToLoad.errorCallback.execute();
						}
					}
				}
			}
		}
	}

}
