package com.selleto.costaintouch;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): mvn -B -q test -Dtest=AppStart [-Dbrand=...]. Starts the servers, launches the app's launcher
 * activity through the real CostaApp and follows the screens the app opens until it waits for the user, printing
 * each screen's activity and visible texts and saving its screenshot under target/start-BRAND/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Steps {
	/** A screen that opens nothing else within this time waits for the user. */
	private static final long QUIET = 10000;

	@Test
	public void followsTheScreensUntilOneWaitsForTheUser() throws Exception {
		// Only names the output folder; the brand itself is chosen by the same property when the
		// app is built.
		String brand = System.getProperty("brand", "costa");
		a = launch();
		for (int n = 1; a != null; n++) {
			// False when nothing new starts within QUIET; this screen is still saved and printed,
			// then the loop ends.
			boolean leaves = d.idleUntil(d::started, QUIET);
			// The step number leads the name so files sort in screen order, for example
			// 3-AppLauncher.png.
			File png = AppDriver.screenshot(a, new File(Servers.TARGET, "start-" + brand + "/" + n + "-"
					+ a.getClass().getSimpleName() + ".png"));
			System.out.println("== " + n + ". " + a.getClass().getName() + " (" + png + ")");
			for (String t : AppDriver.texts(a))
				System.out.println("   " + t.replace("\n", " / "));
			a = leaves ? d.next() : null;
		}
	}
}
