package com.selleto.costaintouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetix.costa.service.SipService;
import com.selleto.costaintouch.xmpp.XmppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the real app as its host does: builds each activity from the intent the app starts, idles the main looper
 * while the app's own threads and the servers answer, and gives bindService/startService the app's two services,
 * which Robolectric does not create itself (the SIP service's implicit intent passes through ContextImplShadow).
 */
public class AppDriver {
	/**
	 * Matches the qualifiers: 320x568 dp at xhdpi (2x) is 640x1136 px.
	 */
	public static final int W = 640, H = 1136;
	/**
	 * Each loop advances both the looper's clock and real time by this many milliseconds.
	 */
	private static final long STEP = 50;

	public final CostaApp app;
	public final ServiceController<XmppService> xmpp;
	public final ServiceController<SipService> sip;
	/** The activity on top. */
	public ActivityController<? extends Activity> current;
	private int startId;

	public AppDriver() {
		RuntimeEnvironment.setQualifiers("w320dp-h568dp-xhdpi"); // a W x H pixel phone
		// each activity on a context of its own, as on Android (receivers it registers get the activity)
		System.setProperty("robolectric.createActivityContexts", "true");
		app = (CostaApp) RuntimeEnvironment.getApplication();
		xmpp = Robolectric.buildService(XmppService.class).create();
		sip = Robolectric.buildService(SipService.class).create();
		// the forms the app binds with: explicit classes, and the SIP service by its action
		bind(new Intent(app, XmppService.class), xmpp);
		bind(new Intent(app, SipService.class), sip);
		bind(new Intent("com.normetix.costa.service.SipService"), sip);
		// as on Android, unbinding does not call the connection's onServiceDisconnected (the app then drops its services)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	private void bind(Intent intent, ServiceController<?> service) {
		// Each intent form gets its binder once, here, and every later bindService with that
		// intent receives the same one.
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.get().getClass()), binder);
	}

	/** Builds the activity the intent names (or resolves to), as the system does, and idles once. */
	public Activity start(Intent intent) throws Exception {
		ComponentName c = intent.getComponent();
		// An implicit intent must resolve to an activity, or this throws.
		String name = c != null ? c.getClassName() : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		ActivityController<? extends Activity> previous = current;
		// Follows the platform order: the old activity pauses, the new one is built and resumed,
		// then the old one stops. It is destroyed only if it is finishing.
		if (previous != null)
			previous.pause();
		current = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing())
				previous.destroy();
		}
		idle(0);
		return current.get();
	}

	/** True when the app has started an activity that is not built yet. */
	public boolean started() {
		// Only peeks, so next() still finds the intent.
		return shadowOf(app).peekNextStartedActivity() != null;
	}

	/** Builds the activity the app started last, or returns null if it started none. */
	public Activity next() throws Exception {
		// Takes the intent off the queue, so each started activity is built once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/**
	 * Runs the main looper, and the clock with real time, while background threads and servers answer, until done
	 * holds or ms have passed; returns done's last value.
	 */
	public boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// The deadline is wall time, since the app's threads and the servers run in real time.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			deliverStarts();
			// Checked after a step, so even ms 0 runs one 50 ms step; idle(0) is exactly that one
			// step.
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() >= end)
				return false;
			Thread.sleep(STEP);
		}
	}

	public void idle(long ms) throws InterruptedException {
		idleUntil(() -> false, ms);
	}

	/** startService only records its intent: hand each to its service's onStartCommand (bindService's land here too). */
	private void deliverStarts() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// SipService's action equals its class name, so both the explicit and the implicit
			// forms match below.
			String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
			ServiceController<?> s = XmppService.class.getName().equals(name) ? xmpp
					: SipService.class.getName().equals(name) ? sip : null;
			// Intents for other services are dropped. startId grows so each command gets a new id.
			if (s != null)
				s.withIntent(i).startCommand(0, ++startId);
		}
	}

	/** The texts of the visible TextViews (labels, buttons, fields) of the activity's window, top to bottom. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(layout(a), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the activity's window into a W x H PNG file; needs @GraphicsMode(NATIVE) on the running class. */
	public static File screenshot(Activity a, File png) throws IOException {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		layout(a).draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	private static View layout(Activity a) {
		View v = a.getWindow().getDecorView();
		// Measured and laid out at exactly W x H, since the window has no screen size of its own
		// here.
		v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, W, H);
		return v;
	}
}
