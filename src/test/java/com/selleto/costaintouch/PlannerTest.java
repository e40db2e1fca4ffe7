/*
 * Drives the cruise planner through its real screens under Robolectric, starting from a freshly
 * signed-in user and the planner's launcher entry. Bookings are added through the add screen and
 * the dialog that answers it. The tests then read what the home pager, cruise menu, detail screen
 * and delete confirmation show. View lookups go through find, which matches only views actually on
 * screen, so the pager's current page decides whose title or counters text returns. Tests that
 * stop PlannerStandIn, or register extra data on it through its planner/add URL, undo that in a
 * finally block so later tests see the default data.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selleto.costaintouch.cruiseplanner.AddCruiseActivity;
import com.selleto.costaintouch.cruiseplanner.CruiseActivity;
import com.selleto.costaintouch.cruiseplanner.CruiseDetailActivity;
import com.selleto.costaintouch.cruiseplanner.CruisePlannerHome;
import com.selleto.costaintouch.cruiseplanner.LocalWebView;
import com.selleto.costaintouch.cruiseplanner.TimesheetActivity;
import com.selleto.widget.gallery.TogoViewPagerLayout;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.Predicate;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import standin.PlannerStandIn;

/** The cruise planner's home, add, menu, detail and remove screens against the planner stand-in. */
public class PlannerTest extends Steps {
	/**
	 * Translation key of the dialog's confirm button; press looks up its text through tr and
	 * clicks by label.
	 */
	static final String OK = "mycontacts_page_add_contacts_btn_1";

	/** Signs a new user in, on board or ashore, then opens the planner from its launcher entry. */
	static Activity signIn(AppDriver d, boolean board, String lastName) throws Exception {
		// The last name decides which bookings are accepted: with "Bianchi" the same booking
		// number is refused in bookingOfOtherNamesIsNotKept.
		signedIn(d.app, newUser("Pia", board, lastName), board);
		return d.start(launcher(d));
	}

	static Intent launcher(AppDriver d) {
		// Asks the package manager for the app's MAIN/LAUNCHER activities, so the test also proves
		// the manifest exposes the planner home as a launcher entry rather than starting it
		// directly.
		for (ResolveInfo r : d.app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(d.app.getPackageName()), 0))
			if (r.activityInfo.name.equals(CruisePlannerHome.class.getName()))
				return new Intent(Intent.ACTION_MAIN).setClassName(d.app, r.activityInfo.name);
		throw new AssertionError("no launcher entry for the planner");
	}

	/** Signs in ashore and adds each booking through the planner's screens; returns the planner home. */
	static Activity planner(AppDriver d, String... bookings) throws Exception {
		Activity home = signIn(d, false, PlannerStandIn.LAST_NAME);
		for (String b : bookings) {
			Activity dialog = add(d, home, b);
			// Every booking must be answered with the OK message; the activity that pressing OK
			// brings up becomes the home for the next booking.
			assertTrue(says(dialog, "cruise_planner_add_cruise_ok"));
			home = press(d, dialog, OK);
		}
		return home;
	}

	/** On the planner home's add page: adds the booking (null: on board, none asked) and returns the dialog that answers. */
	static Activity add(AppDriver d, Activity home, String booking) throws Exception {
		// The add page is always the pager's last page: with no cruise the count is 1 and the
		// index 0, with two cruises the count is 3 and the index 2.
		page(home, pager(home).getPager().getAdapter().getCount() - 1);
		shown(home, R.id.btn_add_cruise).performClick();
		Activity add = d.next();
		assertEquals(AddCruiseActivity.class, add.getClass());
		// With a null booking nothing is typed or clicked on the add screen; on board it adds the
		// current cruise by itself.
		if (booking != null) {
			((EditText) add.findViewById(R.id.et_add_cruise_text)).setText(booking);
			add.findViewById(R.id.btn_add_cruise).performClick();
		}
		// Waits up to 20000 ms for the driver to report a newly started activity, the answering
		// dialog, and returns it.
		assertTrue(d.idleUntil(d::started, 20000));
		return d.next();
	}

	static TogoViewPagerLayout pager(Activity home) {
		return (TogoViewPagerLayout) home.findViewById(R.id.pager);
	}

	static void page(Activity home, int i) {
		pager(home).goTo(i, false);
	}

	/** The first view on screen (laid out, shown, not scrolled away) that matches. */
	static View find(Activity a, Predicate<View> p) {
		AppDriver.texts(a);
		return find(a.getWindow().getDecorView(), p);
	}

	private static View find(View v, Predicate<View> p) {
		// A subtree whose root is not shown or has no visible rectangle is skipped whole, so views
		// on an off-screen pager page never match although they are still attached.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (p.test(v))
			return v;
		// Depth-first, parent before children, first match wins; for a leaf the instanceof test
		// ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null)
				return f;
		}
		return null;
	}

	static View shown(Activity a, int id) {
		// Null when no visible view has the id, which tests use to assert that something is not on
		// screen.
		return find(a, v -> v.getId() == id);
	}

	static String text(Activity a, int id) {
		View v = shown(a, id);
		// Passes the null on for hidden views; the id must belong to a TextView, or the cast
		// fails.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static String tr(Activity a, String key) {
		return ((CostaApp) a.getApplication()).tr(key);
	}

	static boolean says(Activity a, String key) {
		// Matches the translated text as a substring of all on-screen texts joined by newlines, so
		// it also finds it inside a longer label.
		return String.join("\n", AppDriver.texts(a)).contains(tr(a, key));
	}

	/** Clicks the dialog button that reads the key's text; returns the activity that opens, if any. */
	static Activity press(AppDriver d, Activity a, String key) throws Exception {
		click(a.getWindow().getDecorView(), tr(a, key));
		// The returned activity is whatever the driver reports next after the click.
		return d.next();
	}

	/** What the app's web views get for the URL: the page, with the cookies the app set for it. */
	static String get(String url) throws Exception {
		URLConnection c = new URL(url).openConnection();
		// Sends the same cookies the app stored in CookieManager for this URL; with none stored
		// the request goes without a Cookie header.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return IOUtils.toString(c.getInputStream(), "UTF-8");
	}

	/** Opens the cruise menu from the shown cruise page of the planner home. */
	static void openMenu(AppDriver d, Activity home) throws Exception {
		shown(home, R.id.cruise_btn_open_text).performClick();
		// The menu opens with a slide, so the test polls the menu helper for up to 5000 ms instead
		// of checking at once.
		assertTrue(d.idleUntil(((CruiseActivity) home).getMenuHelper()::isOpen, 5000));
	}

	@Test
	public void addsCruiseByBookingNumberAshore() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE);
		assertEquals("Mediterranean Pearls", text(home, R.id.cruise_title_text));
		// Adding a cruise must leave its cruise.json in the booking's cache folder and make it the
		// cruise that readCruise returns once the list is saved.
		assertTrue(new File(d.app.getCruiseCacheHelper().getCruiseFolder(PlannerStandIn.BOOKING_FUTURE), "cruise.json").exists());
		assertTrue(d.app.saveCruiseList());
		assertEquals("Mediterranean Pearls", d.app.readCruise().getCruiseName());
	}

	@Test
	public void addFormStartsEmpty() throws Exception {
		Activity home = signIn(d, false, PlannerStandIn.LAST_NAME);
		// With no cruise added, page 0 is the only page and so the add page.
		page(home, 0);
		shown(home, R.id.btn_add_cruise).performClick();
		assertEquals("", ((EditText) d.next().findViewById(R.id.et_add_cruise_text)).getText().toString());
	}

	@Test
	public void addsCurrentCruiseOnBoard() throws Exception {
		Activity dialog = add(d, signIn(d, true, PlannerStandIn.LAST_NAME), null);
		assertTrue(says(dialog, "cruise_planner_add_cruise_ok"));
		Activity home = press(d, dialog, OK);
		assertEquals("Greek Islands", text(home, R.id.cruise_title_text));
		assertEquals(tr(home, "cruise_state_onboard"), text(home, R.id.cruise_state_text));
		assertEquals("3°", text(home, R.id.cruise_state_detail_board_precruise_sx_title));
		assertEquals("4", text(home, R.id.cruise_state_detail_board_precruise_dx_title));
	}

	@Test
	public void addsCruiseWithNoActivities() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_EMPTY);
		assertEquals("-45", text(home, R.id.cruise_state_detail_board_precruise_sx_title));
		assertEquals("0", text(home, R.id.cruise_state_detail_board_precruise_dx_title));
	}

	@Test
	public void listHasAPagePerCruiseWithStateDaysAndCounts() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE, PlannerStandIn.BOOKING_PAST);
		// One page per cruise plus the trailing add page: two bookings give 3 pages.
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.pages)).getChildCount());
		// After the second add the home shows the past cruise; page 0 holds the first, future one.
		assertEquals("Northern Capitals", text(home, R.id.cruise_title_text));
		assertEquals(tr(home, "cruise_state_postcruise"), text(home, R.id.cruise_state_text));
		// The expected date is derived from today's date each run (today minus 13 days, as
		// yyyy/MM/dd), so the assertion holds on any day.
		assertEquals(LocalDate.now().minusDays(13).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
				text(home, R.id.cruise_state_detail_postcruise_container_desc));
		page(home, 0);
		assertEquals("Mediterranean Pearls", text(home, R.id.cruise_title_text));
		assertEquals(tr(home, "cruise_state_precruise"), text(home, R.id.cruise_state_text));
		assertEquals("-20", text(home, R.id.cruise_state_detail_board_precruise_sx_title));
		assertEquals("4", text(home, R.id.cruise_state_detail_board_precruise_dx_title));
		page(home, 2);
		// On the add page no cruise menu is visible, only the add button with its translated
		// label.
		assertEquals(null, shown(home, R.id.menu_container));
		assertEquals(tr(home, "CruisePlanner_AddCruise_AddCruiseBtn"), text(home, R.id.btn_add_cruise));
	}

	@Test
	public void cruiseMenuShowsTheCruiseAndOpensItsScreens() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE);
		openMenu(d, home);
		assertEquals("Mediterranean Pearls", text(home, R.id.menu_cruise_info_title));
		assertTrue(text(home, R.id.menu_cruise_info_itinerary).endsWith("Savona - Marseille - Barcelona - Palma - Naples - Savona"));
		assertEquals(tr(home, "cruise_state_precruise"), text(home, R.id.menu_cruise_info_state_value));
		assertEquals("-20", text(home, R.id.menu_cruise_info_day_number));
		// Pairs per tab: opens[2*i] is the activity class, opens[2*i+1] the URL suffix or null
		// when no url extra is expected; tab 2 (i = 1) must open LocalWebView on DISPATCHER +
		// "planner/catalog".
		String[] opens = { TimesheetActivity.class.getName(), null, LocalWebView.class.getName(), "catalog",
				LocalWebView.class.getName(), "basket" };
		int[] tabs = { R.id.tab_1_container, R.id.tab_2_container, R.id.tab_3_container };
		for (int i = 0; i < 3; i++) {
			home.findViewById(tabs[i]).performClick();
			// Robolectric records started intents without launching them, so the home and its open
			// menu stay current across all three clicks.
			Intent it = shadowOf(d.app).getNextStartedActivity();
			assertEquals(opens[2 * i], it.getComponent().getClassName());
			assertEquals(0, it.getIntExtra("position", -1));
			assertEquals(opens[2 * i + 1] == null ? null : PlannerStandIn.DISPATCHER + "planner/" + opens[2 * i + 1], it.getStringExtra("url"));
		}
		shown(home, R.id.menu_cruise_close_btn).performClick();
		assertTrue(d.idleUntil(() -> !((CruiseActivity) home).getMenuHelper().isOpen(), 5000));
		d.idle(200);
		home.findViewById(R.id.menu_flap).performClick();
		View root = home.getWindow().getDecorView(); // a frame's layout, while the slide runs
		// Measures and lays out the decor view at its present size by hand, so the menu's position
		// is updated as in one frame of the running slide before the next click.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		home.findViewById(R.id.menu_flap).performClick(); // again while it slides open
		assertTrue(d.idleUntil(((CruiseActivity) home).getMenuHelper()::isOpen, 5000));
		d.idle(200);
		// A click that lands mid-slide must still leave the menu fully open, with its container's
		// top at 0.
		assertEquals(0, home.findViewById(R.id.menu_container).getTop());
	}

	@Test
	public void detailShowsTheBookingAndGoesBack() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE);
		openMenu(d, home);
		shown(home, R.id.menu_cruise_detail_btn).performClick();
		Activity detail = d.next();
		assertEquals(CruiseDetailActivity.class, detail.getClass());
		String all = String.join("\n", AppDriver.texts(detail));
		// Each expected snippet is checked against the joined texts and also serves as the failure
		// message, naming the piece that is missing.
		for (String s : new String[] { "Mediterranean Pearls", tr(detail, "cruise_detail_description_ship") + " MS Aurora",
				tr(detail, "cruise_detail_description_total_day") + " 7", "Transfer airport - port of Savona",
				tr(detail, "cruise_detail_description_cabin_number") + " 8165 Balcony cabin", "Mario Rossi", "Laura Rossi" })
			assertTrue(s, all.contains(s));
		// The header's first button leads back to the planner home.
		detail.findViewById(R.id.header_btn1).performClick();
		assertEquals(CruisePlannerHome.class, d.next().getClass());
	}

	@Test
	public void removeTakesTheCruiseOffTheList() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE, PlannerStandIn.BOOKING_PAST);
		openMenu(d, home);
		shown(home, R.id.menu_cruise_delete_btn).performClick();
		// The confirmation is a dialog activity; its delete button is clicked by its translated
		// label.
		press(d, d.next(), "CruisePlanner_CruiseMenu_DeleteConfirm_DeleteBtn");
		assertTrue(d.idleUntil(() -> d.app.getCruiseList().size() == 1, 5000));
		// texts returns a list, so contains tests for a view whose whole text equals the removed
		// cruise's name.
		assertFalse(AppDriver.texts(home).contains("Northern Capitals"));
		assertEquals("Mediterranean Pearls", text(home, R.id.cruise_title_text));
		// The removed booking's cache folder must still exist but hold no files; list() on a
		// missing folder gives null and the test fails.
		assertEquals(0, d.app.getCruiseCacheHelper().getCruiseFolder(PlannerStandIn.BOOKING_PAST).list().length);
	}

	/** Ages the cruise's cache by a day, as the clock would. */
	static void age(AppDriver d, String booking) {
		File f = new File(d.app.getCruiseCacheHelper().getCruiseFolder(booking), "cruise.json");
		// Moves the modification time back 25 hours (90,000,000 ms), an hour past the 24-hour
		// limit the refresh test's name gives.
		assertTrue(f.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
	}

	@Test
	public void refreshesCruiseDataAfter24Hours() throws Exception {
		planner(d, PlannerStandIn.BOOKING_FUTURE);
		get(PlannerStandIn.DISPATCHER + "planner/add?id=21");
		try {
			Activity home = d.start(launcher(d));
			// The fresh cache is used as it stands, so the count is still the one cached at add
			// time and ignores the new data.
			assertEquals("4", text(home, R.id.cruise_state_detail_board_precruise_dx_title));
			age(d, PlannerStandIn.BOOKING_FUTURE);
			Activity again = d.start(launcher(d));
			// After aging, the home fetches again; the text stays null until the refreshed page is
			// laid out, so it is polled for up to 10 s.
			assertTrue(d.idleUntil(() -> text(again, R.id.cruise_state_detail_board_precruise_dx_title) != null, 10000));
			assertEquals("5", text(again, R.id.cruise_state_detail_board_precruise_dx_title));
			// A successful refresh also clears the expired flag.
			assertFalse(d.app.isCruisePlannerDataExpired());
		} finally {
			get(PlannerStandIn.DISPATCHER + "planner/remove?id=21");
		}
	}

	@Test
	public void wrongBookingNumberGivesErrorDialog() throws Exception {
		Activity dialog = add(d, signIn(d, false, PlannerStandIn.LAST_NAME), "99999999");
		assertTrue(says(dialog, "cruise_planner_add_cruise_error"));
		// A refused booking number leaves the cruise list empty.
		assertEquals(0, d.app.getCruiseList().size());
	}

	@Test
	public void bookingOfOtherNamesIsNotKept() throws Exception {
		Activity dialog = add(d, signIn(d, false, "Bianchi"), PlannerStandIn.BOOKING_FUTURE);
		assertTrue(says(dialog, "cruise_planner_add_cruise_error"));
		assertEquals(0, d.app.getCruiseList().size());
		// The refused booking's folder exists but nothing was kept in it.
		assertEquals(0, d.app.getCruiseCacheHelper().getCruiseFolder(PlannerStandIn.BOOKING_FUTURE).list().length);
	}

	@Test
	public void onBoardWithoutCruiseGivesErrorDialog() throws Exception {
		Activity dialog = add(d, signIn(d, true, "Bianchi"), null);
		assertTrue(says(dialog, "cruise_planner_add_cruise_error"));
		assertEquals(0, d.app.getCruiseList().size());
	}

	@Test
	public void failedRefreshKeepsTheCachedCruise() throws Exception {
		planner(d, PlannerStandIn.BOOKING_FUTURE);
		age(d, PlannerStandIn.BOOKING_FUTURE);
		// With the planner server stopped, the refresh of the aged cache cannot succeed; the
		// finally block starts it again on its usual port.
		PlannerStandIn.stop();
		try {
			Activity home = d.start(launcher(d));
			assertTrue(d.idleUntil(() -> "Mediterranean Pearls".equals(text(home, R.id.cruise_title_text)), 10000));
			// The cached cruise is still shown, and the data stays flagged as expired so a later
			// start tries again.
			assertTrue(d.app.isCruisePlannerDataExpired());
		} finally {
			PlannerStandIn.start(PlannerStandIn.PORT);
		}
	}
}
