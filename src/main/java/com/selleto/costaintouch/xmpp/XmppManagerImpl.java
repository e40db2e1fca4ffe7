/*
 * Wraps a Smack XMPP connection for the app: configure builds the connection and a worker pool,
 * login runs connect and authentication on that pool, and packet, roster and connection listeners
 * turn server traffic into XmppCallback calls. Friendship is tracked both in the server roster and
 * in small per-user JSON files in the app's private files directory: friend_<user>.json marks a
 * request we sent and whether it was forced, and <user>.json caches nick and status next to
 * <user>.jpg avatars. The order of calls is configure, registerCallback, then login, because login
 * uses the pool and every listener uses the callback. Users are passed in as bare names and turned
 * into JIDs by appending the app domain.
 */
package com.selleto.costaintouch.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selleto.costaintouch.BuildConfig;
import com.selleto.costaintouch.InTouchExtension;
import com.selleto.costaintouch.InTouchExtensionProvider;
import com.selleto.costaintouch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.json.JSONObject;

public class XmppManagerImpl implements XmppManager {

	/**
	 * Created by configure with 5 core threads, 20 maximum and a queue of 30; login,
	 * requestCardForUser and the update methods post their work here.
	 */
	private ThreadPoolExecutor executorPool;
	/**
	 * The user name and password are kept after login so that reconnectionSuccessful can call
	 * doLogin again with the same credentials.
	 */
	private String me;
	private String password;
    /**
     * Millisecond timestamp of the last successful send or incoming chat message, read by
     * isConnectionAlive; zero until the first activity.
     */
    private long lastActivityTime=0;
    private static final int PACKET_TIMEOUT = 30000;
    private Context appContext;
	private XMPPConnection connection;
	private XmppCallback cb;
	private ConnectionConfiguration config;
	private Roster roster;
	// The listeners of the last login, removed before a later login on the same connection adds its own
	private PacketListener presenceListener, messageListener;
	private ConnectionListener reconnListener, connListener;
	private RosterListener rosterListener;
	/**
	 * Raw JSON text from configure, parsed again on each getConfiguration call.
	 */
	private String jsonConfiguration;
	
	/** 
	 * Registers the needed extension and iq providers for the xmpp protocol
	 */
	static {
        // Runs once at class load, so the providers are in place before any connection parses
        // incoming packets.
        registerSmackProviders();
    }
	
   static void registerSmackProviders() {

    	ProviderManager pm=ProviderManager.getInstance();
    	
        // PrivateDataManager
    	pm.addIQProvider("query","jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
        
        // RosterExchange Entries
    	pm.addExtensionProvider("x","jabber:x:roster", new RosterExchangeProvider());
        
        // VCard
        pm.addIQProvider("vCard","vcard-temp", new VCardProvider());
    	
    	// With this registered, the "intouch" extension on incoming messages is parsed into an
    	// InTouchExtension, which the message listener casts and reads the message age from.
    	pm.addExtensionProvider("intouch","http://keytech.it/intouch", new InTouchExtensionProvider());
    	
    }
	
	public XmppManagerImpl(Context appContext) {
		this.appContext = appContext;
	}
	
	/**
	 * Tears down any earlier pool and connection before building new ones, so calling it again
	 * replaces the whole session. Waiting up to 180 seconds for old tasks blocks the calling
	 * thread for that long in the worst case.
	 */
	public void configure(final String host, final int port, String jsonConfiguration) {
		
		if (executorPool!=null) {
			Log.w("xmpp","Destroying previous executorPool");
			try {
				executorPool.shutdownNow();
				
			    // Wait a while for existing tasks to terminate
				executorPool.awaitTermination(180, TimeUnit.SECONDS);
				Log.w("xmpp","Previous executorPool destroyed");
			} catch (Exception e) {
				Log.e("xmpp","exception  "+e);
			}
			executorPool=null;
		}
		
		if (connection != null) {
			Log.w("xmpp","Destroying previous XMPPconnection");
			try {
				Presence presence = new Presence(Presence.Type.unavailable);
				// Sends an unavailable presence as part of the disconnect, so contacts see the
				// user go offline.
				connection.disconnect(presence);
				Log.w("xmpp","Previous XMPPconnection destroyed");
			} catch (Exception e) {
				Log.e("xmpp","exception  "+e);
			}
			connection=null;
		}
	
		config = new ConnectionConfiguration(host,port);
		// Reconnection stays enabled and no initial presence is sent on login; doLogin sends its
		// own available presence once the roster listener is in place.
		config.setReconnectionAllowed(true);
		config.setSendPresence(false);
		config.setSelfSignedCertificateEnabled(false);
		config.setVerifyChainEnabled(true);
		config.setVerifyRootCAEnabled(true);
		config.setNotMatchingDomainCheckEnabled(true);
		config.setExpiredCertificatesCheckEnabled(true);
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setDebuggerEnabled(BuildConfig.DEBUG); // debug builds only: it logs all the traffic
		connection = new XMPPConnection(config);
		
		// Once the 30-slot queue is full and all 20 threads are busy, execute rejects further
		// tasks with the pool's default policy.
		executorPool = new ThreadPoolExecutor(5,20,60, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(30));

		// Store locally json configuration
		this.jsonConfiguration = jsonConfiguration;
		
	}

	/**
	 * Returns null instead of throwing when the stored text does not parse as a JSON object.
	 */
	public JSONObject getConfiguration() {
		JSONObject confObject = null;
		try {
			confObject = new JSONObject(this.jsonConfiguration);
		} catch (Exception e) {
			// Return null it is.
		}
		return confObject;
	}
	
	/**
	 * A name that already contains "@" is returned unchanged; otherwise "bob" becomes "bob@"
	 * followed by the app_domain string resource.
	 */
	private String jidFromUser(String me) {
		
		if (me!=null && me.indexOf("@")>=0) {
			Log.w("xmpp","jidFromUser called with param: "+me+" that already contains a domain!");
		} else {
			me = me + "@" + appContext.getString(R.string.app_domain);
		}
		return me;
	}
	
	/**
	 * Keeps the text before the first "@", so "bob@host/res" and "bob@host" both give "bob".
	 */
	private String userFromJid(String jid) {
		final String token[] = jid.split("@");
		return token[0];
	}
	
	/**
	 * Answers a subscribe with subscribed, then adds the user to the roster. Under Smack,
	 * createEntry also sends our own subscribe request, which makes the friendship two-way.
	 */
	public void acceptFriendshipRequest(String user) {
		final String jid = jidFromUser(user);
		Presence pres= new Presence(Presence.Type.subscribed);
		pres.setFrom(this.myJid);
		pres.setTo(jid);
		safeConnectionSendPacket(pres);

		try {
			roster.createEntry(jid, user, null);
		} catch (Exception e) {
			Log.v("xmpp","Error Request friendship "+e);
		}
		
	}
	
	public void rejectFriendshipRequest(String user) {
		final String jid = jidFromUser(user);
		Presence pres= new Presence(Presence.Type.unsubscribed);
		pres.setFrom(this.myJid);
		pres.setTo(jid);
		safeConnectionSendPacket(pres);
	}

	/**
	 * Drops our pending-request file first, then removes every roster entry whose JID equals the
	 * user's JID.
	 */
	public void removeFriendship(String user) {
		try {
			Log.e("xmpp","trying to remove pending friend");
			removePendingFriend(user);
		} catch (Exception e) {
			Log.e("xmpp","error removing friendship from pending request");
		}

		for(RosterEntry entry : roster.getEntries()){
			 if(entry.getUser().equals(jidFromUser(user))){
				 	Log.d("xmpp","Removing " + jidFromUser(user) +" with"+entry.getUser());
				try {
					roster.removeEntry(entry);
				 } catch (Throwable e) {
					e.printStackTrace();
				}
			 }
		}
	}

	/**
	 * Returns true only when the socket is up and all listeners are attached. On a connect failure
	 * it calls didNotConnect and returns false without authenticating, so a callback must already
	 * be registered.
	 */
	public boolean doConnect() throws Exception {
		boolean ok = false;

		if(connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (Exception e1) {
				Log.v("xmpp","Error trying to disconnect before reconnect: "+e1);
			}
		}
		
		// Both settings are global to Smack: replies wait 30 seconds, and the library keep-alive
		// is turned off.
		SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
		SmackConfiguration.setKeepAliveInterval(-1);
		
		try {
			connection.connect();
		} catch(Exception e) {
			Log.v("xmpp","XMPP failed to connect with error "+e);
			cb.didNotConnect("Error: "+e);
			return ok;
		}

		if (!connection.isConnected()) {
			cb.didNotConnect("Error: XMPP failed to connect: SMACK connect failed without exception!");
			return ok;
		}
		
		Log.v("xmpp","XMPP Connected");
		// Listeners from an earlier doConnect on the same connection are removed first. Without
		// this, each re-login would add another set and every packet would be handled several
		// times.
		if (presenceListener != null) {
			connection.removePacketListener(presenceListener);
			connection.removePacketListener(messageListener);
			connection.removeConnectionListener(reconnListener);
			connection.removeConnectionListener(connListener);
		}
		
		PacketFilter presenceFilter = new PacketTypeFilter(Presence.class);
		presenceListener = new PacketListener() {
	        public void processPacket(Packet packet) {
	        	Presence pres = (Presence) packet;
	        	// A subscribe from someone we have a friend_ file for is confirmed automatically.
	        	// Any other subscribe is handed to the callback for the user to decide.
	        	if(pres.getType() == Presence.Type.subscribe) {
	        		Log.v("xmpp","received subscribe from "+pres.getFrom());
					Request req = isPendingRequest(userFromJid(pres.getFrom()));
					if (req!=null) {
						Log.v("xmpp","subscribe request from known "+pres.getFrom());
						Presence pres2= new Presence(Presence.Type.subscribed);
						pres2.setFrom(myJid);
						pres2.setTo(pres.getFrom());
						Log.v("xmpp","confirming subscription to "+pres.getFrom());
						
						safeConnectionSendPacket(pres2);
						// For a forced request the peer also gets a "//friend accept:" chat
						// message and a roster entry, because a forced request was started by a
						// chat command rather than a roster entry.
						if (req.forced==true) {
							Log.v("xmpp","subscribe request from "+pres.getFrom()+" was forced ");
							
							try {
								sendMessage(userFromJid(pres.getFrom()),"//friend accept:");

								Log.v("xmpp","trying to add to roster "+pres.getFrom()+" since it was forced ");
								roster.createEntry(pres.getFrom(), pres.getFrom(), null);
							} catch (Exception e) {
								Log.v("xmpp","Error Request friendship "+e);
							}
						}
					} else {
						Log.v("xmpp","Unknown is requesting friendship "+pres.getFrom());
						cb.notifyIncomingFriendshipRequest(userFromJid(pres.getFrom()));
					}

	        	} else if (pres.getType() == Presence.Type.subscribed) {
	        		// confirmation of our subscription request
	        		Log.v("xmpp",pres.getFrom()+" has accepted request ");
	        		cb.friendshipRequestAccepted(userFromJid(pres.getFrom()));
	        	} 
	        }
	    };
	    connection.addPacketListener(presenceListener, presenceFilter);
	    
	    
	    
	    PacketFilter messageFilter = new PacketTypeFilter(Message.class);
		messageListener = new PacketListener() {
	        public void processPacket(Packet packet) {
	        	Message msg = (Message) packet;
	        	// Messages without a body, such as chat-state notices, are dropped before the
	        	// command check, which would otherwise throw on null.
	        	if (msg.getBody() == null) {
					// We have received a packet without  body.
					return;
				}
	        	// This control message is consumed here: it only broadcasts the SIP re-register
	        	// intent and never reaches incomingMessage.
	        	if(msg.getBody().startsWith("//command registersip:")) {
	        		Log.d("xmpp","RegisterSip command");
	        		if(appContext != null) {
	        			Log.w("xmpp","Received RegisterSip message, ReRegister SIP");
	        			Intent intent = new Intent();
	        			intent.setAction("com.selleto.costaintouch.REREGISTER_SIP");
	        			appContext.sendBroadcast(intent);
	        		}
	        		return;
	        	}
	        	
				String id = msg.getPacketID();
				Log.d("xmpp", "Message id: " + id);
			    // The age stays 0 when the sender added no intouch extension.
			    long msgAge = 0; // age of the message in msec
			    
			    InTouchExtension inTouch = (InTouchExtension)msg.getExtension("intouch", "http://keytech.it/intouch");
			    if (inTouch!=null) {
			    	msgAge = inTouch.getAgeMs();
			    	Log.w("intouch","Message id: " + id + " has an age of " + msgAge + " msec"); 
			    }

	        	setConnectionIsAlive();
	        	cb.incomingMessage(userFromJid(msg.getFrom()),msg.getBody(), id, msgAge);
	        	}
	    };
	    connection.addPacketListener(messageListener, messageFilter);
	    
	    reconnListener = new ReconnectionListener(connection);
		connection.addConnectionListener(reconnListener);
		
		connection.addConnectionListener(connListener = new ConnectionListener() {

			public void connectionClosedOnError(Exception e) {
				cb.disconnectOnError();
				Log.e("xmpp","Connection closed on error");
				
			}

			public void connectionClosed() {
				Log.e("xmpp","Connection closed");
			}

			public void reconnectingIn(int seconds) {
				Log.e("xmpp", "Trying to reconnect ");
			}

			public void reconnectionFailed(Exception e) {
				Log.e("xmpp", "Trying to reconnect failed ");
			}

			public void reconnectionSuccessful() {
				Log.e("xmpp", "reconnected");
				// doLogin skips login when the connection is already authenticated, but it still
				// reloads the roster, replaces the roster listener and sends an available
				// presence.
				doLogin(me,password);
			}
			
		});
		
		// Now you should do the login
		cb.didConnect();
		
		ok = true;
		return ok;
	}
	
	/**
	 * Returns at once; connecting and authenticating happen on a pool thread, and the results
	 * arrive only through the callback. Any throwable in the task is logged and dropped.
	 */
	public void login(final String user, final String password) {
		me = user;
		this.password = password;
		executorPool.execute(new Runnable() {
			public void run() {
				Log.v("xmpp",Thread.currentThread().getName()) ;
				try {
					boolean ok = doConnect();
					if (ok) {
						doLogin(user,password);
					}
				
				} catch (Throwable e ) {
					Log.v("xmpp","exception  "+e);
				}
				
			}
		});
	}
	
	private void doLogin(final String user, final String password) {
		
		// myJid is set before the login attempt, because later presences and the presence listener
		// use it as the sender address.
		myJid = jidFromUser(user);
       	Log.v("xmpp","Login "+jidFromUser(user));
  		try {
			if (!connection.isAuthenticated()) {
				connection.login(user,password,"android-resource");
			}
		} catch (Exception e) {
			Log.v("xmpp","Error during login : "+e);
			cb.didNotAuthenticate();
			return;
		}

		
		if (connection.isAuthenticated()==false) {
			cb.didNotAuthenticate();
			return;
		} 

		cb.didAuthenticate();

		roster = connection.getRoster();

		// Manual mode makes Smack leave incoming subscribe requests alone, so the presence
		// listener decides whether to accept them.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);

		// Each contact is first reported as unavailable with its cached status; roster presence
		// events then mark contacts online as they arrive.
		for(RosterEntry entry : roster.getEntries()){
            cb.contactUpdate(userFromJid(entry.getUser()), false, readInfo(userFromJid(entry.getUser()), "status"));
		}

		// Removes the previous roster listener so that repeated logins keep a single one.
		roster.removeRosterListener(rosterListener);
		roster.addRosterListener(rosterListener = new RosterListener() {
			public void entriesAdded(Collection<String> addresses) {
				
			}

			public void entriesDeleted(Collection<String> addresses) {
				
			}

			public void entriesUpdated(Collection<String> addresses) {
			}

			public void presenceChanged(Presence presence) {
				Log.v("xmpp","Presence : "+userFromJid(presence.getFrom())+" "+presence.getStatus());
				try {
					// Updates only the cached status, leaving the nick as it is, before the
					// callback fires; a failed write is logged and the callback still runs.
					storeInfo(userFromJid(presence.getFrom()),null,presence.getStatus());
				} catch (Exception e) {
					Log.e("xmpp","Can't store user info on presence changed");
				}
				cb.contactUpdate(userFromJid(presence.getFrom()), presence.isAvailable(), presence.getStatus());
			}
			
		});
		goOnline();
	}
    public void goOnline() {
		try {
			Presence presence = new Presence(Presence.Type.available);
			safeConnectionSendPacket(presence);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

	public void goOffline() {
		Presence presence = new Presence(Presence.Type.unavailable);
		safeConnectionSendPacket(presence);
	}
	
	/**
	 * Loads the vCard on a pool thread, caches the avatar as <user>.jpg and the nick in
	 * <user>.json, then calls incomingVCard. If only saving fails, the callback still fires; if
	 * loading fails, it does not.
	 */
	public void requestCardForUser(String user) {
		final String requestedUser= jidFromUser(user);
		Log.v("xmpp","starttask");
		executorPool.execute(new Runnable() {
			
			public void run() {
				VCard card = new VCard();
				try {
					Log.e("xmpp", requestedUser);
					card.load(connection,requestedUser);
					// save photo for later usage
					
					try {
						if (card.getAvatar()!=null) {
							FileOutputStream fos = appContext.openFileOutput(userFromJid(requestedUser)+".jpg", Context.MODE_PRIVATE);
							try {
								fos.write(card.getAvatar());
							} finally {
								fos.close();
							}
						}
						
						storeInfo(userFromJid(requestedUser), card.getNickName(),null);
					} catch (Exception e) {
						Log.v("xmpp","error saving vcard "+e);
					}
					cb.incomingVCard(userFromJid(requestedUser), card.getNickName());

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		Log.v("xmpp","tasklaunched");
		
	}
	
	/**
	 * The pending file is written first, so when the peer's subscribe comes back the presence
	 * listener confirms it automatically. A forced request goes out as a "//command friend:" chat
	 * message, while a normal one adds a roster entry, which makes Smack send a subscribe.
	 */
	public void requestFriendship(String user, boolean forced) {
		
		final String jid = jidFromUser(user);
		
		storePendingFriend(user,forced);
		
		if (forced) {
			sendMessage(user, "//command friend:");
			
		} else {
			try {
				roster.createEntry(jid, user, null);
			} catch (Throwable e) {
				Log.e("xmpp","Request friendship "+e);
			}		
		}
		
	}
	
	/**
	 * Returns "" when the file is missing or unreadable, or when the key is absent.
	 */
	public String readInfo(String user, String key){
		// Retrieve
		File path = appContext.getFilesDir();
		File target = new File(path, user + ".json");
		String value = "";
	try {
			JSONObject json = new JSONObject(FileUtils.readFileToString(target));
			value = json.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Merges into the existing file: a null nick or status leaves that field as it was. For
	 * example, {"nick":"Al"} with status "busy" becomes {"nick":"Al","status":"busy"}. A read or
	 * parse failure is thrown to the caller, while a write failure is only logged.
	 */
	private void storeInfo(String user, String nick, String status) throws Exception{
		// Store
		File path = appContext.getFilesDir();
		File target = new File(path, user + ".json");
		JSONObject json = null;
	
		if(target.exists()){
			json = new JSONObject(FileUtils.readFileToString(target));
		} else {
			json = new JSONObject();
		}
					
		if(nick != null)json.put("nick", nick);
		if(status != null)json.put("status", status);
		try {
			FileUtils.write(target, json.toString());
		} catch (Exception e) {
			Log.e("xmpp","Can't write json",e);
		}
		
	}
	
	/**
	 * Returns the raw cached JSON text, or "" when nothing is cached.
	 */
	public String getUserInfo(String user) {
		
		File path = appContext.getFilesDir();
		File target = new File(path, user + ".json");
		String jsonString = "";
		try {
			jsonString = FileUtils.readFileToString(target);
		} catch (Exception e) {			
			Log.e("xmpp","No cached userinfo for user "+user);
		}
		return jsonString;
	}

	/**
	 * Returns the absolute path of the cached avatar, or null when no <user>.jpg exists.
	 */
	public String getUserPhoto(String user) {
		String photo = null;
		File path = appContext.getFilesDir();
		File target = new File(path, user + ".jpg");
		if (target.exists()==false) return null;
		photo = target.getAbsolutePath();
		return photo;
	}
	
	private class Request {
		public boolean forced;
	}
	
	/**
	 * Returns null only when no friend_ file exists. An existing file gives forced true only when
	 * its "forced" value equals "true" ignoring case; a missing key or bad JSON gives forced
	 * false.
	 */
	private Request isPendingRequest(String user) {
		Log.d("xmpp","isPendingRequest");
		Request req = null;
		File path = appContext.getFilesDir();
		File target = new File(path, "friend_" + user + ".json");
		Log.d("xmpp","checking "+target.getAbsolutePath());
		if(target.exists()==false){
			Log.d("xmpp","Pending does not exist");
			return null;
		} else {
			req = new Request();
			req.forced = false;
			try {
				JSONObject json = new JSONObject(FileUtils.readFileToString(target));
				if(json.get("forced") != null && json.getString("forced").equalsIgnoreCase("true")){
					req.forced = true;
				}
			} catch (Exception e) {			
				Log.e("xmpp","Can't read pending request " + e);
			}
			return req;
		}
		
		
	}

	/**
	 * Rewrites the file with "forced" as the string "true" or "false", keeping any other keys
	 * already stored in it.
	 */
	private void storePendingFriend(String user, boolean forced) {
		Log.d("xmpp","storePendingFriend");
		File path = appContext.getFilesDir();
		File target = new File(path, "friend_" + user + ".json");
		Log.d("xmpp","storing "+target.getAbsolutePath());

		JSONObject json=null;
		try {
			if(target.exists()){
				json = new JSONObject(FileUtils.readFileToString(target));
			} else {
				json = new JSONObject();
			}

			if(forced){
				json.put("forced", "true");
			} else {
				json.put("forced", "false");
			}
		} catch (Exception e) {			
			Log.e("xmpp","Can't read/set request on storePendingFriend",e);
		}

		try {
			FileUtils.write(target, json.toString());
		} catch (Exception e) {
			Log.e("xmpp","Can't storePendingFriend json",e);
		}
		
		
	}
		
	private void removePendingFriend(String user) {
		Log.d("xmpp","removePendingFriend");
		
		File path = appContext.getFilesDir();
		File target = new File(path, "friend_"+user+".json");
		Log.d("xmpp","removing "+target.getAbsolutePath());

		if(target.exists()){
			if(!target.delete()){
				Log.d("xmpp","Can't delete pending friend");
			} else {
				Log.d("xmpp","pending friend delete");
			}
		}
		
	}

	/**
	 * Bare JID of the logged-in user, set by doLogin and null before it runs.
	 */
	private String myJid;

	public void setStatusMessage(String message) {
		Presence presence = new Presence(Presence.Type.available);
		presence.setStatus(message);
		safeConnectionSendPacket(presence);
	}

	/**
	 * Errors, including a null connection, are logged and swallowed, so callers never learn that a
	 * send failed. Only a successful send counts as activity.
	 */
	void safeConnectionSendPacket(Packet packet) {
		try {
		    connection.sendPacket(packet);
		    Log.v("xmpp","sendPacket successfully completed");
		    setConnectionIsAlive();
		} catch(Exception e) {
		    Log.e("xmpp", "Exception in sendPacket: "+e);
		}
	}
	
	/**
	 * Reloads our own vCard and saves it back with the new nick, so the stored avatar is kept. An
	 * available presence is sent afterwards whether or not the save succeeded.
	 */
	public void updateName(final String newName) {
    	
		executorPool.execute(new Runnable() {
			public void run() {
		        VCard vCard = new VCard();
		        try {
					vCard.load(connection);
					 byte[] mAvatar = vCard.getAvatar();
					  vCard.setAvatar(mAvatar);
			          vCard.setNickName(newName);
					vCard.save(connection);
				} catch (Throwable e) {
					e.printStackTrace();
				}
		        goOnline();
			}
		});
	}
	
	/**
	 * Replaces both the nick and the avatar in our vCard in a single save.
	 */
	public void updateNameAndPhoto(final String newName, final byte[] photo) {
		executorPool.execute(new Runnable() {
			public void run() {
		        VCard vCard = new VCard();
		        try {
					vCard.load(connection);
					 vCard.setAvatar(photo);
			          vCard.setNickName(newName);
					vCard.save(connection);
				} catch (Throwable e) {
					e.printStackTrace();
				}
		        goOnline();
			}
		});
	}
	/**
	 * Only the avatar changes; the nick loaded from the server is saved back as it was.
	 */
	public void updatePhoto(final byte[] photo) {
    	
		executorPool.execute(new Runnable() {
			public void run() {
		        VCard vCard = new VCard();
		        try {
		        	Log.v("xmpp","updating photo");
					vCard.load(connection);
					vCard.setAvatar(photo);
					vCard.save(connection);
				} catch (Throwable e) {
					Log.v("xmpp","error updating photo" + e);
					e.printStackTrace();
				}
		        goOnline();
			}
		});
	}
	
	public void sendMessage(String to, String body) {
		// The id is the recipient plus the current milliseconds, for example "bob_12345".
		String messageId = to + "_" + System.currentTimeMillis();
		sendMessage(to, body, messageId);
	}

	private void setConnectionIsAlive() {
		lastActivityTime = System.currentTimeMillis();
	}
	
	public boolean isConnectionAlive() {
		// Alive means authenticated and with some activity in the last 900000 ms, which is 15
		// minutes.
		return isConnected() && System.currentTimeMillis() - lastActivityTime < 900000; //msec
	}

	public void sendMessage(String to, String body, String messageId) {
		final String jid = jidFromUser(to);
		Message msg = new Message(jid,Message.Type.chat);
		msg.setPacketID(messageId);
		msg.setBody(body);
		safeConnectionSendPacket(msg);
		// Marks activity even when the send failed, because safeConnectionSendPacket does not
		// report failures.
		setConnectionIsAlive();
	}
	
	public void registerCallback(XmppCallback callback) {
		this.cb = callback;
	}

	/**
	 * The argument is ignored; whatever callback is registered gets cleared.
	 */
	public void unregisterCallback(XmppCallback callback) {
		this.cb = null;
	}
	
	public boolean isInitialized() {
		return connection!=null;
	}

	public boolean isConnected() {
		// Connected here also requires authentication, so a socket that is open but not logged in
		// counts as not connected.
		return (connection!=null && connection.isConnected() && connection.isAuthenticated());
	}

	public void disconnect() {
		if (connection != null) {
			Log.w("xmpp","Disconnecting from outside service");
			connection.disconnect();
		}
		// After this, isInitialized is false and configure has to run again before login can use a
		// connection.
		connection = null;
	}

	/**
	 * Does the same work as requestCardForUser, but on the caller's thread and without calling
	 * incomingVCard, so it blocks for up to the reply timeout.
	 */
	public void blockingGetVCard(String user) {
		final String requestedUser= jidFromUser(user);
			VCard card = new VCard();
			try {
				Log.e("xmpp", requestedUser);
				card.load(connection,requestedUser);
				// save photo for later usage
				
				try {
					if (card.getAvatar()!=null) {
						FileOutputStream fos = appContext.openFileOutput(userFromJid(requestedUser)+".jpg", Context.MODE_PRIVATE);
						try {
							fos.write(card.getAvatar());
						} finally {
							fos.close();
						}
					}
					
					storeInfo(userFromJid(requestedUser), card.getNickName(),null);
					
					Log.d("xmpp", "doneStoreInfo");
				} catch (Exception e) {
					Log.e("xmpp","error saving vcard "+e);
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		
	}
    
}
