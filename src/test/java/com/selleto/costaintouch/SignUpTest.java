/*
 * Robolectric tests that drive the sign-up screens through the shared Steps helpers against the
 * running web service. They then read back what it stored, either through ws() or through
 * WebServiceStandIn. The first test goes on board from the form to the privacy choices, the
 * profile photo and the profile. The second turns the ship offline to take the ashore path. The
 * third checks the form's error messages and the refusal of a badge that is already registered.
 * The photo step pops each started-for-result intent with next(), writes a JPEG where that intent
 * expects one, and hands back RESULT_OK.
 */
package com.selleto.costaintouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebServiceStandIn;

/**
 * Native graphics give real Bitmap compress and decode, which the JPEG writing and the 128-pixel
 * width check depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest extends Steps {

	@Test
	public void signsUpOnBoardWithPrivacyAndProfilePhoto() throws Exception {
		// Always six digits, 100000 to 999999, so the substrings below are safe.
		String n = String.valueOf(100000 + RANDOM.nextInt(900000));
		firstStartTo("signup_btn");
		fill("registration_page_virtualplaza_reg_label_1", n);
		// "7" plus the last three digits, so n = 482913 gives cabin "7913".
		fill("registration_page_virtualplaza_reg_label_2", "7" + n.substring(3));
		fill("registration_page_virtualplaza_reg_label_email", "b" + n + "@example.com");
		// DatePicker months start at zero, so this is 6 May 1980.
		field("registration_page_virtualplaza_reg_label_3", DatePicker.class).updateDate(1980, 4, 6);
		fill("registration_page_virtualplaza_reg_label_4", PASSWORD);
		fill("registration_page_virtualplaza_reg_label_5", PASSWORD);
		click(tr("registration_page_virtualplaza_reg_btn"));
		go(DialogActivity.class);
		shows("registration_page_virtualplaza_reg_ok_text_1");
		click(tr("mycontacts_page_add_contacts_btn_1"));

		go(RegistrationActivity.class);
		// The privacy form's TDP text may appear only after loading, so this waits up to 10000 ms
		// before pressing OK.
		assertTrue(d.idleUntil(() -> has(tr("PrivacyTextTDP")), 10000));
		click(tr("registration_page_virtualplaza_reg_ok_btn"));
		// OK with no choice made must raise an alert naming the missing IM choice; it is dismissed
		// before choosing.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(find(alert.getWindow().getDecorView(), tr("privacySettings_missing_userchoice_Flag_IM")) != null);
		alert.dismiss();
		// In the form's order IM, TDP, DAA, e-mail, phone, this accepts only TDP and e-mail, which
		// is exactly what the two assertions below expect back.
		choose(false, true, false, true, false);
		click(tr("registration_page_virtualplaza_reg_ok_btn"));
		go(RegistrationActivity.class);
		// The token the app kept after registration; both web-service reads below use it.
		String token = d.app.getString_UserData_AuthToken();
		JSONObject p = ws("board/GetPrivacySettings?authToken=" + token).getJSONObject("Data");
		// Compares serialized text, so key order and spacing must match too.
		assertEquals("{\"TDP\":true,\"IM\":false,\"DAA\":false}", p.getJSONObject("EnabledFlags").toString());
		assertEquals("{\"EMail\":true,\"Phone\":false}", p.getJSONObject("EnabledChannels").toString());

		// Registers MediaScan under MediaStore's authority, so the app's provider calls during the
		// photo flow get a file URI back.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		a.findViewById(R.id.user_photo_clickable).performClick();
		IntentForResult pick = next();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// A 600-pixel square JPEG on external storage stands for the chosen picture, written
		// before the chooser's result is delivered.
		jpeg(new File(Environment.getExternalStorageDirectory(), "costa_temp/temp.jpg"), 600);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		// After the pick, the app starts a crop for result; its EXTRA_OUTPUT URI names the file
		// the test fills with a 256-pixel JPEG.
		IntentForResult crop = next();
		jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 256);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The photo is stored asynchronously, so this waits for StringBinaryPhoto in the user
		// data.
		assertTrue(d.idleUntil(() -> d.app.getUserData().has("StringBinaryPhoto"), 10000));
		byte[] photo = Base64.decode(d.app.getUserData().getString("StringBinaryPhoto"), Base64.DEFAULT);
		// The stored Base64 photo decodes to width 128, half the 256-pixel crop written above.
		assertEquals(128, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		assertTrue(((ImageView) a.findViewById(R.id.user_photo)).getDrawable() != null);

		((Spinner) a.findViewById(R.id.phoneCodeTextSpinner)).setSelection(1); // +39, after "select"
		((EditText) a.findViewById(R.id.phoneNumberText)).setText("3" + n);
		((EditText) a.findViewById(R.id.nicknameText)).setText("Nick" + n);
		click(tr("registration_page_loading_ok_btn"));
		go(DialogActivity.class);
		// The greeting is the localized text, a space and the nickname, e.g. "… Nick482913".
		view(tr("signin_page_loggedin_1") + " Nick" + n);
		click(tr("registration_login_start_btn"));
		go(AppLauncher.class);
		JSONObject profile = ws("board/RetrieveProfile?authToken=" + token).getJSONObject("Data");
		assertEquals("Nick" + n, profile.getString("Nickname"));
		// Spinner item 1 gives +39, so n = 482913 gives "+393482913".
		assertEquals("+393" + n, profile.getString("CompletePhoneNumber"));
	}

	@Test
	public void signsUpAshoreWithTheCountyAndGenderChosen() throws Exception {
		String email = "s" + RANDOM.nextInt(1000000) + "@example.com";
		WebServiceStandIn.setShipOnline(false);
		try {
			firstStartTo("signup_btn");
			shows("signup_btn", "registration_title_personal_data");
			// The county list fills in later, so this waits for its label before reading the
			// spinner, whose items are JSONObjects.
			assertTrue(d.idleUntil(() -> has(tr("registration_county")), 10000));
			Spinner county = field("registration_county", Spinner.class);
			assertEquals("Genova", ((JSONObject) county.getItemAtPosition(0)).getString("DisplayName"));
			county.setSelection(3);
			field("registration_gender_title", Spinner.class).setSelection(1);
			fill("registration_first_name", "Anna");
			fill("registration_surname", "Rossi");
			click(tr("registration_page_virtualplaza_reg_ok_btn"));
			go(RegistrationActivity.class);
			shows("registration_title_step2_ashore");
			fill("registration_page_virtualplaza_reg_label_email", email);
			fill("registration_page_virtualplaza_reg_label_4", PASSWORD);
			fill("registration_page_virtualplaza_reg_label_5", PASSWORD);
			click(tr("registration_page_virtualplaza_reg_btn"));
			go(DialogActivity.class);
			shows("registration_page_virtualplaza_reg_ok_text_1");
			assertEquals("F", WebServiceStandIn.gender(email));
		} finally {
			WebServiceStandIn.setShipOnline(true);
		}
	}

	@Test
	public void formErrorsAndRefusalAreTold() throws Exception {
		// Registers a user on board first, so its badge and cabin below are already taken.
		JSONObject u = newUser("Nick");
		firstStartTo("signup_btn");
		// An empty form must show the field error without leaving the screen.
		click(tr("registration_page_virtualplaza_reg_btn"));
		shows("registration_page_register_error_field_1");
		fill("registration_page_virtualplaza_reg_label_1", u.getString("badge"));
		fill("registration_page_virtualplaza_reg_label_2", u.getString("CabinNumber"));
		fill("registration_page_virtualplaza_reg_label_4", PASSWORD);
		// A confirm password that differs must give its own message before the refusal is reached.
		fill("registration_page_virtualplaza_reg_label_5", PASSWORD + "x");
		click(tr("registration_page_virtualplaza_reg_btn"));
		shows("form_bad_confirm_password");
		fill("registration_page_virtualplaza_reg_label_5", PASSWORD);
		click(tr("registration_page_virtualplaza_reg_btn"));
		go(DialogActivity.class);
		shows("registration_page_virtualplaza_reg_err_text_1");
		// The refusal dialog joins the server's error and the advice with a blank line.
		view(tr("user_already_registered_error") + "\n\n" + tr("registration_page_virtualplaza_reg_err_text_3"));
	}

	/** The activity the current one started for a result, taken off the started list too. */
	private IntentForResult next() {
		// Robolectric records the start on the application's list too; popping it there keeps a
		// later read of that list from returning this intent again.
		shadowOf(d.app).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Android's media provider, which scans a file URI handed to another app by one of target below 30: it stays a file URI. */
	public static class MediaScan extends Provider {
		/**
		 * Ignores method and extras: the path argument becomes a file URI under EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}
	}

	private static void jpeg(File f, int w) throws Exception {
		// Creates costa_temp or the crop's folder when they are missing, since FileOutputStream
		// fails otherwise.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		// A square of one solid colour, compressed at quality 90.
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
