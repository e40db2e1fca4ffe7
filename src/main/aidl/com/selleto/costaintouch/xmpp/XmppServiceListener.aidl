package com.selleto.costaintouch.xmpp;

interface XmppServiceListener {
	void didConnect();
	void didNotConnect(String error);
	void didAuthenticate();
	void didNotAuthenticate();
	void incomingMessage(String userId, String message, String messageUID, long messageAgeMs);
	void incomingVCard(String user, String nickname);
	void friendshipRequestAccepted(String user);
	void incomingFriendshipRequest(String user);
	void contactUpdate(String user, boolean available, String status);
	void disconnectOnError();
}
