/*
 * Keeps the XMPP chat connection running as a bound Android service. Clients bind to get an
 * IXmppService stub whose calls are forwarded to an XmppManagerImpl, and they register
 * XmppServiceListener objects to hear about connection, roster and message events. Manager events
 * arrive through an XmppCallback built in onCreate, which reposts them to the main thread and
 * sends them to every registered listener. Incoming messages first pass through
 * handleIncomingMessage, which consumes control texts starting with "//" (delivery acks and
 * friendship commands), stores chat text through DBManager and raises notifications, and forwards
 * to listeners only what it does not consume. A task repeated every 60 seconds resends pending
 * outgoing rows and re-requests friendships, and while the connection is down it broadcasts a
 * stack restart request with a growing delay.
 */
package com.selleto.costaintouch.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.DBManager;
import com.selleto.costaintouch.InTouchExtension;
import com.selleto.costaintouch.PushMessage;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.utility.SoundUtility;
import com.selleto.gtap.utils.Datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppService extends Service {

	/**
	 * One notification id is used for every chat notification, so each new one replaces the
	 * previous one; addListener cancels it when a client attaches.
	 */
	public static final int XMPP_MESSAGE_NOTIFICATION = 201;

	private XmppManagerImpl xmppManager;
	private XmppCallback callback;
	/**
	 * Clients registered through addListener. Every callback method walks this list between
	 * beginBroadcast and finishBroadcast, and those two calls must be paired and not nested.
	 */
	private RemoteCallbackList<XmppServiceListener> listeners = new RemoteCallbackList<XmppServiceListener>();
	private ServiceTranslationHelper translationHelper;
	private DBManager db;

	/**
	 * Creates the DBManager lazily under the service lock. If construction throws, db stays null,
	 * the error is only logged, and the next call tries again; checkMessages tests for that null
	 * before using the database.
	 */
	public DBManager getDB() {
		if (db == null) {
			synchronized (this) {
				if (db == null) {
					try {
						Log.w("xmpp", "About to create DBManager");
						db = new DBManager(getApp(), getBaseContext());
						Log.w("xmpp", "Successfully created DBManager");
					} catch (Exception e) {
						Log.e("xmpp", "Error initializing database ", e);
						Log.e("xmpp", "THIS SHOULD NOT HAPPEN! The app will be unstable!!!");
					}
				}
			}
		}
		return db;
	}

	public CostaApp getApp() {
		return (CostaApp) getApplication();
	}

	/**
	 * Set by clients through setBackground. In handleIncomingMessage, true makes a normal chat
	 * message raise a status bar notification, while false only plays a sound and vibrates.
	 */
	private boolean background;

	/**
	 * Runs the periodic checkMessages task scheduled in onCreate and is stopped with shutdownNow
	 * in onDestroy.
	 */
	ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("xmpp", "XmppService onBind");
		// Every bound client receives this same stub instance.
		return xmppServiceStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("xmpp", "XmppService onCreate");

		// The receiver only logs Wi-Fi state changes; it is unregistered again in onDestroy.
		registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// The database is created up front so the first message or periodic check finds it ready;
		// a failure here leaves db null until a later getDB call succeeds.
		getDB(); // Just init!
		xmppManager = new XmppManagerImpl(getApplicationContext());
		translationHelper = new ServiceTranslationHelper(getApplicationContext());

		// onCreate runs on the main thread, so the Handler built here posts to the main looper and
		// listener broadcasts from manager threads are serialised there. friendshipRequestAccepted
		// and contactUpdate also do database work directly on the caller's thread before posting.
		callback = new XmppCallback() {
			// wrap callback-methods in Handler#post so that all methods are
			// called on ui thread
			private Handler handler = new Handler();

			@Override
			public void didConnect() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// beginBroadcast returns the live listener count N, and counting down from
						// N-1 to 0 reaches each one. A RemoteException from a dead client is
						// logged so the remaining listeners still get the event.
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).didConnect();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void didNotConnect(final String error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).didNotConnect(error);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});

			}

			@Override
			public void didAuthenticate() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).didAuthenticate();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void didNotAuthenticate() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).didNotAuthenticate();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void incomingMessage(final String from, final String message, final String messageUID,
					final long messageAgeMs) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The broadcast is opened before handleIncomingMessage so its count can be
						// passed in, and it is finished only afterwards, since a
						// RemoteCallbackList cannot begin a second broadcast while one is open.
						final int N = listeners.beginBroadcast();
						// Turns the message age reported by the manager into an absolute
						// timestamp, which is used when the message is stored.
						Date messageTimestamp = InTouchExtension.GetDateFromAge(messageAgeMs);

						// True means the service consumed the message (an ack, a command, a
						// duplicate or an ignored sender), and only then are listeners skipped.
						boolean handled = handleIncomingMessage(from, message, messageUID, messageTimestamp, N);
						if (!handled) {
							int n = N;
							while (n > 0) {
								n--;
								try {
									listeners.getBroadcastItem(n).incomingMessage(from, message, messageUID,
											messageAgeMs);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void incomingVCard(final String user, final String nickname) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).incomingVCard(user, nickname);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void friendshipRequestAccepted(final String user) {
				Log.d("xmpp", "friendshipRequestAccepted");
				// Contact state is set to 2 on the manager's thread before the post, so a listener
				// that rereads the contact already sees the accepted state.
				onFriendshipRequestAccepted(user);
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).friendshipRequestAccepted(user);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void notifyIncomingFriendshipRequest(final String user) {
				// Nothing is forwarded to listeners here. onIncomingFriendshipRequest decides on a
				// worker thread and calls incomingFriendshipRequest only when it stores a new
				// pending request.
				onIncomingFriendshipRequest(user);
			}

			@Override
			public void incomingFriendshipRequest(final String user) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).incomingFriendshipRequest(user);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
			}

			@Override
			public void contactUpdate(final String user, final boolean online, final String statusMessage) {
				// A contact coming online triggers an immediate resend of that user's pending
				// outgoing rows, instead of waiting for the next 60 second check.
				if (online) {
					Log.d("xmpp", "Contact went online " + user);
					resendMessagesForUser(user);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								listeners.getBroadcastItem(N).contactUpdate(user, online, statusMessage);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});

				try {
					// Runs for offline updates too, so any presence update marks the contact as
					// state 2.
					getDB().exec("update contacts set state=2 where uid=?", new Object[] { user });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void disconnectOnError() {
				Log.d("xmpp", "service disconnectOnError");
				handler.post(new Runnable() {
					@Override
					public void run() {
						int N = listeners.beginBroadcast();
						while (N > 0) {
							N--;
							try {
								Log.d("xmpp", "listener disconnectOnError");
								listeners.getBroadcastItem(N).disconnectOnError();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						listeners.finishBroadcast();
					}
				});
				Log.d("xmpp", "end service disconnectOnError");
			}
		};

		// The first run is immediate and later runs follow every 60 seconds. Exceptions are caught
		// inside because an exception escaping a scheduleAtFixedRate task cancels all later runs.
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					checkMessages();
				} catch (Exception e) {
					Log.e("xmpp", "Error checking messages: ", e);
				}
			}
		}, 0, 60, TimeUnit.SECONDS);

		// Manager events only start reaching the listeners once this registration is done.
		xmppManager.registerCallback(callback);
	}

	/**
	 * Binder calls arrive on binder threads, not the main thread. Most methods here just forward
	 * to xmppManager.
	 */
	final private IXmppService.Stub xmppServiceStub = new IXmppService.Stub() {

		@Override
		public void configure(String host, int port, String conf) {
			xmppManager.configure(host, port, conf);
		}

		@Override
		public void login(String user, String password) {
			xmppManager.login(user, password);
		}

		@Override
		public void goOnline() {
			xmppManager.goOnline();
		}

		@Override
		public void goOffline() {
			xmppManager.goOffline();
		}

		@Override
		public void updatePhoto(byte[] binaryData) {
			xmppManager.updatePhoto(binaryData);
		}

		@Override
		public void updateNameAndPhoto(String nickname, byte[] binaryData) {
			xmppManager.updateNameAndPhoto(nickname, binaryData);
		}

		@Override
		public void acceptFriendshipRequest(String user) {
			xmppManager.acceptFriendshipRequest(user);
		}

		@Override
		public void rejectFriendshipRequest(String user) {
			xmppManager.rejectFriendshipRequest(user);
		}

		@Override
		public void requestCardForUser(String user) {
			xmppManager.requestCardForUser(user);
		}

		@Override
		public void requestFriendship(String user, boolean auto) {
			xmppManager.requestFriendship(user, auto);
		}

		@Override
		public void setStatusMessage(String status) {
			xmppManager.setStatusMessage(status);
		}

		@Override
		public void sendMessage(String user, String message) {
			xmppManager.sendMessage(user, message);
		}

		@Override
		public void updateName(String nickname){
			xmppManager.updateName(nickname);
		}

		@Override
		public void sendMessageWithUID(String user, String message, String messageUID) {
			// The caller's UID goes out with the message. checkMessages and resendMessagesForUser
			// pass the chat row id in the same place, which is the id later matched by the server
			// and remote acks.
			xmppManager.sendMessage(user, message, messageUID);
		}

		@Override
		public boolean isInitialized() {
			return xmppManager.isInitialized();
		}

		@Override
		public String getUserPhoto(String user) {
			return xmppManager.getUserPhoto(user);
		}

		@Override
		public String getUserInfo(String user) {
			return xmppManager.getUserInfo(user).toString();
		}

		@Override
		public void addListener(XmppServiceListener listener) throws RemoteException {
			Log.d("xmpp", "Adding listener " + listener);

			// Attaching a client clears the chat notification posted by showNotification.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(XMPP_MESSAGE_NOTIFICATION);

			synchronized (listeners) {
				listeners.register(listener);
			}
		}

		@Override
		public void removeListener(XmppServiceListener listener) throws RemoteException {
			Log.d("xmpp", "Removing listener " + listener);
			synchronized (listeners) {
				listeners.unregister(listener);
			}
		}

		@Override
		public void setBackground(boolean bg) throws RemoteException {
			Log.v("xmpp", "BG " + bg);
			// Written from a binder thread and read on the main thread when messages arrive.
			background = bg;
		}

		@Override
		public void removeFriendship(String user) throws RemoteException {
			xmppManager.removeFriendship(user);
		}

		@Override
		public void disconnect() throws RemoteException {
			xmppManager.disconnect();
		}

		@Override
		public boolean isConnected() throws RemoteException {
			return xmppManager.isConnected();
		}

		@Override
		public void importFriends(final List<String> users) throws RemoteException {
			// Runs off the binder thread because blockingGetVCard waits for each card. All cards
			// are stored with state 2 before any friendship request goes out. An exception stops
			// the whole import, including the later requests and the final broadcast.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (String user : users) {
							Log.d("friend", "Importing friend: " + user);
							xmppManager.blockingGetVCard(user);
							JSONObject obj = new JSONObject(xmppManager.getUserInfo(user));
							getDB().updateUserCard(user, 2, obj);
							Log.d("friend", "Imported friend forced to state 2: " + user);
						}
						for (String user : users) {
							// These are automatic requests, the same kind checkMessages retries
							// for contacts in state 1.
							xmppManager.requestFriendship(user, true);
						}
						sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		@Override
		public boolean isBackground() throws RemoteException {
			return background;
		}
	};

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Only logs the new state; no connection action is taken on Wi-Fi changes.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch (state) {
			case WifiManager.WIFI_STATE_DISABLED:
				Log.d("network", "WIFI STATE DISABLED");
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				Log.d("network", "WIFI STATE DISABLING");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Log.d("network", "WIFI STATE ENABLED");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Log.d("network", "WIFI_STATE_ENABLING");
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				Log.d("network", "WIFI_STATE_UNKNOWN");
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.d("xmpp", "XmppService onDestroy");
		// The periodic check is stopped first so it cannot reach the database after it is closed.
		scheduleTaskExecutor.shutdownNow();

		if (getDB() != null) {
			try {
				getDB().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		unregisterReceiver(wifiStateReceiver);

		super.onDestroy();
	}

	/**
	 * Sorts one incoming message and returns whether it is consumed. It returns true for the
	 * "//ack", "//friend check:", friendship and command texts, for duplicates and for senders
	 * that are not state 2 contacts, and false for stored chat text and for "service_" senders,
	 * which are then forwarded to listeners. It runs on the main thread while the listener
	 * broadcast is open, and listenerCount is not read in the shown body.
	 */
	public boolean handleIncomingMessage(final String from, final String message, final String messageUID,
			Date messageTimestamp, final int listenerCount) {
		Log.d("xmpp", "Service handleIncomingMessage " + message + " from " + from + " withid" + messageUID);

		// Replies "//ack remote:<uid>" to the sender. The peer's own handler treats that reply as
		// user delivery of its row with this id.
		Runnable sendMessageReceivedAck = new Runnable() {
			@Override
			public void run() {
				Log.d("xmpp", "Sending ack for message with UID " + messageUID);
				xmppManager.sendMessage(from, "//ack remote:" + messageUID);
			}
		};

		// The nick falls back to the sender id. If the stored info lacks "nick", JSONObject.get
		// throws JSONException, which is caught and keeps that fallback.
		String nick = from;
		try {
			String info = xmppManager.getUserInfo(from);
			if (info != null && info.length() > 0) {
				JSONObject jsonObject = new JSONObject(info);
				if (jsonObject.get("nick") != null) {
					nick = jsonObject.getString("nick");
				}
			} else {
				Log.w("xmpp", "No user info for " + from);
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// Peers keep their contacts in state 3 send this from checkMessages. If the sender is
		// already state 2 here, the friendship is accepted again. In every case an ack goes back
		// and the method returns true, at the end or here. An empty contacts result makes
		// getJSONObject(0) throw and lands in the catch.
		if (message.startsWith("//friend check:")) {
			try {
				JSONObject uidFriendReq = getDB().query("select * from contacts where uid = ?",
						new String[] { from }).getJSONObject(0);
				if (uidFriendReq != null) {
					Log.d("xmpp", "Contact state = " + uidFriendReq.getInt("state"));
					if (uidFriendReq.getInt("state") == 2) {
						Log.d("xmpp", "Alredy friend of " + from);
						xmppManager.acceptFriendshipRequest(from);
						sendMessageReceivedAck.run();
						return true;
					}
				}
			} catch (Exception e) {
				Log.e("xmpp", "Error getting contact that requested");
			}

			sendMessageReceivedAck.run();

		} else if (message.startsWith("//ack server:")) {
			// Handle the ack messages
			String messageId = message.substring("//ack server:".length());
			// Server ack: moves our outgoing row with that rowid from state 1 to 2. Rows already
			// at state 3 are left alone by the state=1 condition.
			onMessageServerDelivered(messageId);
			return true;
		} else if (message.startsWith("//ack remote:")) {

			String messageId = message.substring("//ack remote:".length());
			// The peer's receipt for one of our messages sets that row to state 3 only if it
			// belongs to this sender. The "//ack sender:" reply ends the exchange, and the peer
			// swallows it without answering.
			onMessageUserDelivered(from, messageId);
			xmppManager.sendMessage(from, "//ack sender:" + messageId);
			return true;
		} else if (message.startsWith("//ack sender:")) {
			// The peer got our delivery receipt: nothing to store, show or ack
			return true;
		} else if (message.startsWith("//friend accept:") || message.startsWith("//friend reject:")
				|| message.startsWith("//command")) {
			// Message is handled in the service, NOT sent to UI for
			// showing notification!

			if (message.startsWith("//friend accept:")) {
				// "//friend accept:" gives the same handling as the manager's
				// friendshipRequestAccepted callback: state 2 and a refreshed friend list.
				Log.d("xmpp", "Service handle acceptfriendship from " + from);
				onFriendshipRequestAccepted(from);
			}

			if (message.startsWith("//friend reject:")) {
				Log.d("xmpp", "Service handle rejectfriedship from " + from);
				onFriendshipRequestRejected(from);
			}

			if (message.startsWith("//command friend:")) {
				Log.d("xmpp", "Service handle /command friend from " + from);
				onCommandFriend(from);
			}

			// All three command kinds are also broadcast with the raw text and the sender so the
			// UI can update. Listeners never get them, because this branch ends in return true.
			Intent intent = new Intent("com.selleto.costaintouch.FRIENDSHIP_CHAT_INTENT");

			intent.putExtra("message", message);
			intent.putExtra("from", from);
			Log.d("xmpp", "dispatching through intent to update UI " + message);
			sendBroadcast(intent);
			// Send ack to the senderr
			sendMessageReceivedAck.run();
		} else {
			// Senders whose id starts with "service_" are mapped to a service contact through the
			// manager configuration. An unmapped sender gets no storage and no ack.
			if (from.startsWith("service_")) {
				Log.d("xmpp", "Service message from: " + from);
				Pair<String, String> contactInfo = CostaApp.getCostaContactInfodBySender(xmppManager.getConfiguration(),
						from);
				if (contactInfo != null) {
					String serviceContactUid = contactInfo.first;
					String serviceContactName = contactInfo.second;

					Log.d("PUSH", "Sender is : " + serviceContactUid + " Key: " + serviceContactName);

					// Check for existing messages before storing in the
					// database
					try {
						// count(*) always yields one row, so a value of 0 means this UID is new
						// for this service contact.
						JSONObject messageWithUID = getDB().query(
								"select count(*) as value from chat where rid = ? and uid = ? and type = 2",
								new String[] { messageUID, serviceContactUid }).getJSONObject(0);

						if (messageWithUID != null && messageWithUID.getInt("value") == 0) {
							Log.d("xmpp", "New push message with UID " + messageUID);

							// Handle the push message
							onServiceChatReceive(message, from, messageUID, messageTimestamp, contactInfo);
						} else {
							Log.d("xmpp", "Already handled push message with UID " + messageUID);
						}

					} catch (Exception e) {
						Log.e("xmpp", "Error retrieving duplicated message");
						Log.e("xmpp", "Error ", e);
					}

					Log.d("xmpp", "Sending ack for push message with UID " + messageUID);
					// Acked whether the push was new, a duplicate or failed to store.
					sendMessageReceivedAck.run();

				}

				// Returns false even for unmapped service senders, so listeners still receive the
				// message.
				return false;
			} else {

				try {
					// Only contacts in state 2 can chat. Unknown senders, other states and lookup
					// errors all drop the message without an ack and return true.
					JSONObject contact = getDB().getContact(from);

					if (contact != null) {
						int contactState = contact.getInt("state");
						if (contactState != 2) {
							// Ignore the message
							Log.d("xmpp", "Ignoring message sent from not personal contact");
							return true;
						}
					} else {
						Log.d("xmpp", "Ignoring message sent from unknown contact");
						return true; // Ignore the message!
					}

				} catch (Exception e) {
					Log.e("xmpp", "Error getting contact that requested, Ignoring message sent from unknown contact");
					// Ignore the message
					return true;
				}

				// Check for existing messages before storing in the database
				try {
					// Duplicate check on the message UID for this sender: a hit is acked again but
					// not stored or shown. An empty result makes getJSONObject(0) throw, which is
					// logged, and the message is then treated as new.
					JSONObject messageWithUID = getDB().query(
							"select * from chat where rid = ? and uid = ? and type = 2", new String[] { messageUID,
									from }).getJSONObject(0);
					if (messageWithUID != null) {
						// Already received message with the same UID, skip
						Log.d("xmpp", "Sending ack for message with UID " + messageUID);
						sendMessageReceivedAck.run();
						return true;
					}
				} catch (Exception e) {
					Log.e("xmpp", "Error retrieving duplicated message");
				}

				// Notification only while clients report background; in the foreground a sound and
				// a 500 ms vibration are used instead.
				if (background) {
					Log.d("xmpp", "Service in background sending notification");

					showNotification(from, nick, message);
				} else {
					SoundUtility.playNotificationSound(this);
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
				}

				try {
					Log.d("xmpp", "Writing message in the db");
					// Stored as an incoming row (type 2, state 0) with the sender's UID in rid,
					// which is the column the duplicate check above looks up.
					getDB().exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,2,0,?)",
							new Object[] { from, formatDateForDB(messageTimestamp), message, messageUID });

				} catch (Exception e) {
					Log.e("xmpp", "Error inserting data to database: ", e);
				}

				// Acked after the insert attempt, even if the insert failed.
				sendMessageReceivedAck.run();
				// Forward the message to the UI for chat
				return false;
			}
		}
		// Reached by the "//friend check:" and command branches.
		return true;
	}

	/**
	 * The state=1 condition only advances rows that are still waiting, so a late server ack cannot
	 * move a row back from 3 to 2.
	 */
	private void onMessageServerDelivered(String messageId) {
		try {
			Log.d("xmpp", "messageId: " + messageId);
			getDB().exec("update chat set state=2 where rowid=? and state=1", new Object[] { messageId });
			sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
		} catch (Exception e) {
			Log.e("xmpp", "onMessageServerDelivered", e);
		}

	}

	private void onMessageUserDelivered(String messageId) {
		try {
			Log.d("xmpp", "messageId: " + messageId);
			getDB().exec("update chat set state=3 where rowid=?", new Object[] { messageId });
			sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
		} catch (Exception e) {
			Log.e("xmpp", "onMessageUserDelivered", e);
		}
	}

	private void onMessageUserDelivered(String user, String messageId) {
		try {
			Log.d("xmpp", "messageId: " + messageId);
			getDB().exec("update chat set state=3 where rowid=? and uid=?", new Object[] { messageId, user });
			sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
		} catch (Exception e) {
			Log.e("xmpp", "onMessageUserDelivered", e);
		}
	}

	/**
	 * Called from the manager callback and for "//friend accept:". After setting state 2 and
	 * refreshing the friend list, it republishes the stored "personal_status" text, or an empty
	 * one, through the manager. The reread contact only feeds a log line; if that read throws, the
	 * status is not republished.
	 */
	private void onFriendshipRequestAccepted(String user) {
		try {
			Log.d("xmpp", "onFriendshipRequestAccepted " + user);
			getDB().exec("update contacts set state=2 where uid=?", new Object[] { user });
			sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));

			try {
				JSONObject contact;
				Log.d("xmpp", "Reading contact after update");
				contact = getDB().getContact(user);
				Log.d("xmpp", "Contact state " + contact.getInt("state"));

				String statusMsg = getApp().getSharedPreferences().getString("personal_status", "");
				xmppManager.setStatusMessage(statusMsg);
				
			} catch (Exception e) {
				Log.e("xmpp", "Error ", e);
				Log.e("xmpp", "Error reading contact " + user);
			}

		} catch (Exception e) {
			Log.e("xmpp", "onFriendshipRequestAccepted", e);
		}
	}

	/**
	 * A rejection resets the contact to state 0, deletes its pending friendship rows (chat type 3)
	 * and removes the roster entry. The conversation list, the warning and the friend list are
	 * then refreshed through broadcasts.
	 */
	private void onFriendshipRequestRejected(String user) {
		try {
			getDB().exec("update contacts set state = 0 where uid = ?", new Object[] { user });

			getDB().exec("delete from chat where type=3 and uid = ?", new Object[] { user });
			Log.d("xmpp", "Deleting pending friendship");
			xmppManager.removeFriendship(user);

			sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
			sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_WARNING_INTENT"));
			sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
			Log.d("xmpp", "refreshing ui");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Worker thread, because blockingGetVCard waits for the peer's card. The card is stored, then
	 * a non-automatic friendship request is sent.
	 */
	private void onCommandFriend(String user) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("xmpp", "beforeRunCommandFriend");
					xmppManager.blockingGetVCard(user);
					Log.d("xmpp", "afterRunCommandFriend");

					JSONObject obj = new JSONObject(xmppManager.getUserInfo(user));
					Log.d("xmpp", "nowUpdating");
					getDB().updateUserCard(user, obj);
					xmppManager.requestFriendship(user, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when the JSON step failed, so the contact ends in state 3. That state
				// makes checkMessages keep sending "//friend check:" and friendship requests to
				// it.
				try {
					// Update contact to state == 3
					getDB().exec("update contacts set state=3 where uid=?", new Object[] { user });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Decides on a worker thread whether a roster request becomes a new pending request. The card
	 * is refreshed first. An unknown contact is ignored, a state 2 contact is accepted again and
	 * told "//friend accept:", and a state 4 contact, already pending, is ignored. Otherwise a
	 * friendship row is stored and listeners are told.
	 */
	private void onIncomingFriendshipRequest(String user) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("xmpp", "before blockingGetVCard");
					xmppManager.blockingGetVCard(user);
					Log.d("xmpp", "after blockingGetVCard");

					JSONObject obj = new JSONObject(xmppManager.getUserInfo(user));
					Log.d("xmpp", "nowUpdating");
					getDB().updateUserCard(user, obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {

					JSONObject uidFriendReq = getDB().getContact(user);

					if (uidFriendReq == null) {
						Log.d("xmpp", "Contact is not in the database ignoring request");
						return;
					}

					Log.d("xmpp", "Contact state = " + uidFriendReq.getInt("state"));
					if (uidFriendReq.getInt("state") == 2) {
						Log.d("xmpp", "Alredy friend of " + user);
						xmppManager.acceptFriendshipRequest(user);
						xmppManager.sendMessage(user, "//friend accept:");
						return;
					}

					if (uidFriendReq.getInt("state") == 4) {
						Log.d("xmpp", "Request already here, ignoring " + user);
						return;
					}

				} catch (Exception e) {
					Log.e("xmpp", "Error getting contact that requested, ignoring request");
					return;
				}

				JSONObject currentFriendReq;
				// An existing friendship row (type 3) with rid 0 stops the request here. A missing
				// row makes getJSONObject(0) throw, which is logged and lets the request go on.
				try {
					currentFriendReq = getDB()
							.query("select * from chat where uid = ? and type=3", new String[] { user })
							.getJSONObject(0);
					if (currentFriendReq != null) {
						Log.d("xmpp", "A previous request is found");
						Log.d("xmpp", "Previous request RID: " + currentFriendReq.getInt("rid"));

						if (currentFriendReq.getInt("rid") == 0) {
							Log.d("xmpp", "Not read already, ignoring");
							return;
						}
					}
				} catch (Exception e) {
					Log.e("xmpp", "Error getting request");
				}

				try {
					currentFriendReq = getDB().query("select * from chat where uid = ? and type=3",
							new String[] { user }).getJSONObject(0);
					if (currentFriendReq != null) {
						Log.d("xmpp", "A previous request is found");
						Log.d("xmpp", "Previous request RID: " + currentFriendReq.getInt("rid"));

						if (currentFriendReq.getInt("rid") == 0) {
							// Ignore! because it will appear in the chats list
							Log.d("xmpp", "Not read already, ignoring");
							return;
						}
					}
				} catch (Exception e) {
					Log.e("xmpp", "Error getting request");
				}

				Log.d("xmpp", "No previous request are found");
				try {
					Log.d("xmpp", "now inserting friendship request");
					// The new type 3 row takes as its rid the largest rid among this user's
					// earlier chat rows, computed before the insert. Setting state 4 afterwards
					// makes a repeated request stop at the state check above.
					getDB()
							.exec(
									"insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,3,0,(select max(rid) as maxrid from chat where uid = ?))",
									new Object[] { user, new Datetime().format("yyyy-MM-dd HH:mm:ss"),
											"friend_request", user });

					Log.d("xmpp", "now updating contact");
					getDB().exec("update contacts set state=4 where uid=?", new Object[] { user });
					sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));

					// Reaches the listeners through the callback's main-thread post.
					callback.incomingFriendshipRequest(user);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Uses the same notification id and request code 0 every time, so a newer message replaces the
	 * notification and FLAG_UPDATE_CURRENT rewrites the pending intent's extras to the latest
	 * sender and text. Tapping it opens ChatVoipActivity with "from" and "message" extras.
	 */
	private void showNotification(String uid, String nick, String message) {

		CharSequence tickerText = nick + ": " + message;
		Log.i("Notification", "Notification2: uid:" + uid + " nick:" + nick + " message:" + message);

		android.support.v4.app.NotificationCompat.Builder messageNotification = new NotificationCompat.Builder(
				getApplicationContext());

		messageNotification.setSmallIcon(R.drawable.icon);
		messageNotification.setTicker(tickerText);
		messageNotification.setWhen(System.currentTimeMillis());

		// do not cancel on btn click
		messageNotification.setAutoCancel(false);

		Intent notificationIntent = new Intent(getApplicationContext(), ChatVoipActivity.class);
		notificationIntent.putExtra("from", uid);
		notificationIntent.putExtra("message", message);
		// Starting the chat activity once clicked the item
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		messageNotification.setContentTitle(nick);
		messageNotification.setContentText(message);
		messageNotification.setContentIntent(contentIntent);
		messageNotification
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		// The sound URI is built in the android.resource scheme from the package name and a
		// resource id.
		messageNotification.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.push_double));

		// Send out the notification to the status bar
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(XMPP_MESSAGE_NOTIFICATION, messageNotification.build());

	}

	/**
	 * Resends outgoing rows (type 1) still at state 1 for this user in insertion order, with the
	 * row's id column as the message UID. It runs on the callback's thread, and any exception
	 * stops the rest of the loop.
	 */
	private void resendMessagesForUser(final String user) {
		try {
			Log.d("xmpp", "Checking unsent messages for user: " + user);
			JSONArray messages = getDB().query("select * from chat where type=1 and state=1 and uid = ? order by rowid asc",
					new String[] { user });
			for (int i = 0; i < messages.length(); i++) {
				String uid = (messages.getJSONObject(i)).getString("uid");
				String message = (messages.getJSONObject(i)).getString("message");
				String messageUID = (messages.getJSONObject(i)).getString("id");

				Log.d("xmpp", "Retry send message to " + uid + " message " + message + " uid ");
				xmppManager.sendMessage(uid, message, messageUID);
			}
		} catch (Exception e) {
			Log.e("xmpp", "Error resending messages for user: " + user);
		}
	}

	/**
	 * Called every 60 seconds. While the connection is down it only decides whether to broadcast
	 * RESTART_XMPP_STACK. When it is up, it resets the backoff and resends pending outgoing rows,
	 * automatic requests for state 1 contacts, and "//friend check:" plus requests for state 3
	 * contacts.
	 */
	private void checkMessages() throws Exception {
		Log.d("xmpp", "Checking retry messages invoked ");
		if (getDB() == null) {
			Log.e("xmpp", "DB is NULL... cannot send chat messages right now!");
		} else if (xmppManager == null) {
			Log.e("xmpp", "xmppManager is NULL... cannot send chat messages right now!");
		} else if (!xmppManager.isConnectionAlive()) {
			long now = System.currentTimeMillis();
			long delta = now - lastConnectionRetry;

			// The delay starts at 0 and is raised to the 120000 ms minimum on the first down
			// check.
			if (nextConnectionAttemptDelay < minConnectionAttemptDelay) {
				nextConnectionAttemptDelay = minConnectionAttemptDelay;
			}

			// With the delay at 120000, once delta exceeds it a restart is broadcast and the delay
			// grows: 120000, 180000, 270000, 405000 and so on, capped at 1800000. Because the
			// check runs every 60 seconds, the actual wait rounds up to the next tick.
			if (delta > nextConnectionAttemptDelay) {
				Log.e("xmpp", "xmppManager is NOT connected, but starting connection after " + (delta / 1000) + " seconds");
				lastConnectionRetry = now;

				nextConnectionAttemptDelay *= 1.5;
				if (nextConnectionAttemptDelay > maxConnectionAttemptDelay) {
					nextConnectionAttemptDelay = maxConnectionAttemptDelay;
				}

				sendBroadcast(new Intent("com.selleto.costaintouch.RESTART_XMPP_STACK"));
			} else {
				long timeToGo = nextConnectionAttemptDelay - delta;
				Log.e("xmpp", "xmppManager is NOT connected, waiting for " + (timeToGo / 1000) + " seconds");
			}

			// Nothing to do if connection is not up!
			return;
		} else {
			// A live connection resets the backoff, so the next outage starts again from two
			// minutes.
			nextConnectionAttemptDelay = minConnectionAttemptDelay;

			// Retry messages for all the contacts
			final JSONArray messages = getDB().query("select * from chat where type=1 and state=1 order by id asc");
			for (int i = 0; i < messages.length(); i++) {
				String uid = (messages.getJSONObject(i)).getString("uid");
				String message = (messages.getJSONObject(i)).getString("message");
				String messageUID = (messages.getJSONObject(i)).getString("id");

				Log.d("xmpp", "Retry send message to " + uid + " message " + message + " uid ");
				xmppManager.sendMessage(uid, message, messageUID);
			}
			Log.d("xmpp", "End Retry messages");

			// State 1 contacts get an automatic friendship request again on every tick while
			// connected.
			final JSONArray contactsAutoToBeRequested = getDB().query("select * from contacts where state = 1");
			for (int i = 0; i < contactsAutoToBeRequested.length(); i++) {
				String uid = (contactsAutoToBeRequested.getJSONObject(i)).getString("uid");
				Log.d("xmpp", "Retry AUTO request friendship to " + uid);
				xmppManager.requestFriendship(uid, true);
			}

			// State 3 contacts get a "//friend check:" message on each tick; a peer that already
			// holds us in state 2 answers by accepting the friendship.
			final JSONArray contactsToBeWarned = getDB().query("select * from contacts where state = 3");
			for (int i = 0; i < contactsToBeWarned.length(); i++) {
				String uid = (contactsToBeWarned.getJSONObject(i)).getString("uid");
				Log.d("xmpp", "Retry request friendship to " + uid);
				xmppManager.sendMessage(uid, "//friend check:");
				xmppManager.requestFriendship(uid, false);

			}

		}
	}

	/**
	 * A new formatter is made per call. It gives year-month-day and 24-hour time, zero padded and
	 * in the default time zone, the same layout as the friendship row timestamp.
	 */
	private String formatDateForDB(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String r = sdf.format(d);
		return r;
	}

	/**
	 * Delay bounds in ms: 2*60*1000 = 120000 and 30*60*1000 = 1800000. lastConnectionRetry starts
	 * two minutes in the future, so the first restart needs now - (start + 120000) > 120000, about
	 * four minutes after the service object is created.
	 */
	final long minConnectionAttemptDelay = 1 * 2 * 60 * 1000; // 2
																// minutes
	final long maxConnectionAttemptDelay = 1 * 30 * 60 * 1000; // 30
																// minutes
	private long nextConnectionAttemptDelay = 0;
	private long lastConnectionRetry = System.currentTimeMillis() + minConnectionAttemptDelay;

	/**
	 * Parses the text as a PushMessage and stores its toString form as an incoming row under the
	 * service contact's uid. It refreshes chat, conversation list and incoming message views
	 * through broadcasts, then notifies with the push text whatever the background flag is. A
	 * parse failure skips storage and notification.
	 */
	private void onServiceChatReceive(String message, String from, String messageUID, Date messageTimestamp,
			Pair<String, String> contactInfo) {
		Log.d("xmpp", "service intent " + message + " from " + from);
		try {
			PushMessage pushMessage = new PushMessage(message);

			if (contactInfo != null) {
				try {
					getDB().exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,2,0,?)",
							new Object[] { contactInfo.first, formatDateForDB(messageTimestamp), pushMessage.toString(),
									messageUID });

					sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
					sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
					sendBroadcast(new Intent(CostaActivity.MESSAGE_INCOMING_INTENT_CP));

					Log.d("xmpp", "Service in background sending notification");
					showNotification(contactInfo.first, contactInfo.second, pushMessage.getText());

				} catch (Exception e) {
					Log.e("push", "Error writing push message into the database", e);
				}
			}

		} catch (Exception e1) {
			Log.e("push", "Error parsing XMPP push", e1);
		}
	}

}
