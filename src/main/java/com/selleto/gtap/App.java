/*
 * Gives the app one main-thread Handler and thin wrappers around it. setTimeout and exec post a
 * Runnable that, after the delay, wraps the Task in a BackgroundAsyncTask and starts it with no
 * arguments, so the Task's work runs off the posting call. log and error write to Logcat, tagged
 * with the runtime class's simple name unless a tag is given.
 */
package com.selleto.gtap;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.selleto.gtap.utils.BackgroundAsyncTask;
import com.selleto.gtap.utils.Task;

public class App extends Application {
	private Handler handler = new Handler();

	public void setTimeout(Activity activity, Task task, int millis) {
		final Task t = task;
		handler.postDelayed(new Runnable() {
			public void run() {
				BackgroundAsyncTask backgroundAsyncTask = new BackgroundAsyncTask(t);
				backgroundAsyncTask.execute((Object[]) null);

			}
		}, millis);
	}

	public void exec(Activity activity, Task task) {
		final Task t = task;
		handler.postDelayed(new Runnable() {
			public void run() {
				BackgroundAsyncTask backgroundAsyncTask = new BackgroundAsyncTask(t);
				backgroundAsyncTask.execute((Object[]) null);
			}
		}, 0);
	}

	public void log(String msg) {
		log(getClass().getSimpleName(), msg);
	}

	public void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void error(Exception e) {
		error(getClass().getSimpleName(), e);
	}

	public void error(String tag, Exception e) {
		// A null exception is dropped without logging anything.
		if (e != null)
			Log.e(tag, e.getMessage(), e);
	}

}
