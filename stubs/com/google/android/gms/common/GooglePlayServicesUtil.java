/* Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: only what the app calls. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/** Play services count as present. */
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS here; Play services itself checks the device.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Always false, unlike Play services, which counts some codes as recoverable.
		return false;
	}
}
