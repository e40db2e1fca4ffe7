/*
 * Stand-in for the SIP library's com.normetix.costa.service.SipService: no SIP server and no audio.
 * It keeps the account the app sends, reports it registered, and keeps the calls; the far end of a
 * call acts only through the static test hooks at the bottom.
 */
package com.normetix.costa.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.normetix.costa.api.ISipService;
import com.normetix.costa.api.SipCallSession;
import com.normetix.costa.api.SipCallSession.InvState;
import com.normetix.costa.api.SipCallSession.MediaState;
import com.normetix.costa.api.SipProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class SipService extends Service {

	public static final String ACTION_ACCOUNT_CHANGED = "com.normetix.costa.service.ACCOUNT_CHANGED";
	public static final String ACTION_CALL_CHANGED = "com.normetix.costa.service.CALL_CHANGED";
	public static final String ACTION_INCALL = "com.normetix.costa.phone.action.INCALL";
	public static final String EXTRA_CALL_INFO = "call_info";

	private static SipService instance;

	private SipProfile account;
	private final Map<Integer, SipCallSession> calls = new LinkedHashMap<Integer, SipCallSession>();
	private int lastCallId = 0;

	private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No server to register with: the account counts as registered at once.
			account = intent.getParcelableExtra("account");
			sendBroadcast(new Intent("costaintouch.UPDATE_UI_INTENT"));
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		public void makeCall(String callee, int accountId) {
			if (account != null) {
				newCall(false, callee, InvState.CALLING);
			}
		}

		public void hangup(int callId, int code) {
			setState(callId, InvState.DISCONNECTED, code);
		}

		public void answer(int callId, int code) {
			setState(callId, InvState.CONFIRMED, code);
		}

		public void setMicrophoneMute(boolean on) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setMicrophoneMute(on);
		}

		public void adjustVolume(SipCallSession call, int direction, int flags) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction,
					flags);
		}

		public SipCallSession[] getCalls() {
			synchronized (calls) {
				return calls.values().toArray(new SipCallSession[calls.size()]);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerReceiver(accountReceiver, new IntentFilter(ACTION_ACCOUNT_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The stack is up: without an account yet, this makes the app send it.
		if (account == null) {
			sendBroadcast(new Intent("costaintouch.SIP_MESSAGE_INTENT").putExtra("message", "connected").putExtra("data",
					"true"));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(accountReceiver);
		instance = null;
		super.onDestroy();
	}

	private int nextId() {
		synchronized (calls) {
			return ++lastCallId;
		}
	}

	/** "<sip:uid@host>", host from the account's reg_uri "sip:host:port". */
	private String contact(String uid) {
		return "<sip:" + uid + "@" + account.reg_uri.split(":")[1] + ">";
	}

	/** A new call with uid, shown in the in-call screen. */
	private SipCallSession newCall(boolean incoming, String uid, int state) {
		SipCallSession call = change(new SipCallSession(nextId(), incoming, contact(uid), state, 0, "", MediaState.NONE));
		startActivity(new Intent(ACTION_INCALL).putExtra(EXTRA_CALL_INFO, call).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return call;
	}

	/** Keeps the call's new state and broadcasts it. */
	private SipCallSession change(SipCallSession call) {
		synchronized (calls) {
			calls.put(call.getCallId(), call);
		}
		sendBroadcast(new Intent(ACTION_CALL_CHANGED).putExtra(EXTRA_CALL_INFO, call));
		return call;
	}

	/** Moves a call that has not ended to a new state; an ended or unknown call stays as it is. */
	private void setState(int callId, int state, int code) {
		SipCallSession c;
		synchronized (calls) {
			c = calls.get(callId);
		}
		if (c != null && c.isOngoing()) {
			change(new SipCallSession(callId, c.isIncoming(), c.getRemoteContact(), state, code, "",
					state == InvState.CONFIRMED ? MediaState.ACTIVE : MediaState.NONE));
		}
	}

	// Test hooks (the far end of a call; no app code calls them). They act on the running service.

	/** The account last sent with ACCOUNT_CHANGED, or null. */
	public static SipProfile getAccount() {
		return instance.account;
	}

	/** A call from uid rings in (needs the account): starts the in-call screen with it. */
	public static SipCallSession incomingCall(String uid) {
		return instance.newCall(true, uid, InvState.INCOMING);
	}

	/** The far end answers (200). */
	public static void remoteAnswer(int callId) {
		instance.setState(callId, InvState.CONFIRMED, 200);
	}

	/** The far end ends or refuses the call with the given code (200, 486 busy, 487 cancelled, 603...). */
	public static void remoteHangup(int callId, int code) {
		instance.setState(callId, InvState.DISCONNECTED, code);
	}
}
