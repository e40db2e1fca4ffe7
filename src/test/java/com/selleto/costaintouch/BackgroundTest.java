package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.Region;

import java.util.Arrays;

import org.junit.Test;

import standin.WebServiceStandIn;

/** Jobs without a screen: beacon wake-up, proximity notice, crash and log reports. */
public class BackgroundTest extends Steps {
	static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	@Test
	public void powerEventWakesBeaconMonitoringWhoseRegionNotifiesOnceADay() throws Exception {
		NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
		d.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		d.idle(0);
		assertNull("no user, no monitoring", d.app.monitoringService);

		IBeaconManager m = IBeaconManager.getInstanceForApplication(d.app);
		// Clears any earlier regions so that index 0 below is the region registered by the
		// broadcast that follows.
		m.getMonitoredRegions().clear();
		signedIn(d.app, newUser("Bea"), true);
		d.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		d.idle(0);
		Region region = m.getMonitoredRegions().get(0);
		assertEquals(UUID, region.getProximityUuid());
		d.app.SetFullAppStart(true);
		m.getMonitoringNotifier().didEnterRegion(region);
		assertEquals("the full app runs: no wake-up", 0, shadowOf(nm).size());
		d.app.SetFullAppStart(false);
		m.getMonitoringNotifier().didEnterRegion(region);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Welcome on board", shadowOf(n).getContentTitle());
		assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Clears the first notice so that a second one, if posted, would show in the count.
		nm.cancelAll();
		m.getMonitoringNotifier().didEnterRegion(region);
		assertEquals("once a day", 0, shadowOf(nm).size());
	}

	@Test
	public void appLauncherSendsEachNearBeaconOnce() throws Exception {
		String badge = signedIn(d.app, newUser("Bea"), true).getString("badge");
		AppLauncher launcher = (AppLauncher) d.start(new Intent(d.app, AppLauncher.class));
		IBeaconManager m = IBeaconManager.getInstanceForApplication(d.app);
		m.getMonitoringNotifier().didEnterRegion(m.getMonitoredRegions().get(0));
		Region all = m.getRangedRegions().get(0);
		IBeacon a = new IBeacon(UUID, 1, 7, 2.0), b = new IBeacon(UUID, 1, 8, 1.0);
		// Only the middle beacon of this scan is expected to be sent; the expected list below
		// contains neither of the other two.
		m.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(new IBeacon(UUID, 1, 9, 8.0), a, new IBeacon(UUID, 1, 6, -1)), all);
		assertTrue(d.idleUntil(() -> launcher.lastSentBeacon == a, 10000));
		m.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(a), all);
		// The repeated scan of the same beacon sends nothing. The later scan that lists b first
		// leads to b being sent, so exactly two entries are expected.
		m.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(b, a), all);
		d.idleUntil(() -> launcher.lastSentBeacon == b, 10000);
		assertEquals(Arrays.asList(UUID + "+1+7", UUID + "+1+8"), WebServiceStandIn.beacons(badge));
	}

	@Test
	public void crashesAndLogsReachLogCollector() throws Exception {
		WebServiceStandIn.setSendLogsToServer(true);
		try {
			signedIn(d.app, newUser("Bea"), true);
			String token = d.app.getString_UserData_AuthToken();
			d.start(new Intent(d.app, SplashScreen.class));
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash of " + token);
			});
			t.start();
			t.join();
			assertTrue(d.idleUntil(() -> logged("\"AuthToken\":\"" + token) && logged("crash of " + token), 20000));
			WebServiceStandIn.stop(); // a post that fails does not stop the later ones
			for (int i = 0; i < 11; i++)
				d.app.log("lost " + i);
			WebServiceStandIn.start(8779);
			for (int i = 0; i < 11; i++)
				d.app.log("sent after " + token);
			assertTrue(logged("sent after " + token));
		} finally {
			WebServiceStandIn.setSendLogsToServer(false);
		}
	}

	/**
	 * Scans every collected log body for the text as a substring.
	 */
	private static boolean logged(String text) {
		for (String log : WebServiceStandIn.collectedLogs())
			if (log.contains(text))
				return true;
		return false;
	}
}
