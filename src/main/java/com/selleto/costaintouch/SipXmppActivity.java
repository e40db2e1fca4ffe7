/*
 * Base activity for screens that use the SIP calling and XMPP chat services. It starts both
 * services and registers the user's account with each. It then merges their status reports into
 * one connected or disconnected state. Broadcast receivers registered in onCreate, and the
 * listener attached when the XMPP service binds, call changeSipConnectionStatus and
 * changeXmppConnectionStatus. Those store per-service flags and call updateConnectionIcon, which
 * runs the subclass's onConnected or onDisconnected on the UI thread only when the combined value
 * flips. onPause and onResume toggle the XMPP service's background mode, which decides how fetched
 * push messages alert the user.
 */
package com.selleto.costaintouch;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.selleto.costaintouch.chatvoip.SipXmppInterface;
import com.selleto.costaintouch.utility.SoundUtility;
import com.selleto.costaintouch.xmpp.IXmppService;
import com.selleto.costaintouch.xmpp.XmppService;
import com.selleto.costaintouch.xmpp.XmppServiceListener;
import com.selleto.gtap.utils.Datetime;
import com.normetix.costa.api.ISipService;
import com.normetix.costa.api.SipProfile;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SipXmppActivity extends CostaActivity implements SipXmppInterface
{
	/**
	 * Actions of in-app broadcasts. Each is registered in onCreate under BROADCAST_PERMISSION and
	 * unregistered in onDestroy.
	 */
	public static final String MISSED_CALL_INTENT = "com.selleto.costaintouch.MISSED_CALL_INTENT";
	public static final String WARNING_UPDATE_INTENT = "com.selleto.costaintouch.UPDATE_WARNING_INTENT";
	public static final String FRIENDSHIP_CHAT_INTENT = "com.selleto.costaintouch.FRIENDSHIP_CHAT_INTENT";
	public static final String PUSH_RECEIVED_INTENT = "com.selleto.costaintouch.PUSH_RECEIVED_INTENT";

	public static final String SERVICE_CHAT_INTENT = "com.selleto.costaintouch.SERVICE_CHAT_INTENT";
	public static final String FRIEND_LIST_INTENT = "com.selleto.costaintouch.FRIEND_LIST_INTENT";
	public static final String UPDATE_CHAT_INTENT = "com.selleto.costaintouch.UPDATE_CHAT_INTENT";
	public static final String CALL_REQUEST_INTENT = "com.selleto.costaintouch.CALL_REQUEST_INTENT";

	/**
	 * Actions handled by sipStackLifeCycleReceiver, which skips a repeat of the same action within
	 * 30 seconds.
	 */
	static public final String RESTART_SIP_STACK = "com.selleto.costaintouch.RESTART_SIP_STACK";
	static public final String RESTART_XMPP_STACK = "com.selleto.costaintouch.RESTART_XMPP_STACK";
	static public final String REREGISTER_SIP = "com.selleto.costaintouch.REREGISTER_SIP";
	static public final String SIP_STACK_STARTED = "com.selleto.costaintouch.SIP_STACK_STARTED";
	// Held only by apps signed as this one (AndroidManifest.xml), so no other app reaches the receivers below
	static public final String BROADCAST_PERMISSION = "com.selleto.costaintouch.permission.BROADCAST";

	/**
	 * Static, so the duplicate filter is shared by every instance of every subclass. An action
	 * already handled by one screen is skipped by another screen for 30 seconds.
	 */
	static String lastHandledAction = "";
	static long lastHandledActionTimeMS = 0;

	// Dials the number from PadActivity's ordered broadcast; the first activity alive takes it, so it is dialled once.
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborting stops the ordered broadcast here, so receivers after this one never get the
			// request.
			abortBroadcast();
			makeCall(intent.getStringExtra("number"));
		}
	};

	private BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			onMissedCall();
		}
	};
	private BroadcastReceiver warningUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onUpdateChatWarning();
		}
	};

	/**
	 * Routes friendship control messages by their prefix. A "//command friend:" message is treated
	 * the same as an accept.
	 */
	private BroadcastReceiver friendshipChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			String from = intent.getStringExtra("from");
			Log.d("xmpp", "friendship intent " + message  + " from "+from );
			if (message.startsWith("//friend accept:")) {
				onFriendshipRequestAccepted(from);
			} else
			if (message.startsWith("//friend reject:")) {
				onFriendshipRequestRejected(from);
			} else
			if (message.startsWith("//command friend:")) {
				onFriendshipRequestAccepted(from);
				
			}
		}
	};

	/**
	 * A push arrival carries no payload here. It only triggers a fresh fetch of all pending
	 * notifications from the web service.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getPendingNotifications();
		}
	};

	private BroadcastReceiver friendListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setFriendList();
		}
	};

	private void setFriendList() {
		getApp().setFriendList(this);
	}

	/**
	 * Keeps the app-wide SIP service reference in step with the binding. On loss it clears the
	 * reference and asks the stack to unregister, without finishing the activity.
	 */
	protected ServiceConnection sipConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d("sip", "SIP service bound (SipXmppActivity)");
			getApp().setSipService(ISipService.Stub.asInterface(binder));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("sip", "SIP service unbound (SipXmppActivity)");
			getApp().setSipService(null);
			disconnect(false);
		}
	};

	protected ServiceConnection xmppConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d("xmpp", "XMPP service bound (SipXmppActivity)");
			// The listener is added before xmppConnect, so the login's didAuthenticate or
			// didNotAuthenticate reaches this activity.
			getApp().setXmppService(IXmppService.Stub.asInterface(binder));
			try {
				getApp().getXmppService().addListener(xmppServiceListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			xmppConnect();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("xmpp", "XMPP service unbound (SipXmppActivity)");
			getApp().setXmppService(null);
		}
	};

	/**
	 * The "connected" message with data "true" means the SIP service is ready, so the account is
	 * sent again via sipConnect. Any other data drops the SIP flag and calls onDisconnected
	 * directly.
	 */
	private BroadcastReceiver sipMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("sip", "sipMessageReceiver");
			String message = intent.getExtras().getString("message");
			String data = intent.getExtras().getString("data");
			Log.d("sip", "sipMessageReceiver: message=" + message + " data=" + data);
			if ("connected".equals(message)) {
				if ("true".equals(data)) {
					Log.d("sip", "SIP is connected");
					sipConnect();
				} else {
					Log.d("sip", "SIP is disconnected");
					changeSipConnectionStatus(false);
					onDisconnected();
				}
			}
		}
	};

	/**
	 * Fired when registration with the SIP server succeeds. That is the only path here that sets
	 * the SIP flag to true, apart from onResume resyncing from the app's stored flag.
	 */
	private BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("sip", "SIP service connected to the server");
			changeSipConnectionStatus(true);
		}
	};

	/**
	 * Starts as true, so a first report of "connected" does nothing. onConnected runs only after a
	 * disconnected state has been recorded.
	 */
	private boolean lastConnectionStatus = true;

	/**
	 * The combined state is connected only when both the SIP flag and the XMPP flag are true.
	 */
	private void updateConnectionIcon() {
		updateConnectionIcon(sipConnected && xmppConnected);
	}

	private void updateConnectionIcon(final boolean isNowConnected) {
		log("updateConnectionIcon status:" + isNowConnected);

		// Status changes can come from binder callbacks off the main thread. Posting here keeps
		// the compare-and-set and the subclass callbacks on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing to do if the status did not change
				if (lastConnectionStatus == isNowConnected) {
					log("Connection status is always: " + isNowConnected);
					return;
				}
				lastConnectionStatus = isNowConnected;
				log("Connection status CHANGED to: " + isNowConnected);

				if (isNowConnected) {
					log("Status: connected both SIP and XMPP");
					onConnected();
					try {
						// Any failure while sending the photo is swallowed, so it cannot stop the
						// connected transition.
						sendUserPhoto();
					} catch (Exception ex) {
					}
					log("connected! both SIP and XMPP");
				} else {
					log("Status: NOT CONNECTED, connected SIP:" + sipConnected + " XMPP:" + xmppConnected);
					onDisconnected();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		log("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		log("onStop");
		super.onStop();
	}

	private void startSipService() {
		Log.d("sip", "startSipService process");
		Log.d("xmpp", "startSipService process");
		// Each call spawns a new thread that starts the SIP service with an action intent. It
		// passes this class as outgoing_activity, the same component that disconnect later
		// unregisters.
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent("com.normetix.costa.service.SipService");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(SipXmppActivity.this, SipXmppActivity.class));
				startService(serviceIntent);
			}
		};
		t.start();
	}

	@Override
	protected void onPause() {
		// Background mode is read by getPendingNotifications to choose between a status-bar
		// notification and a sound with vibration.
		Log.d("sip", "Pausing - SIP profile ID: " + ((getApp().sipProfile != null) ? getApp().sipProfile.id : "null") + " SIP status " + sipConnected);
		try {
			if (getApp().getXmppService() != null) {
				Log.d("xmpp", "sip/xmpp activity set background mode true");
				getApp().getXmppService().setBackground(true);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resyncs both flags from the services instead of trusting values kept while paused. An
		// XMPP service that is not yet bound counts as not connected.
		Log.d("sip", "Resuming - SIP profile ID: " + ((getApp().sipProfile != null) ? getApp().sipProfile.id : "null") + " SIP status " + sipConnected);
		super.onResume();
		try {
			if (getApp().getXmppService() != null) {
				Log.d("xmpp", "sip/xmpp activity set background mode false");
				getApp().getXmppService().setBackground(false);
			}
			if (getApp().getXmppService() != null && getApp().getXmppService().isConnected()) {
				changeXmppConnectionStatus(true);
			} else {
				changeXmppConnectionStatus(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		changeSipConnectionStatus(getApp().isSipRegistered());
		getApp().sipPreferences.setPreferenceBooleanValue("has_been_quit", false);
		// Both services are started on every resume. Starting a service that is already running
		// just delivers another start request.
		startSipService();
		startService(new Intent(this, XmppService.class));

		loadUserPhoto(true);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the chat notification posted by showNotification. That notification is not
		// auto-cancelled, so it stays until the user returns here.
		notificationManager.cancel(XmppService.XMPP_MESSAGE_NOTIFICATION);
	}

	/**
	 * Runs only after checkService reports the service status. If the status is not ServiceOk,
	 * handleServiceStatus deals with it and no call is made.
	 */
	public void makeCall(final String to) {
		checkService(new ServiceStatusTask() {
			@Override
			public void run() {
				if (getServiceStatus() != CostaApp.ServiceStatus.ServiceOk) {
					handleServiceStatus();
					return;
				}

				try {
					SipProfile sipProfile = getApp().sipProfile;
					if (sipProfile != null) {
						// SipProfile.id is a long, but the service call takes an int. sipConnect
						// always sets id to 1.
						int id = Long.valueOf(sipProfile.id).intValue();
						Log.d("sip", "SipProfile: " + sipProfile.toString());
						Log.d("sip", "Make call with id: " + id);
						getApp().getSipService().makeCall(to, id);
					} else {
						Log.e("sip", "SipProfile is NULL!");
					}
				} catch (RemoteException e) {
					log("Error making call");
					error(e);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		log("onDestroy");
		// disconnect(true) sends the unregister broadcast and calls finish.
		disconnect(true);
		// All cleanup shares one try block, so an exception from any step skips the steps after it
		// and is passed to error. The listener is removed before unbinding because that needs the
		// XMPP service reference.
		try {
			unregisterReceiver(updateUiReceiver);
			unregisterReceiver(sipMessageReceiver);
			unregisterReceiver(missedCallReceiver);
			unregisterReceiver(warningUpdateReceiver);
			unregisterReceiver(friendshipChatReceiver);
			unregisterReceiver(friendListReceiver);
			unregisterReceiver(sipStackLifeCycleReceiver);
			unregisterReceiver(pushReceiver);
			unregisterReceiver(callReceiver);
			getApp().getXmppService().removeListener(xmppServiceListener);
			unbindService(xmppConnection);
			unbindService(sipConnection);
		} catch (Exception ex) {
			error(ex);
		}
		super.onDestroy();
	}

	/**
	 * Clears the registered flag first, so the next success broadcast is seen as a change. It then
	 * rebuilds the account and hands it to the SIP service by broadcast; the outcome arrives later
	 * through updateUiReceiver.
	 */
	public void sipConnect() {
		try {
			Log.d("sip", "sipConnect called, setting setSipRegistered(false)");
			getApp().setSipRegistered(false);

			Log.d("sip", "Preparing SIP account");

			getApp().sipProfile = new SipProfile();
			getApp().sipProfile.id = 1;
			String password = getApp().getString_UserData_VoicePassword();
			String userId = getApp().getMyUserId();
			log(userId);
			// For user u on call server s and port p, acc_id becomes "u <sip:u@s>" and reg_uri
			// becomes "sip:s:p". reg_uri is also the only proxy.
			getApp().sipProfile.acc_id = userId + " <sip:" + userId + "@" + getApp().getCallServer() + ">";
			log("sip account: " + getApp().sipProfile.acc_id);
			getApp().sipProfile.reg_uri = "sip:" + getApp().getCallServer() + ":" + getApp().getCallPort();
			getApp().sipProfile.realm = "*";
			getApp().sipProfile.username = userId;
			getApp().sipProfile.proxies = new String[] { getApp().sipProfile.reg_uri };
			getApp().sipProfile.data = password;
			getApp().sipProfile.display_name = userId;
			getApp().sipProfile.scheme = "Digest";
			// Credentials are sent as a plain password with Digest auth over TCP. Realm "*"
			// accepts whatever realm the server challenges with.
			getApp().sipProfile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
			getApp().sipProfile.transport = SipProfile.TRANSPORT_TCP;

			Log.e("sip", "Adding account to SIP");
			Intent intent = new Intent("com.normetix.costa.service.ACCOUNT_CHANGED").putExtra("account", getApp().sipProfile).putExtra("id", getApp().sipProfile.id);
			sendBroadcast(intent);
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * Asks the XMPP service for a user's card. The answer comes back asynchronously through
	 * incomingVCard.
	 */
	public void requestCard(String userId) {
		try {
			getApp().getXmppService().requestCardForUser(userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On the first run it configures the service with the chat server, port and app configuration
	 * JSON, then logs in. Later runs only log in again. Either way the result arrives through
	 * xmppServiceListener, not as a return value.
	 */
	private void xmppConnect() {
		log("connect: xmpp");
		fadeOut(findViewById(R.id.spinner), 500);
		try {
			if (!getApp().getXmppService().isInitialized()) {
				getApp().getXmppService().configure(getApp().getChatServer(), getApp().getChatPort(), getApp().getConfiguration().toString());
				// If reading the chat password throws, the login still goes ahead with this
				// initial value.
				String password = "";
				try {
					password = getApp().getString_UserData_ChatPassword();
				} catch (Exception ex) {
				}
				String userId = getApp().getMyUserId();
				getApp().getXmppService().login(userId, password);
			} else {
				String password = "";
				try {
					password = getApp().getString_UserData_ChatPassword();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				String userId = getApp().getMyUserId();
				try {
					getApp().getXmppService().login(userId, password);
				} catch (Exception e) {
					Log.e("xmpp", "Redo Login");
				}
			}
		} catch (Exception ex) {
			error(ex);
		}
	}

	/**
	 * Reconnects both stacks. The XMPP login and SIP registration results come back asynchronously
	 * through their own callbacks.
	 */
	public void retryConnect() {
		xmppConnect();
		sipConnect();
	}

	/**
	 * Pass quit as true to also finish the activity. The SIP service-disconnect path passes false,
	 * so the screen stays open.
	 */
	private void disconnect(boolean quit) {
		Log.d("sip", "disconnect");
		Intent intent = new Intent("com.normetix.costa.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(this, SipXmppActivity.class));
		sendBroadcast(intent);
		if (quit) {
			finish();
		}
	}

	/**
	 * Every receiver registered here must match an unregisterReceiver in onDestroy. A null
	 * scheduler makes each onReceive run on the main thread.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver(updateUiReceiver, new IntentFilter("costaintouch.UPDATE_UI_INTENT"), BROADCAST_PERMISSION, null);
		registerReceiver(sipMessageReceiver, new IntentFilter("costaintouch.SIP_MESSAGE_INTENT"), BROADCAST_PERMISSION, null);
		registerReceiver(missedCallReceiver, new IntentFilter(MISSED_CALL_INTENT), BROADCAST_PERMISSION, null);
		registerReceiver(warningUpdateReceiver, new IntentFilter(WARNING_UPDATE_INTENT), BROADCAST_PERMISSION, null);
		registerReceiver(friendshipChatReceiver, new IntentFilter(FRIENDSHIP_CHAT_INTENT), BROADCAST_PERMISSION, null);
		registerReceiver(friendListReceiver, new IntentFilter(FRIEND_LIST_INTENT), BROADCAST_PERMISSION, null);
		registerReceiver(pushReceiver, new IntentFilter(PUSH_RECEIVED_INTENT), BROADCAST_PERMISSION, null);
		registerReceiver(callReceiver, new IntentFilter(CALL_REQUEST_INTENT), BROADCAST_PERMISSION, null);

		// Register Broadcast Receiver for SIP stack
		IntentFilter lifeCycleFilter = new IntentFilter();
		lifeCycleFilter.addAction(REREGISTER_SIP);
		lifeCycleFilter.addAction(RESTART_SIP_STACK);
		lifeCycleFilter.addAction(RESTART_XMPP_STACK);
		lifeCycleFilter.addAction(SIP_STACK_STARTED);
		registerReceiver(sipStackLifeCycleReceiver, lifeCycleFilter, BROADCAST_PERMISSION, null);
	}

	/**
	 * Returns false without side effects only when both the local flag and the app's registered
	 * flag already equal newstatus. For example, if the local flag is true but the app flag is
	 * false, passing true still sets both and updates the icon.
	 */
	public boolean changeSipConnectionStatus(boolean newstatus) {
		// If the status has not changed, quit
		if (sipConnected == newstatus && getApp().isSipRegistered() == newstatus) {
			log("SIP status is already " + newstatus);
			return false;
		}
		log("Changing SIP status to " + newstatus);
		sipConnected = newstatus;
		getApp().setSipRegistered(newstatus);
		updateConnectionIcon();
		return true;
	}

	/**
	 * The comparison also checks the app's authenticated flag, but only the local xmppConnected is
	 * written here.
	 */
	public boolean changeXmppConnectionStatus(boolean newstatus) {
		// If the status has not changed, quit
		if (xmppConnected == newstatus && getApp().isXmppAuthenticated() == newstatus) {
			log("XMPP status is already " + newstatus);
			return false;
		}
		log("Changing XMPP status to " + newstatus);
		xmppConnected = newstatus;
		updateConnectionIcon();
		return true;
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * Fetches undelivered push messages and stores each new one as a type 2 chat row. It then
	 * tells the chat screens to refresh and marks the message read on the server.
	 */
	private void getPendingNotifications() {
		Log.d("push", "getPendingNotifications");
		String params = "";
		try {
			// If reading a value throws, the parameters not yet appended are left out of the
			// request.
			params = "authToken=" + getApp().getString_UserData_AuthToken();
			params += "&deviceId=" + getApp().getMacAddress();
		} catch (JSONException e1) {
			Log.e("push", "Error preparing getPendingNotifications");
		}
		String url = getApp().getUrl("GetPendingNotifications?" + params);
		getApp().exec(this, new WsCallTask(this, url) {
			@Override
			public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws Exception {
				for (int i = 0; i < dataArrayJSON.length(); i++) {
					JSONObject pushObject = dataArrayJSON.getJSONObject(i);
					// Maps the push sender to a contact pair: first is the uid used in the chat
					// table, second is the display name used in the notification.
					Pair<String, String> costaInfo = CostaApp.getCostaContactInfodBySender(getApp().getConfiguration(), pushObject.getString("Sender"));
					String id = pushObject.getString("Id");
					if (costaInfo != null) {
						PushMessage pushMessage = new PushMessage(pushObject);
						// Duplicates are detected by the push Id stored as rid, together with the
						// contact uid and type 2. A repeated push is logged but not inserted.
						JSONObject msg = getApp().getDb().query("select * from chat where rid = ? and uid = ? and type = 2", new String[] { id, costaInfo.first }).optJSONObject(0);
						if (msg == null) {
							getApp().getDb().exec(
							        "insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,2,0,?)",
							        new Object[] { costaInfo.first, new Datetime().format("yyyy-MM-dd HH:mm:ss"),
							                pushMessage.toString(), id });
						} else {
							Log.i("push", "duplicated push message with rid " + id);
						}
						// These broadcasts, the mark-as-read call and the alert run for duplicates
						// too, not only for new rows.
						sendBroadcast(new Intent(UPDATE_CHAT_INTENT));
						sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
						sendBroadcast(new Intent(MESSAGE_INCOMING_INTENT_CP));
						markNotificationAsRead(pushMessage.getId());
						// While paused, the user gets a status-bar notification. While in the
						// foreground, only a sound and a 500 ms vibration are played.
						if (getApp().getXmppService().isBackground()) {
							showNotification(costaInfo.first, costaInfo.second, pushMessage.getText());
						} else {
							SoundUtility.playNotificationSound(SipXmppActivity.this);
							((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
						}
					} else {
						Log.e("push", "Error can't find costa contact for push notification");
					}
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e("push", "Error getPendingNotifications", e);
			}
		});
	}

	/**
	 * Fire-and-forget web call. Its result is only logged, and a failure leaves the message to
	 * come back on the next fetch.
	 */
	private void markNotificationAsRead(String messageId) {
		Log.d("push", "markNotificationAsRead " + messageId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String params = "";
		try {
			params = "authToken=" + getApp().getString_UserData_AuthToken();
			params += "&msgId=" + messageId;
		} catch (JSONException e1) {
			Log.e("push", "Error preparing getPendingNotifications");
		}
		String url = getApp().getUrl("MarkNotificationAsRead?" + params);
		getApp().exec(this, new WsCallTask(this, url, out) {
			@Override
			public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws Exception {
				Log.d("push", "markNotificationAsRead called");
			}

			@Override
			public void onError(Exception e) {
				Log.e("push", "Error getPendingNotifications", e);
			}
		});
	}

	/**
	 * Every message reuses the XMPP_MESSAGE_NOTIFICATION id, so a new one replaces the one before.
	 */
	private void showNotification(String uid, String nick, String message) {
		Log.i("Notification", "Notification1: uid:" + uid + " nick:" + nick + " message:" + message);
		CharSequence tickerText = nick + ": " + message;
		NotificationCompat.Builder messageNotification = new NotificationCompat.Builder(getApplicationContext());

		messageNotification.setSmallIcon(R.drawable.icon);
		messageNotification.setTicker(tickerText);
		messageNotification.setWhen(System.currentTimeMillis());
		messageNotification.setAutoCancel(false);
		Intent notificationIntent = new Intent(getApplicationContext(), HomeUiActivity.class);
		notificationIntent.putExtra("from", uid);
		notificationIntent.putExtra("message", message);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent. Tapping
		// opens HomeUiActivity with the latest sender and text.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Default sound is left out of the defaults so that the app's raw alert sound set below is
		// used.
		messageNotification.setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_VIBRATE);
		messageNotification.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert));
		messageNotification.setContentTitle(nick);
		messageNotification.setContentText(message);
		messageNotification.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(XmppService.XMPP_MESSAGE_NOTIFICATION, messageNotification.build());
	}

	/**
	 * Most events also prove the link is alive, so they refresh the app's liveness mark and set
	 * the XMPP flag to true. didConnect only refreshes the mark, because the flag turns true only
	 * after authentication.
	 */
	private XmppServiceListener.Stub xmppServiceListener = new XmppServiceListener.Stub() {
		@Override
		public void didConnect() throws RemoteException {
			Log.w("xmpp", "Home UI didConnect");
			getApp().setXMPPConnectionIsAlive();
		}

		@Override
		public void didNotConnect(String error) throws RemoteException {
			Log.w("xmpp", "Home UI didNotConnect");
			changeXmppConnectionStatus(false);
		}

		@Override
		public void didAuthenticate() throws RemoteException {
			Log.w("xmpp", "Home UI didAuthenticate !");
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
		}

		@Override
		public void didNotAuthenticate() throws RemoteException {
			Log.w("xmpp", "Home UI didNotAuthenticate");
			changeXmppConnectionStatus(false);
		}

		@Override
		public void incomingMessage(String userId, String message, String messageUID, long messageAgeMs) throws RemoteException {
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
			Log.d("xmpp", "incomingMessageListener " + message + " from" + userId + " messageUID " + messageUID);
			// The service reports how old the message is, not a timestamp. That age is turned into
			// a Date before the message is passed to onIncomingMessage.
			Date messageTimestamp = InTouchExtension.GetDateFromAge(messageAgeMs);
			onIncomingMessage(userId, message, messageUID, messageTimestamp);
		}

		@Override
		public void incomingVCard(String user, String nickname) throws RemoteException {
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
			try {
				// The card content is fetched from the service as a JSON string, not carried by
				// the callback. A parse or remote failure is only logged.
				JSONObject data = new JSONObject(getApp().getXmppService().getUserInfo(user));
				onUserCardChanged(user, data);
			} catch (Exception e) {
				Log.e("xmpp", "Error handling incoming card", e);
			}
		}

		@Override
		public void friendshipRequestAccepted(String user) throws RemoteException {
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
			onFriendshipRequestAccepted(user);
		}

		@Override
		public void incomingFriendshipRequest(String user) throws RemoteException {
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
			onIncomingFriendshipRequest(user);
		}

		@Override
		public void contactUpdate(String user, boolean available, String status) throws RemoteException {
			getApp().setXMPPConnectionIsAlive();
			changeXmppConnectionStatus(true);
			onUserStatusChanged(user, available, status);
		}

		@Override
		public void disconnectOnError() throws RemoteException {
			Log.w("xmpp", "Home UI disconnectOnError");
			changeXmppConnectionStatus(false);
		}
	};

	/**
	 * Per-service flags written only through the change*ConnectionStatus methods.
	 * updateConnectionIcon reads them together.
	 */
	private boolean xmppConnected = false;
	private boolean sipConnected = false;

	private BroadcastReceiver sipStackLifeCycleReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String currentAction = intent.getAction();
			Log.d("sip", "SipStack: " + currentAction);
			// Avoid duplications
			long nowMS = System.currentTimeMillis();
			long elapsedTimeMS = nowMS - lastHandledActionTimeMS;
			// 30 seconds max for duplicate.
			if (currentAction.equals(lastHandledAction) && (elapsedTimeMS < 30000)) {
				Log.w("Actions", "Skipping already handled action: " + currentAction);
				return;
			}
			// Mark the current action as handled
			lastHandledAction = currentAction;
			lastHandledActionTimeMS = nowMS;

			if (currentAction.equals(RESTART_SIP_STACK)) {
				// Kill the SIP stack process and restart this activity
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					Log.d("sip", process.processName + " " + process.pid);
					if (process.processName.startsWith("com.selleto.costaintouch:sipStack")) {
						Log.d("sip", "killing pid: " + process.pid + " name: " + process.processName);
						android.os.Process.killProcess(process.pid);
					} else {
						Log.d("sip", "Leaving alone pid: " + process.pid + " name: " + process.processName);
					}
				}

				// Reset SipProfile before restart
				getApp().sipProfile = null;

				// Relaunches the same screen with its original intent after finishing this
				// instance, so onDestroy unregisters everything before the new instance registers
				// again.
				Intent i = getIntent();
				finish();
				startActivity(i);
			} else if (currentAction.equals(RESTART_XMPP_STACK)) {
				Log.d("sip", "Calling xmppConnect (RESTART_XMPP_STACK)");
				xmppConnect();
			} else if (currentAction.equals(REREGISTER_SIP)) {
				// Trigger a call to sipConnect to re-register to the SIP server
				Log.d("sip", "Calling sipConnect (REREGISTER_SIP)");
				sipConnect();
			} else {
				Log.w("sip", "Unknown action received: " + currentAction);
			}
		}
	};
	
	
}
