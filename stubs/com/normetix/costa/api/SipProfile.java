/* Stand-in for the SIP library's com.normetix.costa.api.SipProfile: the fields the app sets. */
package com.normetix.costa.api;

import android.os.Parcel;
import android.os.Parcelable;

/** A SIP account, sent to the service with the ACCOUNT_CHANGED broadcast. */
public class SipProfile implements Parcelable {

	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final int TRANSPORT_TCP = 2;

	public long id;
	public String acc_id;
	/** "sip:host:port" */
	public String reg_uri;
	public String realm;
	public String username;
	public String[] proxies;
	/** The password (datatype CRED_DATA_PLAIN_PASSWD). */
	public String data;
	public String display_name;
	public String scheme;
	public int datatype;
	public int transport;

	@Override
	public String toString() {
		return "SipProfile " + id + " " + acc_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(acc_id);
		dest.writeString(reg_uri);
		dest.writeString(realm);
		dest.writeString(username);
		dest.writeStringArray(proxies);
		dest.writeString(data);
		dest.writeString(display_name);
		dest.writeString(scheme);
		dest.writeInt(datatype);
		dest.writeInt(transport);
	}

	public static final Parcelable.Creator<SipProfile> CREATOR = new Parcelable.Creator<SipProfile>() {
		public SipProfile createFromParcel(Parcel in) {
			SipProfile p = new SipProfile();
			p.id = in.readLong();
			p.acc_id = in.readString();
			p.reg_uri = in.readString();
			p.realm = in.readString();
			p.username = in.readString();
			p.proxies = in.createStringArray();
			p.data = in.readString();
			p.display_name = in.readString();
			p.scheme = in.readString();
			p.datatype = in.readInt();
			p.transport = in.readInt();
			return p;
		}

		public SipProfile[] newArray(int size) {
			return new SipProfile[size];
		}
	};
}
