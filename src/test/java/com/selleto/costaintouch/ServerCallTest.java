package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServiceStandIn;

/** The first start's server calls (DownloadTask, WsCallTask) and the welcome flags (WebImageCache, SmartImageView). */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Servers.stop();
	}

	private static Activity welcome(AppDriver d) throws Exception {
		d.start(d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
		assertTrue(d.idleUntil(d::started, 20000));
		Activity a = d.next();
		assertEquals(WelcomeActivity.class, a.getClass());
		return a;
	}

	@Test
	public void boardAnsweringAnErrorMakesTheFirstStartGoAshore() throws Exception {
		WebServiceStandIn.setShipOnline(false);
		try {
			AppDriver d = new AppDriver();
			welcome(d);
			assertEquals(CostaApp.WSServiceStatus.WSOnShore, d.app.getWSServiceStatus());
			assertEquals("http://127.0.0.1:8779/shore/InfoCruise?", d.app.getConfiguration().getString("InfoCruiseWebViewUrl"));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
	}

	@Test
	public void languageListShowsTheFlagsWelcomeSeedsInTheImageCache() throws Exception {
		AppDriver d = new AppDriver();
		Activity a = welcome(d);
		ListView list = (ListView) a.findViewById(R.id.languageSelector);
		assertTrue(d.idleUntil(() -> {
			AppDriver.texts(a);
			int flags = 0;
			for (int i = 0; i < list.getChildCount(); i++)
				if (((ImageView) list.getChildAt(i).findViewById(R.id.language_list_item_image)).getDrawable() != null)
					flags++;
			return flags == 2;
		}, 10000));
	}
}
