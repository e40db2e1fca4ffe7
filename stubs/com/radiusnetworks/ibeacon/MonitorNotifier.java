/* Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.MonitorNotifier. */
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {

	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
