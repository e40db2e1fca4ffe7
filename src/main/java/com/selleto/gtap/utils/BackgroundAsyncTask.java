/*
 * Runs a Task's execute method on an AsyncTask worker thread, swallowing any exception it throws
 * and returning null.
 */
package com.selleto.gtap.utils;

import android.os.AsyncTask;

public class BackgroundAsyncTask extends AsyncTask {
	private Task task;

	public BackgroundAsyncTask(Task task) {
		this.task = task;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			task.execute();
		} catch (Exception e) {
		}
		return null;
	}
}
