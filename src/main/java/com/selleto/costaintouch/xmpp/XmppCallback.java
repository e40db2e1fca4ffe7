package com.selleto.costaintouch.xmpp;

/**
 * Events reported by the XMPP layer to registered listeners.
 */
public interface XmppCallback {
	public void contactUpdate(String jid, boolean onLine, String status);
	public void didConnect();
	public void didNotConnect(String errorMessage);
	public void didAuthenticate();
	public void didNotAuthenticate();
	public void disconnectOnError();
	public void incomingVCard(String jid, String serializedVcard);
	
	// Friendship related
	public void incomingFriendshipRequest(String jid);
	/**
	 * Separate from incomingFriendshipRequest so a request can be announced to the user apart from
	 * being handled.
	 */
	public void notifyIncomingFriendshipRequest(String jid);
	public void friendshipRequestAccepted(String jid);
	
	public void incomingMessage(String fromJid, String sipUri, String message, long timestamp);

}
