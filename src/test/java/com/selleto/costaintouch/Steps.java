package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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

import standin.PlannerStandIn;

/**
 * What the tests share: the servers, the driver, users made through the web service, the user's steps on the screens
 * and the localization.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Steps {
	/**
	 * Port 8779 must match the port StartTest restarts the web service on.
	 */
	static final String WS = "http://127.0.0.1:8779/", PASSWORD = "482913";
	/**
	 * Unseeded, so each run makes new numbers, e-mails and nicknames for its users.
	 */
	static final Random RANDOM = new Random();
	protected AppDriver d;
	protected Activity a;
	protected String lang = "en-US";

	/**
	 * Started once per test class: a test that changes server state must undo it.
	 */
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
		// A fresh driver for every test.
		d = new AppDriver();
	}

	/** Starts the app's launcher activity. */
	protected Activity launch() throws Exception {
		return d.start(d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
	}

	/** The app's first start, from its launcher activity to the language list. */
	protected void start() throws Exception {
		a = launch();
		go(WelcomeActivity.class);
	}

	/** The first start in English as far as the form behind the intro's button. */
	protected void firstStartTo(String button) throws Exception {
		start();
		language("en-US");
		toLogin(button);
	}

	/** Waits for the activity the app opens next, which must be a c. */
	protected <T extends Activity> T go(Class<T> c) throws Exception {
		// Waits up to 30 s; the message names the screen that opened nothing.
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
		// Set before the click so tr() reads texts in the chosen language. If no row has this
		// culture, nothing is clicked and the following go fails.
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
		// The terms must be accepted before OK goes on.
		a.findViewById(R.id.input_checkbox).performClick();
		click(tr("registration_page_virtualplaza_reg_ok_btn"));
		go(RegistrationActivity.class);
	}

	/** Signs in with e-mail and password from the first start on, as far as the greeting. */
	protected void login(JSONObject user) throws Exception {
		firstStartTo("signin_btn");
		fill("form_login_email", user.getString("email"));
		fill("registration_page_virtualplaza_label_2", PASSWORD);
		click(tr("registration_page_loading_ok_btn"));
		go(DialogActivity.class);
		view(tr("signin_page_loggedin_1") + " " + user.getString("Nickname"));
	}

	/** login, then on to the launcher. */
	protected void signIn(JSONObject user) throws Exception {
		login(user);
		click(tr("registration_login_start_btn"));
		go(AppLauncher.class);
	}

	/** The current activity, finished, hands its result back to caller, which it started from. */
	protected void back(Activity caller) throws Exception {
		// Only a finished activity hands a result back.
		assertTrue(a.isFinishing());
		// Takes the caller's pending start for a result, so that start is matched only once.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, shadowOf(a).getResultCode(),
				shadowOf(a).getResultIntent());
		a = caller;
		d.idle(0);
	}

	/** Clicks v, which must start an activity of class c (left unbuilt). */
	protected void opens(View v, Class<? extends Activity> c) {
		v.performClick();
		// Only the class name is compared, and the activity is never created.
		assertEquals(c.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A new user on board, with the planner's passenger names, a profile and saved privacy. */
	protected static JSONObject newUser(String nick) throws Exception {
		return newUser(nick, true, PlannerStandIn.LAST_NAME);
	}

	/**
	 * A new user registered on board or ashore (as PlannerStandIn.FIRST_NAME lastName), with a profile (nickname: nick
	 * and digits) and saved privacy: the web service's user data plus "email" and "badge".
	 */
	protected static JSONObject newUser(String nick, boolean board, String lastName) throws Exception {
		// Always eight digits. For 12345678 the badge is B12345678, the cabin 1234, the phone
		// 312345678 and the nickname nick followed by 5678.
		String n = String.valueOf(10000000 + RANDOM.nextInt(90000000)), email = "u" + n + "@example.com";
		String token = ws((board ? "board/Register?badgeNumber=B" + n + "&cabinNumber=" + n.substring(0, 4)
				: "shore/Register?gender=M&country=IT&province=GE") + "&birthDate=1970-05-06&password=" + PASSWORD + "&email=" + email + "&firstname=" + PlannerStandIn.FIRST_NAME + "&lastname=" + lastName)
				.getJSONObject("Data").getString("AuthToken");
		// Privacy is saved with only TDP accepted.
		ws("board/SetPrivacySettings?authToken=" + token + "&privacyTDP=Y&privacyIM=N&privacyDAA=N&contactByEmail=N&contactByPhone=N");
		// "%2B39" is "+39" URL-encoded. The profile data is returned with "email" and "badge"
		// added.
		return ws("board/CreateProfile?authToken=" + token + "&isPublic=1&internationalPhonePrefix=%2B39&phoneNumber=3" + n + "&nickname=" + nick
				+ n.substring(4)).getJSONObject("Data").put("email", email).put("badge", "B" + n);
	}

	/**
	 * Leaves on the device what the user signed in on board (or ashore) leaves there: user and profile data, that side's
	 * configuration and localization, the side's status. Returns the user.
	 */
	protected static JSONObject signedIn(CostaApp app, JSONObject user, boolean board) throws Exception {
		String side = board ? "board/" : "shore/";
		// commit() writes at once, so the app reads these values when it starts.
		app.getSharedPreferences().edit().putBoolean("isFirstInstantiate", false).putString("userData", user.toString())
				.putString("userProfileData", new JSONObject().put("name", user.getString("Nickname"))
						.put("phone", user.getString("PhoneNumber")).put("phoneCode", "+39").toString())
				.putString("configuration", ws(side + "getMobileConfiguration").getJSONObject("Data").toString())
				.putString("languages", ws(side + "getMobileLocalization").getJSONArray("Data").toString())
				.putInt("WSServiceStatus", (board ? CostaApp.WSServiceStatus.WSOnBoard : CostaApp.WSServiceStatus.WSOnShore).ordinal()).commit();
		return user;
	}

	/** The web service's answer ("d") to a GET on this path. */
	protected static JSONObject ws(String path) {
		// The answer is wrapped in "d". Any failure, network or JSON, ends the test with
		// IllegalStateException.
		try (InputStream in = new URL(WS + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("d");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The views of type t in v, in layout order. */
	protected static <T extends View> List<T> all(View v, Class<T> t, List<T> out) {
		// Each view comes before its children, which gives layout order.
		if (t.isInstance(v))
			out.add(t.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			all(((ViewGroup) v).getChildAt(i), t, out);
		return out;
	}

	/** The privacy form: accepts (true) or refuses IM, TDP, DAA, contact by e-mail and by phone, in the form's order. */
	protected void choose(boolean... accept) {
		// The i-th radio group in layout order gets the i-th answer. With more answers than groups
		// it throws; with fewer, the remaining groups stay unchosen.
		List<RadioGroup> g = all(a.getWindow().getDecorView(), RadioGroup.class, new ArrayList<RadioGroup>());
		for (int i = 0; i < accept.length; i++)
			g.get(i).check(accept[i] ? R.id.rbAccept : R.id.rbDontAccept);
	}

	/** The app's own localization value of key in the current language. */
	protected String tr(String key) {
		try {
			// Reads the app's bundled file on every call, relative to the working directory; an
			// unknown culture or key fails the test.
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
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Children are searched last to first, so the last match in layout order wins and a view
		// is matched only after its children.
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? (TextView) v : null;
	}

	/** Clicks what shows this text on the current screen. */
	protected void click(String text) throws Exception {
		// Asserts first, so a missing text fails with the screen's texts listed.
		view(text);
		click(a.getWindow().getDecorView(), text);
		d.idle(0);
	}

	/** Clicks what shows this text in root: its nearest clickable container or the button beside it. */
	public static void click(View root, String text) {
		// Climbs from the matching text view up: at each level, the view itself if it has a
		// listener, otherwise the first button in it that has one. A disabled match fails the
		// test.
		for (View v = find(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			for (View b : v.hasOnClickListeners() ? List.of(v) : all(v, Button.class, new ArrayList<Button>()))
				if (b.hasOnClickListeners()) {
					assertTrue(text + " is disabled", b.isEnabled());
					b.performClick();
					return;
				}
		throw new AssertionError("nothing to click shows " + text);
	}

	/** The input of type t next to the label of this key. */
	protected <T extends View> T field(String key, Class<T> t) {
		// Climbs from the label until an ancestor holds a view of type t, and returns the first
		// such view in layout order.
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

	/** A content provider of the phone's that holds nothing: tests override what the app asks of it. */
	public static class Provider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
