/* Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.IBeacon: only what the app reads. */
package com.radiusnetworks.ibeacon;

/** A beacon seen by ranging; no radio here, so a test makes them. */
public class IBeacon {

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final double accuracy;

	public IBeacon(String proximityUuid, int major, int minor, double accuracy) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.accuracy = accuracy;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	/** Distance in metres, negative when unknown. */
	public double getAccuracy() {
		return accuracy;
	}
}
