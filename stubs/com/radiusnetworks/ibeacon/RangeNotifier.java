/* Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.RangeNotifier. */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
