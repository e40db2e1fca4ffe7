/*
 * Prefix strings for service messages sent as chat text: a self-ping check, friend and SIP
 * registration commands, friendship check, accept and reject, and three delivery acknowledgements.
 * Each prefix starts with "//" and ends with a colon.
 */
package com.selleto.costaintouch.xmpp;

public class ServiceMessageConstants {

	
    // Service messages received 
	public static final String SELF_PING_CHECK = "//check:";
	
	
    public static final String COMMAND_FRIEND = "//command friend:";
    public static final String COMMAND_REGISTER_SIP = "//command registersip:";
    public static final String CHECK_FRIENDSHIP = "//friend check:";
    public static final String ACCEPT_FRIENDSHIP = "//friend accept:";
    public static final String REJECT_FRIENDSHIP = "//friend reject:";
    
    public static final String  MESSAGE_DELIVERED_TO_SERVER = "//ack server:";
    public static final String  MESSAGE_DELIVERED_TO_RECIPIENT = "//ack remote:";
    public static final String  MESSAGE_DELIVERED_TO_RECIPIENT_SENDER_ACK = "//ack sender:";
}
