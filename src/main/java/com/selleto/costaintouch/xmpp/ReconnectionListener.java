package com.selleto.costaintouch.xmpp;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/*-
 * Thread that ensures that the connection is established again. The following process explains
 * the logic of a reconnection:
 * 1) WAIT a delay that grows with the number of attempts (10 seconds, then 60 seconds,
 * then the configured interval between reconnections).
 * 2) Try to reconnect.
 * 3) If not connected and the connection was not closed on purpose, go to step 1.
 * */
public class ReconnectionListener implements ConnectionListener{

	private XMPPConnection connection;
	private Thread reconnectionThread;
	private int secondBetweenReconnection = 300;
	volatile boolean done=false;

	public ReconnectionListener(XMPPConnection connection) {
		this.connection = connection;
	}

	private boolean isReconnectionAllowed() {
		if (done) return false;
		return !connection.isConnected();
	}

	private int getSecondBetweenReconnection() {
		return secondBetweenReconnection;
	}

	protected void setSecondBetweenReconnection(int secondBetweenReconnection) {
		this.secondBetweenReconnection = secondBetweenReconnection;
	}

	protected void  reconnect() {
		if (! this.isReconnectionAllowed())
			return;
		// At most one reconnection thread at a time; a second call while one runs does nothing.
		if ( this.reconnectionThread==null) {
			this.reconnectionThread = new Thread() {
				private int attempts = 0;
				private int firstReconnectionPeriod = 7;  
				private int secondReconnectionPeriod = firstReconnectionPeriod + 10;  
				private int firstReconnectionTime = 10;  
				private int secondReconnectionTime = 60;
				// Read once when the thread is built, so a later setSecondBetweenReconnection does
				// not change a running loop.
				private int lastReconnectionTime =   getSecondBetweenReconnection();
				/**
				 * Returns the number of seconds until the next reconnection attempt.
				 * 
				 * @return the number of seconds until the next reconnection attempt.
				 */
				private int timeDelay() {
					// Attempts 0 to 7 wait 10 seconds, 8 to 17 wait 60 seconds, and from 18 on the
					// interval captured at thread creation (300 seconds by default).
					if (attempts > secondReconnectionPeriod)
						return lastReconnectionTime;
					else
						return (attempts > firstReconnectionPeriod ?secondReconnectionTime:firstReconnectionTime);
				}

				@Override
				public void run() {
					Log.w("xmpp","Starting XMPP reconnection thread");
					while (isReconnectionAllowed()) {
						int remainingSeconds = timeDelay();
						try {
							Log.w("xmpp", "About to wait for "+remainingSeconds+" seconds before XMPP reconnection attempt:"+attempts);
							Thread.sleep(remainingSeconds * 1000L);
						}
						catch (Exception e) {
							Log.e("xmpp","Notify Reconnection Failed", e);
						}
						// Counted even when the sleep was interrupted, so interruptions still
						// advance the delay schedule.
						attempts++;
						try {
							// Checked again after the sleep because the connection may have come
							// up or been closed meanwhile.
							if (isReconnectionAllowed()) {
								try {
									connection.connect();
								} catch (Throwable e) {
									Log.e("xmpp","Smack Reconnection Manager already started", e);
									throw new Exception("Smack Reconnection Manager already started");
								}
							} else {
								Log.w("xmpp","XMPP reconnection is not required anymore");
							}
						}
						catch (Exception e) {
							// catch the Exception as then the thread will stop and no further attempts of reconnection will
							// take place.
							Log.e("xmpp","Notify Reconnection Failed", e);
						}
					}

					// We won't try to re-connect anymore
					Log.e("xmpp","Ending XMPP reconnection thread");
					// Cleared so a later reconnect() can create a new thread; this runs on the
					// worker, so a reconnect() racing with the loop's exit may see the old
					// non-null value and start nothing.
					reconnectionThread = null;
				}
			};
			this.reconnectionThread.setName("Smack Reconnection Manager");
			// Daemon so the loop never keeps the process alive by itself.
			this.reconnectionThread.setDaemon(true);
			try {
				this.reconnectionThread.start();	
			}			catch (Throwable e) {
				Log.e("xmpp","Smack Reconnection Manager NOT started");
				// Cleared so the next call can try to start a fresh thread.
				this.reconnectionThread = null;
			}
		}
	}

	@Override
	public void connectionClosed() {
		// A deliberate close stops any running loop at its next check.
		this.done = true;
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// An error close re-enables reconnection even after an earlier deliberate close.
		this.done = false;
		// check if the error is a conflict, in which case don't reconnect
		if (e instanceof XMPPException) {
			XMPPException xmppEx = (XMPPException) e;
			StreamError error = xmppEx.getStreamError();
			if (error != null) {
				String reason = error.getCode();
				// A stream conflict means another session took over this resource, so reconnecting
				// would only repeat the conflict.
				if ("conflict".equals(reason)) {
					return;
				}
			}
		}
		if (isReconnectionAllowed()) {
			reconnect();
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}

	@Override
	public void reconnectionSuccessful() {
	}

}
