/*
 * Signs in with email and password through the Steps helpers and checks the launcher that follows.
 * The launcher must show its buttons and store the phone number, and no log line may contain the
 * chat or voice password. Each launcher entry must open its screen. The info-cruise and
 * find-your-way pages must be loaded with the user's token and mention the user's cabin. The form
 * test checks each missing field and a wrong password in turn. page and menu are helpers for the
 * web view's loaded URL and the header menu.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.findyourway.FindYourWayActivity;
import com.selleto.costaintouch.infocruise.InfoCruiseActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends Steps {

	@Test
	public void signsInWithEmailAndPasswordAndOpensTheLauncherScreens() throws Exception {
		JSONObject u = newUser("Nick");
		signIn(u);
		shows("app_launcher_btn_chat_e_voip", "app_launcher_btn_info_cruise", "app_launcher_btn_find_your_way");
		assertEquals(u.getString("PhoneNumber"), d.app.getString_UserProfileData_phone());
		// Scans every captured log line; the failure message is the line that gave a password
		// away.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, l.msg.contains(u.getString("ChatPassword")) || l.msg.contains(u.getString("VoicePassword")));
		opens(a.findViewById(R.id.chatvoip_menu_content_btn1_container), ChatVoipActivity.class);
		opens(a.findViewById(R.id.chatvoip_menu_content_btn3_container), FindYourWayActivity.class);
		opens(a.findViewById(R.id.chatvoip_menu_settings_container), SettingsActivity.class);
		click(tr("app_launcher_btn_info_cruise"));
		go(InfoCruiseActivity.class);
		shows("infocruise_page_title");
		// The page is read from the URL the web view actually loaded, so the token and cabin seen
		// here are what the app sent.
		assertTrue(page("InfoCruiseWebViewUrl").contains("Cabin: " + u.getString("CabinNumber")));
		menu("app_launcher_btn_find_your_way");
		go(FindYourWayActivity.class);
		shows("find_your_way_page_title");
		assertTrue(page("FindYourWayWebViewUrl").contains("Your cabin: " + u.getString("CabinNumber")));
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreTold() throws Exception {
		JSONObject u = newUser("Nick");
		// Each click adds one field and must get the next message: first the email is missing,
		// then the password, then the dialog for wrong credentials.
		firstStartTo("signin_btn");
		click(tr("registration_page_loading_ok_btn"));
		shows("registration_page_login_missing_field_1");
		fill("form_login_email", u.getString("email"));
		click(tr("registration_page_loading_ok_btn"));
		shows("registration_page_login_missing_field_2");
		fill("registration_page_virtualplaza_label_2", "wrong" + PASSWORD);
		click(tr("registration_page_loading_ok_btn"));
		go(DialogActivity.class);
		shows("registration_page_virtualplaza_error_1");
		// The dialog must hold both error texts in one view, joined by a blank line.
		view(tr("authorization_failed_error") + "\n\n" + tr("registration_page_virtualplaza_error_3"));
	}

	/** The page that the web view loaded, the configured one with the user's token, as the stand-in serves it. */
	private String page(String key) throws Exception {
		// Both web screens use the same web view id; the URL must start with the configured base
		// for the key followed by AuthenticationToken and the user's token.
		String url = shadowOf((WebView) a.findViewById(R.id.infoCruiseWebView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(d.app.getConfiguration().getString(key) + "AuthenticationToken=" + d.app.getString_UserData_AuthToken()));
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Opens the header's menu and clicks its item with this key. */
	private void menu(String key) throws Exception {
		a.findViewById(R.id.header_btn2).performClick();
		// Waits 700 ms for the header menu to open before its item can be clicked by label.
		d.idle(700);
		click(tr(key));
	}
}
