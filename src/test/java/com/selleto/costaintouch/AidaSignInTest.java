package com.selleto.costaintouch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;

import org.json.JSONObject;
import org.junit.Test;

import standin.WebServiceStandIn;

/** The Aida brand (run with -Dbrand=aida): sign-in with last name, cabin and PIN, then the purchase of the service. */
public class AidaSignInTest extends Steps {

	@Test
	public void signsInWithCabinAndPinAndBuysOnlyWhenPaid() throws Exception {
		JSONObject u = newUser("Nick");
		firstStartTo("signin_btn");
		shows("Aida_Registration_SubTitleStep1");
		fill("Aida_Registration_LastName", "Rossi");
		fill("registration_page_virtualplaza_reg_label_2", u.getString("CabinNumber"));
		click(tr("registration_page_loading_ok_btn"));
		shows("registration_page_login_aida_missing_pin");
		fill("Aida_Registration_PIN", PASSWORD);
		click(tr("registration_page_loading_ok_btn"));

		Activity buy = go(RegistrationActivity.class);
		shows("registration_page_title_4", "registration_page_payment_btn", "registration_page_cancel_btn");
		click(tr("registration_page_payment_btn"));
		go(DialogActivity.class);
		shows("registration_page_virtualplaza_buyservice_err_text_1");
		click(tr("chatvoip_try_again_btn_text"));
		assertFalse(ws("board/Check?authToken=" + d.app.getString_UserData_AuthToken()).getJSONObject("Data").getBoolean("ServiceIsEnabled"));

		WebServiceStandIn.markPaid(u.getString("email"));
		// Puts back the purchase screen kept from before the error dialog, for the second payment
		// click.
		a = buy;
		click(tr("registration_page_payment_btn"));
		go(AppLauncher.class);
		go(ChatVoipActivity.class);
		assertTrue(ws("board/Check?authToken=" + d.app.getString_UserData_AuthToken()).getJSONObject("Data").getBoolean("ServiceIsEnabled"));
	}
}
