package com.selleto.costaintouch;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import standin.PlannerStandIn;
import standin.WebServiceStandIn;

/**
 * What the tests and the start talk to: prosody (unless 127.0.0.1:5222 is open already) and the stand-in servers.
 * Robolectric gives each sandbox its own statics: call start() in @BeforeClass and stop() in @AfterClass.
 * @BeforeClass runs before Robolectric creates CostaApp, so start() also gives the JVM what Android always has,
 * a default uncaught-exception handler: the app's ACRA hands each crash on to it, and without one it fails again
 * and again.
 */
public class Servers {
	/** The build directory (-Dbuild.dir, like the build; surefire runs in the project directory). */
	public static final File TARGET = new File(System.getProperty("build.dir", "target")).getAbsoluteFile();
	/**
	 * Null while an already running server on 5222 is used, so stop() never kills a prosody it did
	 * not start.
	 */
	private static Process prosody;

	public static synchronized void start() throws Exception {
		// Installed only when none is set, so a handler set earlier is kept.
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					System.err.print("Exception in thread \"" + t.getName() + "\" ");
					e.printStackTrace();
				}
			});
		// XmppManagerImpl enables Smack's debugger in debug builds; on the JVM Smack's default one is a Swing window
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		// Starts prosody only when nothing answers on 5222 yet.
		if (prosody == null && !open(5222)) {
			TARGET.mkdirs();
			ProcessBuilder pb = new ProcessBuilder("prosody", "--config", "prosody/prosody.cfg.lua", "-F");
			pb.environment().put("PROSODY_DIR", new File(TARGET, "prosody").getPath());
			prosody = pb.redirectErrorStream(true).redirectOutput(new File(TARGET, "prosody.out")).start();
			// Polls up to 100 times, 100 ms apart (about 10 s), and gives up at once if the
			// process exits.
			for (int i = 0; !open(5222); i++) {
				if (i == 100 || !prosody.isAlive())
					throw new IllegalStateException("prosody did not start, see " + new File(TARGET, "prosody.out"));
				Thread.sleep(100);
			}
		}
		// The tests that stop a server restart it on these same ports.
		WebServiceStandIn.start(8779);
		PlannerStandIn.start(8780);
	}

	public static synchronized void stop() throws InterruptedException {
		WebServiceStandIn.stop();
		PlannerStandIn.stop();
		if (prosody != null) {
			prosody.destroy();
			// Waits for the process to end, so port 5222 is free before the next class starts.
			prosody.waitFor();
			prosody = null;
		}
	}

	private static boolean open(int port) {
		// The connection succeeds only if something listens, and the socket is closed right away.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
