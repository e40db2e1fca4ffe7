package com.selleto.gtap.utils.image;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that loads its image from a URL in the background.
 */
public class SmartImageView extends ImageView {
	SmartImageTask currentTask;

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImage(url, null, null);
	}

	/**
	 * The fallback is shown while loading and if loading fails.
	 */
	public void setImageUrl(String url, Integer fallbackResource) {
		setImage(url, fallbackResource, null);
	}

	/**
	 * The listener is called once the image is shown.
	 */
	public void setImageUrl(String url, SmartImageTask.OnCompleteListener listener) {
		setImage(url, null, listener);
	}

	private void setImage(String url, Integer fallbackResource, SmartImageTask.OnCompleteListener listener) {
		if (fallbackResource != null) {
			setImageResource(fallbackResource);
		}
		// Each call starts a new task and replaces currentTask, whose view is this one.
		currentTask = new SmartImageTask(this, url, fallbackResource, listener);
		// The thread pool lets several views load at once; plain execute() runs tasks one after
		// another on newer Android versions.
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
