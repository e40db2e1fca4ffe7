package com.selleto.costaintouch;

import android.app.Activity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): mvn -B -q test -Dtest=AppStart [-Dbrand=...]. Starts the servers, launches the app's launcher
 * activity through the real CostaApp and follows the screens the app opens until it waits for the user, printing
 * each screen's activity and visible texts and saving its screenshot under target/start-BRAND/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/** A screen that opens nothing else within this time waits for the user. */
	private static final long QUIET = 10000;

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Servers.stop();
	}

	@Test
	public void start() throws Exception {
		String brand = System.getProperty("brand", "costa");
		AppDriver d = new AppDriver();
		Activity a = d.start(d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
		for (int n = 1; a != null; n++) {
			boolean leaves = d.idleUntil(d::started, QUIET);
			File png = AppDriver.screenshot(a, new File(Servers.TARGET, "start-" + brand + "/" + n + "-"
					+ a.getClass().getSimpleName() + ".png"));
			System.out.println("== " + n + ". " + a.getClass().getName() + " (" + png + ")");
			for (String t : AppDriver.texts(a))
				System.out.println("   " + t.replace("\n", " / "));
			a = leaves ? d.next() : null;
		}
	}
}
