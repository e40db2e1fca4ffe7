/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: only what the app calls.
 * No push server: register gives a fixed token, and a push is a broadcast of
 * com.google.android.c2dm.intent.RECEIVE (see the app's GcmBroadcastReceiver).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The registration token, "token-" + the first sender id. */
	public String register(String... senderIds) throws IOException {
		// A fixed string with no network call, unlike GCM, which asks Google's servers.
		return "token-" + senderIds[0];
	}
}
