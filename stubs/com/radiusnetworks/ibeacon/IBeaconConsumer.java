/* Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.IBeaconConsumer: only what the app uses. */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {

	/** Called back after IBeaconManager.bind. */
	void onIBeaconServiceConnect();
}
