/*
 * Operations an XMPP chat client offers to the app: configure with host, port and a JSON
 * configuration, then log in, and later disconnect. While connected, callers set presence and
 * status, update their name and photo, send messages with or without an explicit id, and ask for,
 * accept, reject or remove friendships. Profile cards can be requested or fetched by a blocking
 * call. Events come back through XmppCallback objects added with registerCallback and removed with
 * unregisterCallback.
 */
package com.selleto.costaintouch.xmpp;

import org.json.JSONObject;

public interface XmppManager {

	public void login(String user, String password);
	public String getUserPhoto(String user);
	public String getUserInfo(String user);
	
	/**
	 * forced asks with a "//command friend:" chat message instead of a roster entry.
	 */
	public void requestFriendship(String user, boolean forced);
	public void acceptFriendshipRequest(String user) ;
	public void rejectFriendshipRequest(String user);
	public void removeFriendship(String user);
	public void requestCardForUser(String user);
	public void blockingGetVCard(String user);
	public void registerCallback(XmppCallback callback);
	public void unregisterCallback(XmppCallback callback);
	
	public void updateName(String newName);

	public boolean isConnected();
	
	public boolean isInitialized();
	
	public void sendMessage(String user, String message);
	public void sendMessage(String user, String message, String messageId);
	
	public void disconnect();
	
	public void configure(String host, int port, String jsonConfiguration);
	
	public void setStatusMessage(String newStatus);
	public void goOnline();
	
	public void goOffline();
	
	public void updatePhoto(byte[] bytes);
	public void updateNameAndPhoto(String name, byte[] bytes);
	
	public JSONObject getConfiguration() ;
	
}
