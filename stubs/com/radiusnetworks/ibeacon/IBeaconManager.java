/*
 * Stand-in for the iBeacon library's com.radiusnetworks.ibeacon.IBeaconManager: only what the app calls.
 * No radio: monitoring and ranging only keep their regions and notifiers; a test reaches them through
 * the getters and calls the notifiers with the regions and beacons it wants.
 */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class IBeaconManager {

	private static IBeaconManager client;

	private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> monitoredRegions = new ArrayList<Region>();
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private MonitorNotifier monitorNotifier;
	private RangeNotifier rangeNotifier;

	/** One manager for the whole app. */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new IBeaconManager();
		}
		return client;
	}

	/** Bluetooth LE counts as present and on. */
	public boolean checkAvailability() throws BleNotAvailableException {
		return true;
	}

	/** The consumer's onIBeaconServiceConnect follows on the main thread, as from a service connection. */
	public void bind(final IBeaconConsumer consumer) {
		consumers.add(consumer);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (consumers.contains(consumer)) {
					consumer.onIBeaconServiceConnect();
				}
			}
		});
	}

	public void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
	}

	// Nothing scans: the scan periods are not used.

	public void setForegroundScanPeriod(long p) {
	}

	public void setForegroundBetweenScanPeriod(long p) {
	}

	public void setBackgroundScanPeriod(long p) {
	}

	public void setBackgroundBetweenScanPeriod(long p) {
	}

	public void updateScanPeriods() throws RemoteException {
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		if (!monitoredRegions.contains(region)) {
			monitoredRegions.add(region);
		}
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
	}

	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.remove(region);
	}

	// For tests: what monitoring and ranging hold.

	public MonitorNotifier getMonitoringNotifier() {
		return monitorNotifier;
	}

	public RangeNotifier getRangingNotifier() {
		return rangeNotifier;
	}

	public List<Region> getMonitoredRegions() {
		return monitoredRegions;
	}

	public List<Region> getRangedRegions() {
		return rangedRegions;
	}
}
