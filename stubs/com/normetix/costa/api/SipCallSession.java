/* Stand-in for the SIP library's com.normetix.costa.api.SipCallSession: only what the app uses. */
package com.normetix.costa.api;

import android.os.Parcel;
import android.os.Parcelable;

/** One call, as the SIP service reports it (a new object for every change). */
public class SipCallSession implements Parcelable {

	/** Call states (pjsip's values: CostaActivity compares with 0, -1 and 6). */
	public static final class InvState {
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;
	}

	public static final class MediaState {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
	}

	private final int callId;
	private final boolean incoming;
	private final String remoteContact;
	private final int callState;
	private final int lastStatusCode;
	private final String lastStatusComment;
	private final int mediaStatus;

	public SipCallSession(int callId, boolean incoming, String remoteContact, int callState, int lastStatusCode,
			String lastStatusComment, int mediaStatus) {
		this.callId = callId;
		this.incoming = incoming;
		this.remoteContact = remoteContact;
		this.callState = callState;
		this.lastStatusCode = lastStatusCode;
		this.lastStatusComment = lastStatusComment;
		this.mediaStatus = mediaStatus;
	}

	public int getCallId() {
		return callId;
	}

	public boolean isIncoming() {
		return incoming;
	}

	/** Like "<sip:uid@host>". */
	public String getRemoteContact() {
		return remoteContact;
	}

	public int getCallState() {
		return callState;
	}

	/** Not ended yet. */
	public boolean isOngoing() {
		return callState != InvState.DISCONNECTED;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public String getLastStatusComment() {
		return lastStatusComment;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	@Override
	public String toString() {
		return "SipCallSession " + callId + " " + remoteContact + " state " + callState + " code " + lastStatusCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeString(remoteContact);
		dest.writeInt(callState);
		dest.writeInt(lastStatusCode);
		dest.writeString(lastStatusComment);
		dest.writeInt(mediaStatus);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in.readInt(), in.readInt() != 0, in.readString(), in.readInt(), in.readInt(),
					in.readString(), in.readInt());
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
