/*
 * Events an XMPP client reports to a listener: connection and authentication outcomes, errors that
 * drop the connection, contact presence, vCard nicknames, friendship requests and acceptance, and
 * incoming messages with their identifier and age.
 */
package com.selleto.costaintouch.xmpp;

public interface XmppCallback {
	public void contactUpdate(String user, boolean onLine, String status);
	public void didConnect();
	public void didNotConnect(String errorMessage);
	public void didAuthenticate();
	public void didNotAuthenticate();
	public void disconnectOnError();
	public void incomingVCard(String user, String nickname);
	
	// Friendship related
	public void incomingFriendshipRequest(String user);
	public void notifyIncomingFriendshipRequest(String user);
	public void friendshipRequestAccepted(String user);
	
	public void incomingMessage(String from, String message, String messageUID, long messageAgeMs);

}
