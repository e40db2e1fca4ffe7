package com.selleto.costaintouch.xmpp;

import org.json.JSONObject;

/**
 * Operations on the XMPP account; configure is expected before login.
 */
public interface XmppManager {

	public void login(String user, String password);
	public String getUserPhoto(String jid);
	public String getUserInfo(String jid);
	
	/**
	 * updateVCard also refreshes the stored card of the contact.
	 */
	public void requestFriendship(String jid, boolean updateVCard);
	public void acceptFriendshipRequest(String jid) ;
	public void rejectFriendshipRequest(String jid);
	public void removeFriendship(String jid);
	public void requestCardForUser(String jid);
	/**
	 * Waits for the card, unlike requestCardForUser.
	 */
	public void blockingGetVCard(String jid);
	public void registerCallback(XmppCallback callback);
	public void unregisterCallback(XmppCallback callback);
	
	public void updateName(String newName);

	public boolean isConnected();
	
	public boolean isInitialized();
	
	public void sendMessage(String jid, String message);
	public void sendMessage(String jid, String message, String subject);
	
	public void disconnect();
	
	public void configure(String xmppHost, int port, String mucServer);
	
	public void setStatusMessage(String newStatus);
	public void goOnline();
	
	public void goOffline();
	
	public void updatePhoto(byte[] bytes);
	public void updateNameAndPhoto(String name, byte[] bytes);
	
	public JSONObject getConfiguration() ;
	
}
