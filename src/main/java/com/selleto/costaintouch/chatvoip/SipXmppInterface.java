package com.selleto.costaintouch.chatvoip;

import java.util.Date;

import org.json.JSONObject;

/**
 * Callbacks for chat and VoIP connection, presence, friendship and message events. Contacts are
 * identified by jid strings.
 */
public interface SipXmppInterface {
    public void onLoad();

    public void onConnected();

    public void onDisconnected();

    public void onMissedCall();

    public void onFriendshipRequestAccepted(String jid);

    public void onFriendshipRequestRejected(String jid);

    public void onIncomingFriendshipRequest(String jid);

    public void onUserStatusChanged(String jid, boolean isAvailable, String status);

    public void onUpdateChatWarning();

    /**
     * sentDate is when the message was sent, which can differ from when it arrives.
     */
    public void onIncomingMessage(String from, String message, String messageUID, Date sentDate);

    public void onUserCardChanged(String jid, JSONObject profile);
}
