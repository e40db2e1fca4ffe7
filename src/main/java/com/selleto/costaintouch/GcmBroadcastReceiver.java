package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push (com.google.android.c2dm.intent.RECEIVE) and hands it on as PUSH_RECEIVED_INTENT,
 * on which SipXmppActivity fetches the pending notifications.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The content of the incoming intent is not forwarded. Receivers only learn that a push
		// arrived.
		context.sendBroadcast(new Intent(SipXmppActivity.PUSH_RECEIVED_INTENT));
	}
}
