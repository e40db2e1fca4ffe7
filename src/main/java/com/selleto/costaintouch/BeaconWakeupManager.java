/*
 * Monitors the configured beacon regions at application level. On entering a region while the full
 * app is not started, it posts a local notification that opens SplashScreen, at most once per day.
 * The constructor checks Bluetooth LE and binds. Once the service connects,
 * onIBeaconServiceConnect sets scan timing, installs the region notifier and starts monitoring
 * each region.
 */
package com.selleto.costaintouch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.List;

public class BeaconWakeupManager {

	/**
	 * 86,400,000 ms equals 24 hours between wake-up notifications.
	 */
	private static final long MINIMUM_APPWAKEUP_LOCAL_NOTIFICATION_TIME_MSEC = 86400000L; // 1
																						// day
	protected static final String TAG = "BeaconWakeupManager";
	CostaApp app;
	private IBeaconManager iBeaconManager = null;

	/**
	 * Held only in memory and starts at 0, so now minus 0 exceeds a day and the first region entry
	 * after creation can notify.
	 */
	private long lastLocalNotificationTimeStamp = 0;

	public BeaconWakeupManager(CostaApp app) {
		this.app = app;
		iBeaconManager = IBeaconManager.getInstanceForApplication(app);

		// When checkAvailability throws BleNotAvailableException, bind is skipped and only a
		// warning is logged.
		try {
			IBeaconManager.getInstanceForApplication(app).checkAvailability();
			iBeaconManager.bind(app);
		} catch (BleNotAvailableException re) {
			String err_mex = "Bluetooth LE is NOT supported by this device. Closing the service";
			Log.w(TAG, err_mex);
		}

	}

	public void onIBeaconServiceConnect() {

		Log.w(TAG, "onIBeaconServiceConnect");

		// Scans for 10,000 ms, then pauses for 300,000 ms (five minutes), in both background and
		// foreground.
		iBeaconManager.setBackgroundBetweenScanPeriod(300000l);
		iBeaconManager.setBackgroundScanPeriod(10000l);
		iBeaconManager.setForegroundBetweenScanPeriod(300000l);
		iBeaconManager.setForegroundScanPeriod(10000l);

		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {

			@Override
			public void didExitRegion(Region region) {
				Log.i(TAG, "Exit-Region: " + region.toString());
			}

			@Override
			public void didEnterRegion(Region region) {
				Log.w(TAG, "Enter-Region: " + region.toString());

				showBeaconLocalNotification();

			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.i(TAG, "State-for-Region: " + region.toString());
			}

		});

		// The outer catch covers getMonitoredRegions failing; the inner catch lets the other
		// regions still start when one fails.
		try {
			List<Region> regions = app.getMonitoredRegions();
			Log.i(TAG, "Found " + regions.size() + " regions in configuration");
			
			if (regions.size() < 1) {
				Log.w(TAG, "No regions defined to monitor... pretty useless");
			}
			for (Region region : regions) {

				try {
					iBeaconManager.startMonitoringBeaconsInRegion(region);
					Log.d(TAG, "monitoring started on " + region.toString());
				} catch (RemoteException e) {
					Log.e(TAG, "error starting monitoring on " + region.toString(), e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error starting monitoring", e);
		}

	}

	public void showBeaconLocalNotification() {
		// Nothing is shown while the full app is started, and the timestamp is updated only when a
		// notification is actually posted.
		if (!app.isFullAppStart()) {
			long now = System.currentTimeMillis();
			if (now - lastLocalNotificationTimeStamp > MINIMUM_APPWAKEUP_LOCAL_NOTIFICATION_TIME_MSEC) {
				lastLocalNotificationTimeStamp = now;
				Log.w(TAG, "App is NOT running, showing local notification. Will start intent " + SplashScreen.class.getCanonicalName());

				NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

				Intent intent = new Intent(app, SplashScreen.class);

				// Request code 0 and no flags; tapping the notification starts SplashScreen.
				PendingIntent pIntent = PendingIntent.getActivity(app, 0, intent, 0);

				Notification n = new Notification.Builder(app)
						.setTicker(app.tr("notification_beacon_message_appwakeup"))
						.setContentTitle(app.tr("notification_beacon_title_appwakeup"))
						.setContentText(app.tr("notification_beacon_text_appwakeup")).setSmallIcon(R.drawable.icon)
						.setContentIntent(pIntent).setAutoCancel(true).setDefaults(
																	Notification.DEFAULT_ALL).build();

				// Notification id 0, so a newer wake-up notification replaces one still showing.
				mNotificationManager.notify(0, n);
			}
		}

	}

}
