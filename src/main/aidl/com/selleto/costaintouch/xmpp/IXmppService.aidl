package com.selleto.costaintouch.xmpp;

import com.selleto.costaintouch.xmpp.XmppServiceListener;

interface IXmppService {
	void configure(String host, int port, String conf);
	void login(String user, String password);
	void goOnline();
	void goOffline();
	void updatePhoto(in byte[] binaryData);
	void updateNameAndPhoto(String nickname, in byte[] binaryData);
	void acceptFriendshipRequest(String user);
	void rejectFriendshipRequest(String user);
	void requestCardForUser(String user);
	void requestFriendship(String user, boolean auto);
	void setStatusMessage(String status);
	void sendMessage(String user, String message);
	void updateName(String nickname);
	void sendMessageWithUID(String user, String message, String messageUID);
	boolean isInitialized();
	String getUserPhoto(String user);
	String getUserInfo(String user);
	void addListener(XmppServiceListener listener);
	void removeListener(XmppServiceListener listener);
	void setBackground(boolean bg);
	void removeFriendship(String user);
	void disconnect();
	boolean isConnected();
	void importFriends(in List<String> users);
	boolean isBackground();
}
