/*
 * Streams the body of an HTTP GET into a caller-supplied OutputStream on the thread that calls
 * execute. Progress and the final outcome are posted to the activity's UI thread. The fields ok
 * and exception carry the result from the download loop to the final UI runnable. setMaxTimeout
 * must be called before execute to take effect.
 */
package com.selleto.gtap.utils;

import android.util.Log;

import com.selleto.gtap.AppActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class DownloadTask implements Task {
	private AppActivity activity;
	private String url;
	private OutputStream out;
	int size;
	int bytesWritten;
	boolean ok;
	Exception exception;
	int timeout;

	public DownloadTask(AppActivity activity, String url, OutputStream out) {
		this.activity = activity;
		this.url = url;
		this.out = out;
		// A value of -1 means no timeout override, so the no-argument Utils.getNewHttpClient is
		// used.
		timeout = -1;
		Log.i("InTouch_URL", "Start: " + url);
	}

	@Override
	public void execute() throws Exception {
		// Reset so that a repeated execute does not report an earlier result.
		ok = false;
		exception = null;
		try {
			HttpClient httpclient;
			if (timeout >= 0) {
				httpclient = Utils.getNewHttpClient(timeout);
			} else {
				httpclient = Utils.getNewHttpClient();
			}
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(url));
			Log.i("InTouch_URL", url);
			HttpResponse response = httpclient.execute(httpGet);
			// A non-200 status or a null entity leaves ok false and exception null, so onError
			// then receives null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					// getContentLength returns -1 when the length is unknown. Progress is
					// bytesWritten * 100 / size, so 512 of 2048 bytes reports 25.
					size = (int) entity.getContentLength();
					bytesWritten = 0;
					try {
						InputStream in = response.getEntity().getContent();
						byte[] buffer = new byte[1024];
						int numRead = 0;
						while ((numRead = in.read(buffer)) != -1) {
							out.write(buffer, 0, numRead);
							bytesWritten += numRead;
							// The runnable reads bytesWritten when it runs on the UI thread, not
							// when it is posted, so it can report a later count than this chunk.
							// If size is 0, the division throws and the empty catch drops that
							// update.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										onProgress((int) (bytesWritten * 100L / size));
									} catch (Exception e) {
									}
								}
							});
						}
						// Only the input stream is closed here. out stays open for the caller.
						in.close();
						ok = true;
					} catch (final Exception e) {
						exception = e;
					} finally {
						// Releases the response content whether or not the copy succeeded.
						entity.consumeContent();
					}
				}
			}
		} catch (final Exception e) {
			// request failures are reported through onError below
			exception = e;
		} finally {
			Log.i("InTouch_URL", "End: " + url);
			// Always posted, even after a failure. An exception thrown by onSuccess is routed to
			// onError.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!ok) {
						onError(exception);
					} else {
						try {
							onSuccess();
						} catch (Exception e) {
							onError(e);
						}
					}
				}
			});
		}
	}

	/**
	 * Stored only; the value is passed to Utils.getNewHttpClient(int) on the next execute.
	 */
	public void setMaxTimeout(int time) {
		timeout = time;
	}

	public void unsetTimeout() {
		timeout = -1;
	}
}
