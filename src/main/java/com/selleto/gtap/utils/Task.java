package com.selleto.gtap.utils;

/**
 * A unit of work run in the background (BackgroundAsyncTask), with callbacks for its outcome.
 */
public interface Task {
	public void execute() throws Exception;

	public void onSuccess() throws Exception;

	public void onProgress(int progress) throws Exception;

	/**
	 * onError declares no checked exceptions, unlike the other callbacks, so it must handle its
	 * own.
	 */
	public void onError(Exception exception);
}
