/*
 * Declares the hooks a download can call for start, size, progress, finish and error, plus queries
 * for whether the operation was cancelled or is still active.
 */
package com.selleto.gtap.utils;

public interface DownloadCallback {
  public void onProgressChange(long percent);

  public void onSizeReceived(long bytes);

  public void onFinish();

  public void onError();

  public void onPreExecute();

  public boolean isCanceledOperation();

  public boolean isActive();
}
