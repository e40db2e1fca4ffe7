/*
 * Batches log lines in memory and posts them as a form to the server's LogCollector URL; it also
 * acts as an ACRA report sender that posts crash reports at once. log appends each line to a
 * string buffer. Once more than ten lines are buffered and no post is running, it sends the whole
 * buffer in one request on the caller's thread.
 */
package com.selleto.costaintouch;

import android.provider.Settings;

import com.selleto.gtap.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class LogManager implements ReportSender {

	/**
	 * Count of lines buffered since the last send; it is reset together with the buffer.
	 */
	private int counter;

	private CostaApp app;

	private String logBuffer;

	/**
	 * False while logToServer is posting, which stops log from starting another send.
	 */
	private boolean isEnabled;

	public LogManager(CostaApp app) {
		this.app = app;
		counter = 0;
		logBuffer = "";
		isEnabled = true;
	}

	public void log(String log) {
		logBuffer += log + "\n";
		counter++;
		sendLogsIfNecessary();
	}

	private void sendLogsIfNecessary() {
		// The counter is incremented before this check, so the eleventh line triggers the send.
		if (counter > 10 && isEnabled == true) {
			sendLogs();
		}
	}

	private void sendLogs() {
		if (logBuffer.length() > 0) {
			try {
				logToServer(logBuffer);
			} catch (Exception e) {
			}
		}
		// The buffer and counter are cleared whether the post succeeded or not.
		counter = 0;
		logBuffer = "";
	}

	public void logToServer(String data) throws UnsupportedEncodingException, IOException, ClientProtocolException {

		// Blocks further sends from log() until this post completes or fails.
		isEnabled = false;

		String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		String logURL = app.getUrl("LogCollector");

		HttpClient httpclient = Utils.getNewHttpClient();
		HttpPost postRequest = new HttpPost(logURL);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		// ANDROID_ID may be null, in which case the id field is left out.
		if (deviceId != null) {
			nameValuePairs.add(new BasicNameValuePair("id", deviceId));
		}

		nameValuePairs.add(new BasicNameValuePair("data", data));
		nameValuePairs.add(new BasicNameValuePair("model", app.getDeviceName()));
		nameValuePairs.add(new BasicNameValuePair("account", app.getMyUserId()));

		postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		try {
			httpclient.execute(postRequest);
		} finally {
			// Reset even when execute throws, so a failed post does not block later sends.
			isEnabled = true;
		}
	}

	@Override
	public void send(CrashReportData crash) throws ReportSenderException {
		try {
			// Crash reports bypass the buffer and counter, and errors are printed instead of being
			// raised to ACRA.
			logToServer(crash.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
