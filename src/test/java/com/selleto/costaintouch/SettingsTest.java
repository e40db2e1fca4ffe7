/*
 * Runs the settings screens through the Steps helpers: a language change that must relabel
 * settings, a privacy reminder that leads to privacy settings, the chat/VoIP profile with its
 * nickname, visibility and phone code, and the switch to shore when the ship stops answering. The
 * privacy test saves once with the ship offline to get the error dialog, then retries online and
 * checks the flags the server stored. arrow reaches a settings row's edit button by climbing from
 * the row's label.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import standin.WebServiceStandIn;

public class SettingsTest extends Steps {

	@Test
	public void languageChangeRelabelsSettings() throws Exception {
		signIn(newUser("Nick"));
		a.findViewById(R.id.chatvoip_menu_settings_container).performClick();
		// The settings activity is kept so the test can come back to it after the language is
		// picked.
		Activity settings = go(SettingsActivity.class);
		shows("settings_page_title", "profile_settings_label_1", "profile_settings_label_5");
		arrow("profile_settings_label_1");
		go(EditProfileActivity.class);
		shows("settings_edit_language_title", "welcome_select_language");
		pick("it-IT");
		back(settings);
		// The same keys must still be shown once the language is Italian.
		shows("settings_page_title", "profile_settings_label_1", "profile_settings_label_5");
	}

	@Test
	public void privacyReminderLeadsToPrivacySettings() throws Exception {
		JSONObject u = newUser("Nick");
		login(u);
		// Makes the server hold a privacy reminder for this email, so the launcher opens the
		// reminder dialog after login.
		WebServiceStandIn.remindPrivacy(u.getString("email"));
		click(tr("registration_login_start_btn"));
		go(AppLauncher.class);
		go(DialogActivity.class);
		shows("privacySettings_reminder_title", "privacySettings_reminder_message", "privacySettings_reminder_cancel_button");
		click(tr("mycontacts_page_add_contacts_btn_1"));
		go(SettingsActivity.class);
		go(EditProfileActivity.class);
		shows("settings_edit_privacy", "PrivacyTextTDP");
		// The five choices come back below as TDP, IM and DAA flags and EMail and Phone channels
		// in this order: true, true, false, false, true.
		choose(true, true, false, false, true);
		// The edit screen is kept because the error dialog becomes the current activity; it is
		// restored before the retry.
		Activity edit = a;
		// Saving with the ship offline must fail and bring up the privacy error dialog with the
		// no-check icon.
		WebServiceStandIn.setShipOnline(false);
		try {
			click(tr("registration_page_virtualplaza_reg_ok_btn"));
			go(DialogActivity.class);
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
		shows("registration_privacy_error_title", "registration_privacy_update_error");
		ImageView icon = (ImageView) a.findViewById(R.id.dialog_register_icon);
		assertEquals(R.drawable.ico_nocheck, shadowOf(icon.getDrawable()).getCreatedFromResId());
		click(tr("chatvoip_try_again_btn_text"));
		a = edit;
		click(tr("registration_page_virtualplaza_reg_ok_btn"));
		// The retry, online again, must save and close the edit screen within 10 s.
		assertTrue(d.idleUntil(a::isFinishing, 10000));
		JSONObject p = ws("board/GetPrivacySettings?authToken=" + u.getString("AuthToken")).getJSONObject("Data");
		assertEquals("{\"TDP\":true,\"IM\":true,\"DAA\":false}", p.getJSONObject("EnabledFlags").toString());
		assertEquals("{\"EMail\":false,\"Phone\":true}", p.getJSONObject("EnabledChannels").toString());
	}

	@Test
	public void chatVoipProfileSavesNicknameAndVisibility() throws Exception {
		JSONObject u = newUser("Nick");
		signIn(u);
		a.findViewById(R.id.chatvoip_menu_settings_container).performClick();
		go(SettingsActivity.class);
		arrow("profile_settings_label_5");
		go(EditProfileActivity.class);
		shows("settings_edit_chat_e_voip", "settings_edit_chat_e_voip_nickname_title");
		assertEquals(u.getString("PhoneNumber"), ((EditText) a.findViewById(R.id.phoneNumberText)).getText().toString());
		EditText nick = (EditText) a.findViewById(R.id.nicknameText);
		assertEquals(u.getString("Nickname"), nick.getText().toString());
		CheckBox visible = (CheckBox) a.findViewById(R.id.userVisibilityCheckbox);
		assertTrue(visible.isChecked());
		nick.setText("Re" + u.getString("Nickname"));
		visible.setChecked(false);
		click(tr("profile_page_edit_btn_1"));
		String search = "board/GetPublicContactsVCards?includePhoto=false&partialNickname=" + u.getString("Nickname") + "&authToken=" + u.getString("AuthToken");
		// After the save, a search by the old nickname must find no public contact, since the
		// nickname changed and visibility was turned off.
		assertTrue(d.idleUntil(() -> ws(search).optJSONArray("Data").length() == 0, 10000));
		assertEquals("Re" + u.getString("Nickname"), d.app.getString_UserProfileData_name());
	}

	@Test
	public void chatVoipProfileWithAnUnlistedPhoneCodeSelectsAListedOne() throws Exception {
		signIn(newUser("Nick"));
		// Sets a phone code absent from the spinner's list; the spinner must still select some
		// item rather than none.
		d.app.getUserProfileData().put("phoneCode", "+999");
		a.findViewById(R.id.chatvoip_menu_settings_container).performClick();
		go(SettingsActivity.class);
		arrow("profile_settings_label_5");
		go(EditProfileActivity.class);
		shows("settings_edit_chat_e_voip", "settings_edit_chat_e_voip_nickname_title");
		assertNotNull(((Spinner) a.findViewById(R.id.phoneCodeTextSpinner)).getSelectedItem());
	}

	@Test
	public void shipOutOfReachSwitchesToShore() throws Exception {
		login(newUser("Nick"));
		assertTrue(d.app.isOnBoard());
		WebServiceStandIn.setShipOnline(false);
		try {
			click(tr("registration_login_start_btn"));
			go(AppLauncher.class); // which asks the server for its daily privacy reminder
			// The switch to shore is polled for up to 60 s.
			assertTrue(d.idleUntil(() -> d.app.getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore, 60000));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
		assertTrue(d.app.getConfiguration().getString("InfoCruiseWebViewUrl").contains("/shore/"));
		// Pausing and resuming the launcher makes it show its buttons again under the shore
		// configuration, where find-your-way is absent.
		d.current.pause().resume();
		shows("app_launcher_btn_chat_e_voip", "app_launcher_btn_info_cruise");
		assertFalse(has(tr("app_launcher_btn_find_your_way")));
	}

	/** Clicks the arrow of the settings row with this key. */
	private void arrow(String key) throws Exception {
		// Climbs from the row's label through its parents until one holds the row's arrow
		// container, then clicks that arrow.
		View v = view(tr(key));
		while (v.findViewById(R.id.chatvoip_list_item_right_btn2_container) == null)
			v = (View) v.getParent();
		v.findViewById(R.id.chatvoip_list_item_right_btn2_container).performClick();
	}
}
