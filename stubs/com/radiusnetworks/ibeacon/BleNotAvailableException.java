/* Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.BleNotAvailableException. */
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {

	public BleNotAvailableException(String message) {
		super(message);
	}
}
