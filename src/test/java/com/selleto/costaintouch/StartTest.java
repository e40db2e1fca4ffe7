/*
 * Robolectric tests of the app's first start from the launcher, run through the Steps helpers.
 * They cover the language list and the chosen language, tablet detection, a start with the web
 * service down and its retry, the update offer when the configuration names a newer version code,
 * and the error screens opened directly. Tests that change the static WebServiceStandIn state
 * restore it in finally, so the next tests find the server up on 8779 with no update offered.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.WebServiceStandIn;

public class StartTest extends Steps {

	@Test
	public void firstStartLoadsAndSignsUpInTheChosenLanguage() throws Exception {
		// Before any language list is loaded, a key translates to "missing_" plus the key.
		assertEquals("no language list yet", "missing_ok", d.app.tr("ok"));
		start();
		shows("welcome_select_language");
		view("English");
		view("Italiano");
		language("it-IT");
		toLogin("signup_btn");
		shows("registration_page_virtualplaza_reg_title", "registration_page_virtualplaza_reg_label_1", "registration_page_virtualplaza_reg_btn");
		assertEquals("it-IT", d.app.getLang());
		// The configuration loaded at start points XMPP at the local test server.
		assertEquals("localhost:5222", d.app.getConfiguration().getString("xmppServerAddress"));
		assertTrue(d.app.getCountryList().length() > 0);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void startOnATabletSetsTheDeviceType() throws Exception {
		// The xlarge qualifier alone makes the app count as a tablet; no screen needs starting.
		assertEquals(CostaApp.TABLET, d.app.device);
	}

	@Test
	public void firstStartWithoutServerReachesWelcomeAndRetries() throws Exception {
		WebServiceStandIn.stop();
		try {
			start();
			shows("welcome_select_language");
			language("en-US");
			click(tr("signin_btn"));
			go(WrongActivity.class);
			shows("registration_page_loading_err_1", "registration_page_loading_err_2");
		} finally {
			WebServiceStandIn.start(8779);
		}
		// The retry runs after the restart, so it now reaches the intro.
		click(tr("registration_page_loading_err_btn"));
		go(IntroActivity.class);
		toLogin("signin_btn");
		shows("registration_page_title_2", "form_login_email");
	}

	@Test
	public void newerVersionInConfigurationOffersUpdate() throws Exception {
		// One above the installed versionCode, so the configuration looks newer and the update
		// dialog appears.
		WebServiceStandIn.setAppUpdateVersion(d.app.getPackageManager().getPackageInfo(d.app.getPackageName(), 0).versionCode + 1);
		try {
			start();
			language("en-US");
			click(tr("signup_btn"));
			go(DialogActivity.class);
			shows("appupdate_dialog_title", "appupdate_dialog_message", "appupdate_btn_ok");
		} finally {
			WebServiceStandIn.setAppUpdateVersion(0);
		}
		// Cancelling the update goes on to registration.
		click(tr("appupdate_btn_cancel"));
		go(RegistrationActivity.class);
		shows("registration_page_loading_ok_3");
	}

	@Test
	public void errorScreensShowTheirTexts() throws Exception {
		start();
		// Sets lang before starting, so shows() looks up the Italian texts that match the culture
		// extra.
		lang = "it-IT";
		a = d.start(new Intent(d.app, UIErrorHandler.class).putExtra("culture", lang));
		shows("registration_page_virtualplaza_error_2");
		lang = "en-US";
		// WrongActivity takes which error to show as the enum's ordinal in "what".
		a = d.start(new Intent(d.app, WrongActivity.class).putExtra("what", WrongActivity.WrongFromWhat.FeatureNotAvailable.ordinal()));
		shows("registration_page_feature_not_available_1", "registration_page_feature_not_available_2", "registration_page_loading_err_btn");
	}
}
