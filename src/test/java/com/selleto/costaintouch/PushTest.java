/*
 * Covers the push path against WebServiceStandIn. One test signs in on board, takes the ship
 * offline so the launcher goes ashore, and waits until the server holds a notification token under
 * the user's badge. The other queues a message on the server, fires the push receive broadcast at
 * the paused app, and waits for three results. These are a system notification, an empty pending
 * list on the server, and the message stored in the local chat table.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import standin.WebServiceStandIn;

/** Google Play services: the app's token reaches the server, a push brings the service's message. */
public class PushTest extends Steps {

	@Test
	public void goingAshoreSendsTheTokenToSetNotificationToken() throws Exception {
		String badge = signedIn(d.app, newUser("Bea"), true).getString("badge");
		// With the ship offline the start goes ashore, which is where the token must reach the
		// server; the finally block puts the ship back online for later tests.
		WebServiceStandIn.setShipOnline(false);
		try {
			d.start(new Intent(d.app, AppLauncher.class));
			// The token is sent in the background, so the test polls the server's record for up to
			// 30 s.
			assertTrue(d.idleUntil(() -> WebServiceStandIn.notificationToken(badge) != null, 30000));
			assertEquals(CostaApp.WSServiceStatus.WSOnShore, d.app.getWSServiceStatus());
			assertEquals("token-YOUR_GCM_SENDER_ID", WebServiceStandIn.notificationToken(badge));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
	}

	@Test
	public void pushStoresNotifiesAndMarksReadTheServiceMessage() throws Exception {
		String badge = signedIn(d.app, newUser("Bea"), true).getString("badge");
		d.start(new Intent(d.app, AppLauncher.class));
		d.current.pause();
		// Including the badge makes the text unique to this user, so the later checks cannot match
		// another test's message.
		String text = "Dinner at 8, " + badge;
		WebServiceStandIn.addNotification(badge, "100", text);
		// The broadcast carries no message text; the text only exists on the server, so a matching
		// notification shows the app fetched it from there.
		d.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
		String pending = "board/GetPendingNotifications?authToken=" + d.app.getString_UserData_AuthToken();
		assertTrue(d.idleUntil(() -> shadowOf(nm).getNotification(201) != null
				&& ws(pending).optJSONArray("Data").length() == 0, 10000));
		Notification n = shadowOf(nm).getNotification(201);
		assertEquals("Reception", shadowOf(n).getContentTitle());
		assertEquals(text, shadowOf(n).getContentText());
		// Exactly one chat row must hold the text, under uid ext100, the server's message id 100
		// with an ext prefix.
		assertEquals(1, d.app.getDb().query("select * from chat where uid = 'ext100' and message = ?", new String[] { text }).length());
	}
}
