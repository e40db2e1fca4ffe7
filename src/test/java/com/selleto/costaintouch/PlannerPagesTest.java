package com.selleto.costaintouch;

import static com.selleto.costaintouch.PlannerTest.get;
import static com.selleto.costaintouch.PlannerTest.openMenu;
import static com.selleto.costaintouch.PlannerTest.planner;
import static com.selleto.costaintouch.PlannerTest.shown;
import static com.selleto.costaintouch.PlannerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.selleto.costaintouch.cruiseplanner.CruisePlannerHome;
import com.selleto.costaintouch.cruiseplanner.LocalWebView;
import com.selleto.costaintouch.cruiseplanner.TimesheetActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import standin.PlannerStandIn;

/**
 * The planner's web pages (catalog, basket, activity detail) and timesheet day pages. Web views don't run here:
 * the tests fetch what a page would load, with the cookies the app set, and hand the app's WebViewClient and
 * JavaScript interface the URLs and payloads the pages send.
 */
public class PlannerPagesTest extends Steps {
	/**
	 * Every planner page URL that the tests load, fetch or compare cookies for is under this base.
	 */
	static final String BASE = PlannerStandIn.DISPATCHER + "planner/";

	/** Adds the future cruise and opens a tab of its menu (1 timesheet, 2 catalog, 3 basket). */
	Activity tab(int tab) throws Exception {
		// Each call adds the booking and opens a new planner home; to open a second tab of the
		// same home, use tab(home, n).
		return tab(planner(d, PlannerStandIn.BOOKING_FUTURE), tab);
	}

	Activity tab(Activity home, int tab) throws Exception {
		openMenu(d, home);
		// Any tab number other than 1 or 2 opens tab 3.
		home.findViewById(tab == 1 ? R.id.tab_1_container : tab == 2 ? R.id.tab_2_container : R.id.tab_3_container).performClick();
		return d.next();
	}

	/** The web screen's web view, or the shown day page's (web views have no size here). */
	static WebView webView(Activity a) {
		// For a timesheet, the search starts from the parent of the detail button that shown()
		// finds, so the web view is taken from the shown day page rather than from another page
		// the pager keeps.
		return (WebView) (a instanceof LocalWebView ? a.findViewById(R.id.webview)
				: ((View) shown(a, R.id.cruise_planner_timesheet_detail_btn).getParent()).findViewById(R.id.wvDay));
	}

	static ShadowWebView shadow(Activity a) {
		return shadowOf(webView(a));
	}

	/** The page at url sends the mcm:// command: hands it to the web screen's WebViewClient as the web view would. */
	boolean command(Activity web, String url, String cmd) throws Exception {
		// The assertion keeps the test to commands the page actually contains. The result is
		// whether the client took the URL over instead of letting it load.
		assertTrue(get(url).contains("mcm://" + cmd));
		return webView(web).getWebViewClient().shouldOverrideUrlLoading(webView(web), "mcm://" + cmd);
	}

	@Test
	public void catalogAndBasketPagesCarryTheLoginCookies() throws Exception {
		Activity catalog = tab(2);
		assertEquals(LocalWebView.class, catalog.getClass());
		assertEquals(BASE + "catalog", shadow(catalog).getLastLoadedUrl());
		// The cookie for the catalog URL must equal the login cookies kept in the cruise data, so
		// the page request is signed in.
		assertEquals(d.app.getCruiseData(0).getCookies(), CookieManager.getInstance().getCookie(BASE + "catalog"));
		assertTrue(get(BASE + "catalog").contains("Discover Barcelona"));
		catalog.findViewById(R.id.tab_3_container).performClick();
		Activity basket = d.next();
		assertEquals(BASE + "basket", shadow(basket).getLastLoadedUrl());
		assertTrue(get(BASE + "basket").contains("Dinner at the MS Aurora grill"));
	}

	@Test
	public void invalidatePlannerReloadsThePlanner() throws Exception {
		Activity catalog = tab(2);
		try {
			// The add page puts activity 21 in the basket; the finally block removes it through
			// the remove page, so other tests see the basket as before.
			assertTrue(command(catalog, BASE + "add?id=21", "invalidatePlanner"));
			assertTrue(d.idleUntil(() -> d.app.getCruiseData(0).getCruisePlanner().toString().contains("Discover Barcelona"), 10000));
			// Reloading the planner leaves the catalog screen open.
			assertFalse(catalog.isFinishing());
		} finally {
			get(BASE + "remove?id=21");
		}
	}

	@Test
	public void goToOpensTimesheetOrPlanner() throws Exception {
		Activity basket = tab(3);
		assertTrue(command(basket, BASE + "basket", "goTo?view=timesheet"));
		Activity timesheet = d.next();
		assertEquals(TimesheetActivity.class, timesheet.getClass());
		// Tab 3 of the timesheet opens the basket again, where the second command must lead to the
		// planner home.
		timesheet.findViewById(R.id.tab_3_container).performClick();
		assertTrue(command(d.next(), BASE + "basket", "goTo?view=planner"));
		assertEquals(CruisePlannerHome.class, d.next().getClass());
	}

	@Test
	public void expiredSessionSignsInAgain() throws Exception {
		Activity catalog = tab(2);
		String cookies = d.app.getCruiseData(0).getCookies();
		// After the server's sessions expire, sessionExpired must close the page and show a
		// dialog. Its OK leads back to the home screen, which signs in again and gets new cookies
		// that work for the catalog.
		PlannerStandIn.expireSessions();
		assertTrue(command(catalog, BASE + "catalog", "sessionExpired"));
		assertTrue(catalog.isFinishing());
		Activity dialog = d.next();
		assertTrue(PlannerTest.says(dialog, "cruise_detail_session_expired_message"));
		Activity home = PlannerTest.press(d, dialog, PlannerTest.OK);
		assertTrue(d.idleUntil(() -> text(home, R.id.cruise_title_text) != null, 10000));
		assertFalse(cookies.equals(d.app.getCruiseData(0).getCookies()));
		assertTrue(get(BASE + "catalog").contains("Discover Barcelona"));
	}

	@Test
	public void pageThatFailsToLoadGivesGenericError() throws Exception {
		Activity catalog = tab(2);
		// A load error must blank the web view to about:blank, close the screen and show the
		// generic error.
		webView(catalog).getWebViewClient().onReceivedError(webView(catalog), -2, "unreachable", BASE + "catalog");
		assertEquals("about:blank", shadow(catalog).getLastLoadedUrl());
		assertTrue(catalog.isFinishing());
		assertTrue(PlannerTest.says(d.next(), "cruise_planner_generic_error"));
	}

	@Test
	public void pageTimesOutAMinuteAfterItStarts() throws Exception {
		Activity catalog = tab(2);
		WebView wv = webView(catalog);
		wv.getWebViewClient().onPageStarted(wv, BASE + "catalog", null);
		wv.getWebViewClient().onPageFinished(wv, BASE + "catalog");
		// The timeout counts from the latest onPageStarted. The basket starts at 59 s, the screen
		// is still open at 61 s, and at 120 s, 61 s after the basket started, it has finished with
		// the generic error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		wv.getWebViewClient().onPageStarted(wv, BASE + "basket", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(catalog.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(catalog.isFinishing());
		assertTrue(PlannerTest.says(d.next(), "cruise_planner_generic_error"));
	}

	@Test
	public void timesheetDayPagesOpenTheirEvents() throws Exception {
		Activity home = planner(d, PlannerStandIn.BOOKING_FUTURE);
		// Clearing the cookies makes opening the timesheet set them again, which the next
		// assertion checks on the detail URL.
		CookieManager.getInstance().removeAllCookies(null); // session cookies end with the app's process
		Activity timesheet = tab(home, 1);
		assertEquals(d.app.getCruiseData(0).getCookies(), CookieManager.getInstance().getCookie(BASE + "detail?id=11"));
		ViewPager pager = (ViewPager) timesheet.findViewById(R.id.pager);
		// Seven day pages. setCurrentItem without smooth scrolling changes the shown page at once,
		// so the button's text moves from Savona to Marseille straight away.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Savona", text(timesheet, R.id.cruise_planner_timesheet_detail_btn));
		pager.setCurrentItem(1, false);
		assertEquals("Marseille", text(timesheet, R.id.cruise_planner_timesheet_detail_btn));
		WebView day = webView(timesheet);
		assertEquals("file:///android_asset/fullcalendar/day.html", shadowOf(day).getLastLoadedUrl());
		// A console message must not make the page reload.
		shadowOf(day).getWebChromeClient().onConsoleMessage("a warning", 1, "day.html");
		assertEquals(0, shadowOf(day).getReloadInvocations());
		// Opening and closing the asset fails the test if day.html is not in the assets.
		d.app.getAssets().open("fullcalendar/day.html").close();
		day.getWebViewClient().onPageFinished(day, "file:///android_asset/fullcalendar/day.html");
		// On page finished, the app loads a URL that calls executeCommand('echo', ...) with Base64
		// JSON; the regex takes that argument, and decoding it as UTF-8 gives the events array.
		Matcher m = Pattern.compile("executeCommand\\('echo','(.*)'\\)").matcher(shadowOf(day).getLastLoadedUrl());
		assertTrue(m.find());
		JSONArray events = new JSONObject(new String(Base64.decode(m.group(1), Base64.DEFAULT), "UTF-8")).getJSONArray("events");
		// Stays -1 if no event has activityId 11; otherwise it is the idEvent that a tap on that
		// event sends.
		int tapped = -1;
		for (int i = 0; i < events.length(); i++)
			if (events.getJSONObject(i).optInt("activityId") == 11)
				tapped = events.getJSONObject(i).getInt("idEvent");
		shown(timesheet, R.id.cruise_planner_timesheet_add_event_btn).performClick();
		// The add-event button must start the catalog filtered by a date 21 days from today, as
		// BASIC_ISO_DATE digits, read from the next started intent's url extra.
		assertEquals(BASE + "catalog?df=" + LocalDate.now().plusDays(21).format(DateTimeFormatter.BASIC_ISO_DATE),
				shadowOf(d.app).getNextStartedActivity().getStringExtra("url"));
		Object android = shadowOf(day).getJavascriptInterface("Android");
		// The bridge receives the tapped event as NO_WRAP Base64 JSON, so the encoded text has no
		// line breaks.
		android.getClass().getMethod("eventItemClick", String.class).invoke(android,
				Base64.encodeToString(("{\"idEvent\":" + tapped + "}").getBytes("UTF-8"), Base64.NO_WRAP));
		Activity detail = d.next();
		assertEquals(LocalWebView.class, detail.getClass());
		// The detail screen must load the fetched HTML with the detail URL as its base, and the
		// page must show the activity as purchased.
		ShadowWebView.LoadDataWithBaseURL page = shadow(detail).getLastLoadDataWithBaseURL();
		assertEquals(BASE + "detail?id=11", page.baseUrl);
		assertTrue(page.data.contains("Status: purchased"));
	}
}
