/*
 * Gives Task implementations empty onSuccess, onProgress and onError bodies, so subclasses
 * override only the hooks they need.
 */
package com.selleto.gtap.utils;

public abstract class AbstractTask implements Task {
	@Override
	public void onSuccess() throws Exception {
	}

	@Override
	public void onProgress(int progress) throws Exception {
	}

	@Override
	public void onError(Exception exception) {
	}
}
