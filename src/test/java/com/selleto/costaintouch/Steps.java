package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the account tests share: the servers, the driver, the user's steps on the screens and the localization. */
@RunWith(RobolectricTestRunner.class)
public abstract class Steps {
	static final String WS = "http://127.0.0.1:8779/", PASSWORD = "482913";
	static final Random RANDOM = new Random();
	protected AppDriver d;
	protected Activity a;
	protected String lang = "en-US";

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Servers.stop();
	}

	@Before
	public void driver() {
		d = new AppDriver();
	}

	/** The app's first start, from its launcher activity to the language list. */
	protected void start() throws Exception {
		a = d.start(d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
		go(WelcomeActivity.class);
	}

	/** Waits for the activity the app opens next, which must be a c. */
	protected <T extends Activity> T go(Class<T> c) throws Exception {
		assertTrue("nothing opened after " + a.getClass().getSimpleName(), d.idleUntil(d::started, 30000));
		a = d.next();
		assertEquals(c, a.getClass());
		return c.cast(a);
	}

	/** Welcome: picks the language with this culture and goes on to the intro. */
	protected void language(String culture) throws Exception {
		pick(culture);
		go(IntroActivity.class);
	}

	/** Clicks the language with this culture in the current screen's language list. */
	protected void pick(String culture) throws Exception {
		lang = culture;
		ListView list = (ListView) a.findViewById(R.id.languageSelector);
		for (int i = 0; i < list.getCount(); i++)
			if (((JSONObject) list.getItemAtPosition(i)).getString("culture").equals(culture))
				list.performItemClick(null, i, i);
		d.idle(0);
	}

	/** Intro: the sign-in or sign-up button, then the terms, accepted. */
	protected void toLogin(String button) throws Exception {
		click(tr(button));
		go(RegistrationActivity.class);
		shows("registration_page_title_1", "registration_page_loading_ok_1");
		a.findViewById(R.id.input_checkbox).performClick();
		click(tr("registration_page_virtualplaza_reg_ok_btn"));
		go(RegistrationActivity.class);
	}

	/** Signs in with e-mail and password from the first start on, as far as the greeting. */
	protected void login(String[] user) throws Exception {
		start();
		language("en-US");
		toLogin("signin_btn");
		fill("form_login_email", user[0]);
		fill("registration_page_virtualplaza_label_2", PASSWORD);
		click(tr("registration_page_loading_ok_btn"));
		go(DialogActivity.class);
		view(tr("signin_page_loggedin_1") + " " + user[1]);
	}

	/** login, then on to the launcher. */
	protected void signIn(String[] user) throws Exception {
		login(user);
		click(tr("registration_login_start_btn"));
		go(AppLauncher.class);
	}

	/** The current activity, finished, hands its result back to caller, which it started from. */
	protected void back(Activity caller) throws Exception {
		assertTrue(a.isFinishing());
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, shadowOf(a).getResultCode(),
				shadowOf(a).getResultIntent());
		a = caller;
		d.idle(0);
	}

	/** Clicks v, which must start an activity of class c (left unbuilt). */
	protected void opens(View v, Class<? extends Activity> c) {
		v.performClick();
		assertEquals(c.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A new user on board with a profile and saved privacy: e-mail, nickname, badge, cabin, phone (no prefix), token. */
	protected static String[] newUser() throws Exception {
		String n = String.valueOf(100000 + RANDOM.nextInt(900000)), email = "u" + n + "@example.com";
		String token = ws("board/Register?badgeNumber=B" + n + "&cabinNumber=" + n.substring(0, 4)
				+ "&birthDate=1970-05-06&password=" + PASSWORD + "&email=" + email).getJSONObject("Data").getString("AuthToken");
		ws("board/CreateProfile?authToken=" + token + "&isPublic=1&internationalPhonePrefix=%2B39&phoneNumber=3" + n + "&nickname=Nick" + n);
		ws("board/SetPrivacySettings?authToken=" + token + "&privacyTDP=Y&privacyIM=N&privacyDAA=N&contactByEmail=N&contactByPhone=N");
		return new String[] { email, "Nick" + n, "B" + n, n.substring(0, 4), "3" + n, token };
	}

	/** The web service's answer ("d") to a GET on this path. */
	protected static JSONObject ws(String path) {
		try (InputStream in = new URL(WS + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("d");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The views of type t in v, in layout order. */
	protected static <T extends View> List<T> all(View v, Class<T> t, List<T> out) {
		if (t.isInstance(v))
			out.add(t.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			all(((ViewGroup) v).getChildAt(i), t, out);
		return out;
	}

	/** The privacy form: accepts (true) or refuses IM, TDP, DAA, contact by e-mail and by phone, in the form's order. */
	protected void choose(boolean... accept) {
		List<RadioGroup> g = all(a.getWindow().getDecorView(), RadioGroup.class, new ArrayList<RadioGroup>());
		for (int i = 0; i < accept.length; i++)
			g.get(i).check(accept[i] ? R.id.rbAccept : R.id.rbDontAccept);
	}

	/** The app's own localization value of key in the current language. */
	protected String tr(String key) {
		try {
			JSONArray data = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/localization.json")),
					StandardCharsets.UTF_8)).getJSONObject("d").getJSONArray("Data");
			for (int i = 0; i < data.length(); i++)
				if (data.getJSONObject(i).getString("culture").equals(lang)) {
					JSONArray keys = data.getJSONObject(i).getJSONArray("keys");
					for (int k = 0; k < keys.length(); k++)
						if (keys.getJSONObject(k).getString("Key").equals(key))
							return keys.getJSONObject(k).getString("Value");
				}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new AssertionError("no localization " + lang + " " + key);
	}

	/** True when the current screen shows this text. */
	protected boolean has(String text) {
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/** The visible text view of the current screen that shows this text (the last one: buttons come after titles). */
	protected TextView view(String text) {
		assertTrue(a.getClass().getSimpleName() + " does not show \"" + text + "\" but " + AppDriver.texts(a), has(text));
		return find(a.getWindow().getDecorView(), text);
	}

	/** True when each key's localized text shows on the current screen. */
	protected void shows(String... keys) {
		AppDriver.texts(a);
		for (String k : keys)
			view(tr(k));
	}

	protected static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? (TextView) v : null;
	}

	/** Clicks what shows this text: its nearest clickable container or the button beside it. */
	protected void click(String text) throws Exception {
		for (View v = view(text); v != null; v = (View) v.getParent())
			for (View b : v.hasOnClickListeners() ? List.of(v) : all(v, Button.class, new ArrayList<Button>()))
				if (b.hasOnClickListeners()) {
					assertTrue(text + " is disabled", b.isEnabled());
					b.performClick();
					d.idle(0);
					return;
				}
		throw new AssertionError("nothing to click at " + text);
	}

	/** The input of type t next to the label of this key. */
	protected <T extends View> T field(String key, Class<T> t) {
		for (View v = view(tr(key)); v != null; v = (View) v.getParent()) {
			List<T> f = all(v, t, new ArrayList<T>());
			if (!f.isEmpty())
				return f.get(0);
		}
		throw new AssertionError("no " + t.getSimpleName() + " at " + key);
	}

	protected void fill(String key, String value) {
		field(key, EditText.class).setText(value);
	}
}
