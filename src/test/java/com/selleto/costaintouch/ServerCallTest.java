/*
 * Checks the server calls made around the first start. If the ship answers with an error, the app
 * must switch to shore and take its shore configuration. If no server answers at all, checkService
 * must still finish and run its task. The language list must show the two flag images the welcome
 * step puts in the image cache.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import standin.WebServiceStandIn;

/** The first start's server calls (DownloadTask, WsCallTask) and the welcome flags (WebImageCache, SmartImageView). */
public class ServerCallTest extends Steps {

	@Test
	public void boardAnsweringAnErrorMakesTheFirstStartGoAshore() throws Exception {
		WebServiceStandIn.setShipOnline(false);
		try {
			start();
			assertEquals(CostaApp.WSServiceStatus.WSOnShore, d.app.getWSServiceStatus());
			// The configuration must point the info-cruise page at the shore path on port 8779,
			// where WebServiceStandIn listens.
			assertEquals("http://127.0.0.1:8779/shore/InfoCruise?", d.app.getConfiguration().getString("InfoCruiseWebViewUrl"));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
	}

	@Test
	public void checkWithNoServerAnsweringEnds() throws Exception {
		signedIn(d.app, newUser("Nick"), true);
		d.app.setWSServiceStatus(CostaApp.WSServiceStatus.Offline);
		CostaActivity wrong = (CostaActivity) d.start(new Intent(d.app, WrongActivity.class).putExtra("what", WrongActivity.WrongFromWhat.FeatureNotAvailable.ordinal()));
		// A one-element array so the anonymous task can record that it ran, which a local boolean
		// captured by the class could not.
		boolean[] ran = { false };
		// Stopping WebServiceStandIn leaves no server answering; the finally block starts it again
		// on 8779.
		WebServiceStandIn.stop();
		try {
			wrong.checkService(new ServiceStatusTask() {
				public void run() {
					ran[0] = true;
				}
			}, false, false);
			// The check must end and call run even though every call fails, within 20 s.
			assertTrue(d.idleUntil(() -> ran[0], 20000));
		} finally {
			WebServiceStandIn.start(8779);
		}
	}

	@Test
	public void languageListShowsTheFlagsWelcomeSeedsInTheImageCache() throws Exception {
		start();
		ListView list = (ListView) a.findViewById(R.id.languageSelector);
		assertTrue(d.idleUntil(() -> {
			AppDriver.texts(a);
			int flags = 0;
			for (int i = 0; i < list.getChildCount(); i++)
				if (((ImageView) list.getChildAt(i).findViewById(R.id.language_list_item_image)).getDrawable() != null)
					flags++;
			// The lambda is polled for up to 10 s, until exactly two rows show a drawable in their
			// flag image.
			return flags == 2;
		}, 10000));
	}
}
