/*
 * Turns a finished download into parsed JSON for subclasses. The constructors hand a byte buffer
 * to DownloadTask and keep a reference to that same buffer. When the download succeeds, onSuccess
 * decodes the buffer as UTF-8 and reads the "d" object, with its error code string and message
 * key. It then passes these, plus any "Data" object or array, to onValidJSON. A parse failure, or
 * any exception thrown by onValidJSON, goes to onError instead.
 */
package com.selleto.costaintouch;

import android.util.Log;

import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.DownloadTask;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WsCallTask extends DownloadTask {

	private static final String TAG = "WS_CALL";
	/**
	 * This is the same buffer that super writes into, so onSuccess reads exactly the bytes that
	 * were downloaded.
	 */
	ByteArrayOutputStream outStream;

	public WsCallTask(AppActivity activity, String url) {
		this(activity, url, new ByteArrayOutputStream());
	}

	public WsCallTask(AppActivity activity, String url,
			ByteArrayOutputStream out) {
		super(activity, url, out);
		outStream = out;
	}

	@Override
	public void onProgress(int n) throws Exception {
	}

	@Override
	public void onSuccess() {
		try {
			String json = new String(outStream.toByteArray(), "UTF-8");
			JSONObject root = new JSONObject(json);
			JSONObject dNode = root.getJSONObject("d");
			RegistrationActivity.ErrorCodes errorCode = RegistrationActivity.ErrorCodes.GenericError;
			// getString throws if the key is missing, which sends control to the outer catch and
			// onError.
			String errorCodeString = dNode.getString("ErrorCodeString");
			String errorMessageKey = dNode.getString("ErrorMessageKey");
			// An unknown name such as "Foo" makes valueOf throw, so errorCode keeps its
			// GenericError default.
			try {
				errorCode = RegistrationActivity.ErrorCodes.valueOf(errorCodeString);
			} catch (Exception e) {
				Log.w(TAG, "Unknown error code in response : " + errorCodeString
						+ " assuming GenericError");
			}
			// "Data" can be an object or an array: whichever type it is, that variable is set and
			// the other is null, and both are null if the key is absent.
			JSONObject data = dNode.optJSONObject("Data");
			JSONArray dataArray = dNode.optJSONArray("Data");
			Log.i(TAG, "Successfully parsed json : errorCodeString is "
					+ errorCodeString + " parsed as: " + errorCode.toString()
					+ " ErrorMessageKey: " + errorMessageKey);
			onValidJSON(root, errorCode, errorMessageKey, data, dataArray);
		} catch (Exception ex) {
			Log.w(TAG, "Error parsing response: " + ex.toString());
			onError(ex);
		}
	}

	// onSuccess in a abstract class -> onValidJSON
	protected abstract void onValidJSON(JSONObject root,
			RegistrationActivity.ErrorCodes errorCodeEnum, String errorMessageKey, JSONObject data,
			JSONArray dataArray) throws Exception;
}
