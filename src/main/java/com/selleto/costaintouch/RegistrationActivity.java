/*
 * Runs one screen whose content and behaviour depend on a RegistrationContext extra read in
 * onCreate. The screen can show terms acceptance, login, a registration form in up to three steps,
 * profile creation, or buying and renewing a service. Each mode builds its widgets into a stage
 * ViewGroup through the addInput, addAppLabel and addDropDownList helpers, and validates them when
 * the continue button is pressed. It then calls the backend in one of two ways: a URL run through
 * WsCallTask and getApp().exec, or the WebService singleton. To move to the next step, the
 * activity starts a new RegistrationActivity with new "context" and "registration_step" extras and
 * finishes itself. Values from earlier steps are kept in the app object, and a successful login
 * runs through postRegistration, the privacy settings, canRetriveProfile and then checkBuyService.
 */
package com.selleto.costaintouch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.DialogActivity.DialogData;
import com.selleto.costaintouch.DialogActivity.DialogType;
import com.selleto.costaintouch.WrongActivity.WrongFromWhat;
import com.selleto.costaintouch.backend.WebService;
import com.selleto.costaintouch.backend.WebService.WebServiceResponse;
import com.selleto.costaintouch.backend.models.CheckResponse;
import com.selleto.costaintouch.backend.models.Error;
import com.selleto.costaintouch.backend.models.ProductPrice;
import com.selleto.costaintouch.backend.models.UserData;
import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Datetime;
import com.selleto.gtap.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate and onStart lock the screen to portrait, and onBackPressed and onDestroy set the
 * orientation back to sensor.
 */
public class RegistrationActivity extends CostaActivity {

	private static final String TAG = "RegistrationActivity";

	/**
	 * Selects which screen onCreate builds, and is passed between instances as the Serializable
	 * "context" extra. showSomethingWentWrong sends its ordinal to WrongActivity, so reordering
	 * the constants changes what an ordinal already sent refers to.
	 */
	public enum RegistrationContext {
		RegistrationContextTermsAndConditions, RegistrationContextLogin, RegistrationContextBlockedLogin, RegistrationContextProfile, RegistrationContextRegister, RegistrationContextStartBuyRenewService, RegistrationContextBuyRenewService, RegistrationContextBuyService, RegistrationContextAidaRenewLogin, RegistrationContextBlockedLoginInit
	};

	/**
	 * showErrorAlertMessage sends the ordinal to DialogActivity as "type", and buyService looks
	 * constants up by name with valueOf. Renaming a constant therefore breaks the match with
	 * server code strings, and reordering changes the ordinals.
	 */
	public static enum ErrorCodes {
		Success, UnexpectedException, GenericError, AuthFailed, InvalidPhoneNumber,
		InvalidBadgeNumber, AlreadyPurchased, UserIsNotOnACruise,
		InvalidPassword, InvalidPasswordOnRegister, PinCodeLocked, UserAlreadyRegistered, PriceHasChanged, RegistrationLoginCostaCardEmpty, RegistrationLoginPasswordEmpty, RegistrationLoginAidaLastNameEmpty, RegistrationLoginAidaCabineNumberEmpty, RegistrationLoginAidaPinEmpty, RegistrationRegisterCostaCardEmpty, RegistrationRegisterCabineNumberEmpty, RegistrationRegisterPasswordEmpty, RegistrationRegisterConfirmPasswordEmpty, RegistrationRegisterPasswordNotMatch, RegistrationProfileInternationalCodeEmpty, RegistrationProfilePhoneNumberEmpty, RegistrationProfileNameEmpty, RegistrationRegisterGenderEmpty, RegistrationRegisterFirstNameEmpty, RegistrationRegisterSurnameEmpty, RegistrationRegisterCountryEmpty, RegistrationRegisterCityEmpty, RegistrationRegisterEmailEmpty, RegistrationRegisterEmailWrong, RegistrationLoginSetupProfile, RegistrationLoginRetriveProfileError, RegistrationLoginOrRegisterFinished, SettingsPrivacyMessage1, SettingsPrivacyMessage2, SettingsPrivacyMessage3, SettingsPrivacyMessage4, SettingsPrivacyMessage5, CruisePlannerAddError, CruisePlannerAddOk, CruisePlannerGenericError, UnknownProduct, InvalidEMailAddress, MissingEMailAddress, CustomerMustBeNonNull, InvalidGenderValue,
		GenericCRMError, InvalidCountryValue, InvalidProvinceValue,InvalidLastNameValue,InvalidFirstNameValue,InvalidMessageId,
		NoDeviceFound, InvalidAuthToken, InvalidAccountId, ConfigurationError,
		ErrorLoadingItineraryItems, ErrorLoadingTrackList, InvalidShipcode,
		InvalidCultureCode, BirthDateMismatch, CabinNumberMismatch,
		EMailAlreadyUsed, UnknownBadgeNumber
	};

	/**
	 * Set once in onCreate. onBackPressed, the header buttons, postRegistration, getProductList
	 * and the cancel button read it later to decide where to navigate.
	 */
	private RegistrationContext context;

	private Button continueBtn;
	/**
	 * The meaning of input1 to input4 depends on the mode that built the screen. In Costa/Ibero
	 * login they are email and password. In Aida login they are last name, cabin number and PIN.
	 * In stage 1 they are first and last name. In the on-board stage 2 they are badge, cabin,
	 * password and confirmation. In stage 2 they are email, password and confirmation.
	 */
	private EditText input1;
	private EditText input2;
	private EditText input3;
	private EditText input4;
	private DatePicker inputDate;
	private AppLabel errorLabel;
	private PrivacyViewHelper privacyHelper;
	/**
	 * Read by the country listener in stage 1. While it is true, each country selection fetches
	 * that country's county list into the city spinner.
	 */
	private boolean cityInputInitilized;
	/**
	 * Registration step from 1 to 3. It comes from the "registration_step" extra and defaults to
	 * 1, and registrationGoToPreviousStep uses it to decide where back goes.
	 */
	private int registration_step;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate so the layout is built in portrait
		// from the start.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		// If the extra holds a value of a different type, the cast throws and the screen falls
		// back to login mode.
		try {
			context = (RegistrationContext) getIntent()
					.getSerializableExtra("context");
		} catch (Exception e) {
			context = RegistrationContext.RegistrationContextLogin;
		}
		switch (context) {
		case RegistrationContextTermsAndConditions:
			setContentView(R.layout.registration_1);
			setHeader("registration_page_title_1", R.drawable.ico_back, 0);
			// "nextContext" is the mode the continue button opens once the terms checkbox is
			// ticked.
			setupTermsAndConditions((RegistrationContext) getIntent()
					.getSerializableExtra("nextContext"));
			break;
		case RegistrationContextAidaRenewLogin:
		case RegistrationContextBlockedLogin:
		case RegistrationContextBlockedLoginInit:
		case RegistrationContextLogin:
			setContentView(R.layout.registration_2);
			String headerLbl = "";
			if (getApp().isOnBoard()) {
				headerLbl = "registration_page_title_2";
			} else {
				headerLbl = "registration_page_title_2_ashore";
			}

			// BlockedLoginInit passes 0 instead of the back icon, so its header has no back
			// drawable.
			if (context == RegistrationContext.RegistrationContextBlockedLoginInit) {
				setHeader(headerLbl, 0, 0);
			} else {
				setHeader(headerLbl, R.drawable.ico_back, 0);
			}

			ViewGroup stage = (ViewGroup) findViewById(R.id.registration_2_stage);
			String subTitle = "registration_login_page_intro_text";
			if (isAida()) {
				subTitle = "Aida_Registration_SubTitleStep1";
			}
			AppLabel loginLabel = addAppLabel(stage, subTitle,
					AppLabelStyle.AppLabelChatVoipAzureNormal, 20, 30);
			loginLabel.setGravity(Gravity.LEFT);

			// Costa and Ibero log in with email and password. Aida uses last name, cabin number
			// and PIN, built in the block below.
			if (isCosta() || isIbero()) {
				input1 = addInput(stage, "form_login_email",
						InputType.TYPE_CLASS_TEXT, 20, 30);
				input2 = addInput(stage, "registration_page_virtualplaza_label_2",
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD, 20, 30);
			}
			if (isAida()) {	
				
				// Only the Aida renew-login mode adds a centered expiry notice above the inputs.
				if(context == RegistrationContext.RegistrationContextAidaRenewLogin){
					AppLabel versionLabel = new AppLabel(this);
					versionLabel.setLabelKey(this,
							"registration_page_expired",
							AppLabel.AppLabelStyle.AppLabelStyleFormLabelCenter);
					versionLabel.setup(this);
					stage.addView(versionLabel);
				}
				input1 = addInput(stage, "Aida_Registration_LastName",
						InputType.TYPE_CLASS_TEXT, 20, 30);
				input2 = addInput(stage, "registration_page_virtualplaza_reg_label_2",
						InputType.TYPE_CLASS_NUMBER, 20, 30);
				// The cabin number is limited to 8 characters. The numeric input type already
				// keeps it to digits.
				input2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
				input3 = addInput(stage, "Aida_Registration_PIN",
						InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_VARIATION_PASSWORD, 20, 30);
			}

			// Starts empty. showFieldError later makes it visible with a message, and resetFieldUi
			// hides it.
			errorLabel = addAppLabel(stage, "",
					AppLabelStyle.AppLabelAlertRedText, 20, 30);

			continueBtn = UIUtils.addBtn(this, R.color.bg_header_blue,
					AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
					"registration_page_loading_ok_btn", 360, 30, 260, 82);
			continueBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the red backgrounds and the inline error from the previous attempt
					// before this attempt is checked again.
					resetFieldUi();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);
					ErrorCodes typeError = ErrorCodes.Success;

					// The checks run from the last field up to the first, so typeError ends as the
					// topmost empty field while every empty field still turns red. For example,
					// Costa with both fields empty first sets PasswordEmpty, then overwrites it
					// with CostaCardEmpty.
					if (isAida()) {
						if (input3.getText().toString().length() == 0) {
							typeError = ErrorCodes.RegistrationLoginAidaPinEmpty;
							input3.setBackgroundResource(R.drawable.input_bg_red);
						}
					}
					if (input2.getText().toString().length() == 0) {
						if(isCosta() || isIbero()){
							typeError = ErrorCodes.RegistrationLoginPasswordEmpty;
						}else{
							typeError = ErrorCodes.RegistrationLoginAidaCabineNumberEmpty;
						}
						input2.setBackgroundResource(R.drawable.input_bg_red);
					}
					if (input1.getText().toString().length() == 0) {
						if(isCosta() || isIbero()){
							typeError = ErrorCodes.RegistrationLoginCostaCardEmpty;
						}else{
							typeError = ErrorCodes.RegistrationLoginAidaLastNameEmpty;
						}
						input1.setBackgroundResource(R.drawable.input_bg_red);
					}
					if (!typeError.equals(ErrorCodes.Success)) {
						showFieldError(typeError);
					} else {
						// login
						fadeIn(findViewById(R.id.registration_loader), 500);
						// Credentials are stored in the app before the request is sent. For Aida,
						// the PIN (input3) is stored as the password.
						if (isCosta() || isIbero()) {
							getApp().setUserName(input1.getText().toString());
							getApp().setPassword(input2.getText().toString());
						}
						if (isAida()) {
							getApp().setUserName(input1.getText().toString());
							getApp().setPassword(input3.getText().toString());
						}
						String url = null;
						if (isCosta() || isIbero()) {
							// Username and password go through this activity's encodeData. Device
							// name and MAC address go through the app's encodeData.
							url = getApp().getUrl(
									"Login?username=" + encodeData(input1.getText().toString())
											+ "&password="
											+ encodeData(input2.getText().toString())
							+ "&model=" + getApp().encodeData(getApp().getDeviceName())
							+ "&deviceId=" + getApp().encodeData(getApp().getMacAddress()));
						}
						if (isAida()) {
							// Aida login goes through the WebService singleton with last name,
							// cabin number and PIN. A null Error is treated as a failure and shows
							// the login "something went wrong" screen. A non-zero code shows the
							// server message key in a dialog. Code 0 stores the formatted user
							// data and continues into postRegistration.
							WebService.getInstance().login(input1.getText().toString(), input2.getText().toString(), input3.getText().toString(), new WebServiceResponse<UserData>() {
								@Override
								public void onResponse(Error error, UserData response) {
									if (error == null) {
										fadeOut(findViewById(R.id.registration_loader), 500);
										showSomethingWentWrong(RegistrationContext.RegistrationContextLogin);
									} else if (error.getErrorCode() != 0) {
										showErrorAlertMessage(DialogType.DialogMessageContextLoginError, ErrorCodes.GenericError, error.getErrorMessageKey());
										fadeOut(findViewById(R.id.registration_loader), 500);
									} else {
										try {
											getApp().setFormattedUserData(response);
											postRegistration();
										} catch (Exception e) {
											e.printStackTrace();
											showErrorAlertMessage(DialogType.DialogMessageContextLoginError, ErrorCodes.GenericError, error.getErrorMessageKey());
										} finally {
											fadeOut(findViewById(R.id.registration_loader), 500);
										}
									}
								}
							});
						}
						// Runs right after the request is started, not when its reply arrives.
						// Each callback fades the loader out again when it finishes.
						fadeOut(findViewById(R.id.registration_loader), 100);
						if (!isAida()) {
							// Costa/Ibero login uses the URL built above. A valid reply stores the
							// data object as user data and continues into postRegistration. A
							// thrown exception shows a login error dialog with the server's
							// message key.
							getApp().exec(
									RegistrationActivity.this,
									new WsCallTask(RegistrationActivity.this,
											url) {

										@Override
										public void onValidJSON(
												JSONObject responseJSON,
												ErrorCodes errorCode,
												String errorMessageKey,
												JSONObject dataJSON,
												JSONArray dataArrayJSON)
												throws JSONException {
											try {
												getApp().setUserData(dataJSON);
												postRegistration();
											} catch (Exception e) {
												showErrorAlertMessage(
														DialogType.DialogMessageContextLoginError,
														ErrorCodes.GenericError,
														errorMessageKey);
											} finally {
												fadeOut(findViewById(R.id.registration_loader),
														500);
											}

										}

										@Override
										public void onError(Exception e) {
											// A transport or parse failure logs the error, hides
											// the loader and opens WrongActivity in login context
											// after the one-second delay in
											// showSomethingWentWrong.
											RegistrationActivity.this
													.error(e);
											fadeOut(findViewById(R.id.registration_loader),
													500);
											showSomethingWentWrong(RegistrationContext.RegistrationContextLogin);
										}
									});
						}

					}

				}
			});
			// Positions and labels the loading overlay text. The register and profile modes repeat
			// this block because each mode uses its own layout.
			setFrame(R.id.registration_loader_text_container, 60, 660, 520, 200);
			AppLabel lblSpinner = (AppLabel)findViewById(R.id.registration_loader_text);
			lblSpinner.setLabelKey(this,"registration_loading_text",AppLabelStyle.AppLabelStyleMessageTitleWhite);
			lblSpinner.setup(this);

			break;
		case RegistrationContextRegister:
			setContentView(R.layout.registration_3);
			// Defaults to step 1 when the intent carries no "registration_step" extra.
			registration_step = 1;
			if(getIntent().hasExtra("registration_step")){
				registration_step = getIntent().getExtras().getInt("registration_step");
			}
			switch(registration_step){
			// Step 1 shows the personal-data form only when the service status is WSOnShore.
			// Otherwise no break is reached and control falls through into case 2, so an on-board
			// step 1 opens the badge form directly.
			case 1:
				if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
					setupRegistrationStage1();
					break;
				}

			case 2:
				// Step 2 shows the badge, cabin and birth-date form when on board, and the email
				// and password form otherwise. The email form sends the values that stage 1 stored
				// in the app.
				if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
					setupRegistrationStage2Board();
				} else {
					setupRegistrationStage2();
				}

				break;
			case 3:
				setupRegistrationStage3();
				break;
			// A step other than 1, 2 or 3 adds nothing to the stage. Only the loader label below
			// is still set up.
			default:
				break;
			}

			setFrame(R.id.registration_loader_text_container, 60, 660, 520, 200);
			AppLabel lblSpinner1 = (AppLabel)findViewById(R.id.registration_loader_text);
			lblSpinner1.setLabelKey(this,"registration_loading_text",AppLabelStyle.AppLabelStyleMessageTitleWhite);
			lblSpinner1.setup(this);
			break;
		case RegistrationContextProfile:

			// delete cache
			Utils.deleteRecursive(getFilesDir(), false);

			setContentView(R.layout.registration_3);
			setHeader("registration_title_signup", 0, R.drawable.ico_close);
			setSize(R.id.registration_3_subtitle_container, 640, 96);
			findViewById(R.id.registration_3_subtitle_btn).setVisibility(
					View.GONE);
			AppLabel lbl = (AppLabel) findViewById(R.id.registration_3_subtitle);
			// Only the subtitle key differs between on board and ashore. The form built by
			// setupProfile is the same in both cases.
			if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
				lbl.setLabelKey(
						this,
						"registration_title_chat_voip_settings_onboard",
						AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
			} else {
				lbl.setLabelKey(this,
						"registration_title_chat_voip_settings",
						AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
			}
			lbl.setup(this);
			setupProfile();

			setFrame(R.id.registration_loader_text_container, 60, 660, 520, 200);
			AppLabel lblSpinner2 = (AppLabel)findViewById(R.id.registration_loader_text);
			lblSpinner2.setLabelKey(this,"registration_loading_text",AppLabelStyle.AppLabelStyleMessageTitleWhite);
			lblSpinner2.setup(this);

			break;
		case RegistrationContextStartBuyRenewService:
			setContentView(R.layout.registration_4);
			// This mode builds no form. It only shows the spinner while checkBuyService decides
			// which screen comes next.
			setHeader("registration_page_title_4", 0, R.drawable.btn_close_selector);
			try {
				checkBuyService();
			} catch (JSONException e1) {
				error(e1);
				fadeOut(findViewById(R.id.spinner), 500);
			}
			break;
		case RegistrationContextBuyRenewService:
		case RegistrationContextBuyService:
			setContentView(R.layout.registration_4);
			setHeader("registration_page_title_4", 0, R.drawable.btn_close_selector);
			ViewGroup stage4 = (ViewGroup) findViewById(R.id.registration_4_stage);
			// The price usually arrives from getProductList as the "price" extra. Without it, the
			// price is parsed from the JSON that getProductList saved in the app with
			// setServicePrice.
			ProductPrice _price = (ProductPrice)getIntent().getSerializableExtra("price");
			if(_price == null){
				try {
					_price = ProductPrice.parseJSON(getApp().getServicePrice());
				} catch (JSONException e1) {
					error(e1);
				}
			}
			// A final copy is needed so the anonymous click listener below can use the price.
			final ProductPrice price = _price;
			setSize(R.id.registration_4_text_1_container, 540, 200);
			AppLabel label = (AppLabel)findViewById(R.id.registration_4_text_1);
			String txt = price.getDescription();
			// The description is server text, so it is shown as is and not looked up as a
			// translation key.
			label.setTranslatable(false);
			label.setLabelKey(this, txt, AppLabelStyle.AppLabelStyleMessageBody);
			label.setup(this);
			continueBtn = UIUtils.addBtn(this, R.color.bg_header_azure, AppLabel.AppLabelStyle.AppLabelStyleBtn, stage4,
					"registration_page_payment_btn", 190, 30, 260, 82);
			continueBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						buyService(price);
					} catch (Exception e) {
						error(e);
					}
				}
			});
			Button cancelButton = UIUtils.addBtn(this, R.color.bg_btn_red,
					AppLabel.AppLabelStyle.AppLabelStyleBtn, stage4,
					"registration_page_cancel_btn", 190, 30, 260, 82);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// In renew mode, cancel only closes this screen. In buy mode, cancel clears
					// the stored session and returns to login.
					if(context == RegistrationContext.RegistrationContextBuyRenewService){
						finish();
					}else{
						registrationFailedGoToLogin();
					}
				}
			});
			break;
		}
		// Keeps the soft keyboard hidden when the screen first appears, even though the first view
		// can take focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	protected void resetFieldUi() {

		// Requires errorLabel, input1 and input2 to exist in the current mode. input3 is reset
		// only when isAida.
		errorLabel.setVisibility(View.GONE);
		input1.setBackgroundResource(R.drawable.input_bg_blue);
		input2.setBackgroundResource(R.drawable.input_bg_blue);
		if (isAida()) {
			input3.setBackgroundResource(R.drawable.input_bg_blue);
		}
	}

	protected void showFieldError(ErrorCodes typeError) {

		// The inline text is the mess2 field of the dialog data mapped from the code, shown with
		// an alert icon on its left.
		DialogData data = DialogActivity.getDialogDataFromErrorCode(typeError);
		errorLabel.setVisibility(View.VISIBLE);
		errorLabel.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.alert_icon), null, null, null);
		errorLabel.setLabelKey(this, data.mess2,
				AppLabelStyle.AppLabelAlertRedText);
		errorLabel.setup(this);

	}

	/*
	 * PRIVACY (STAGE 3)
	 */
	private PrivacyViewHelper getPrivacyHelper() {
		// Created on first use and then shared by stage 3 and postRegistration, so both use the
		// same helper for this activity instance.
		if (privacyHelper == null) {
			privacyHelper = new PrivacyViewHelper(this);
		}

		return privacyHelper;
	}

	private void setupPrivacyView(ViewGroup stage, CallBack success,
			CallBack error) {

		// Switches the header to the sign-up title before the helper fills the stage with the
		// privacy controls.
		setHeader("registration_title_signup", 0, R.drawable.ico_close);
		getPrivacyHelper().setupPrivacyView(stage, success, error);

	}

	private void canRetriveProfile() {

		try {
			// getBoolean throws a JSONException if the flag is missing. The outer catch then shows
			// the generic login error dialog.
			if (this.getApp().getUserData()
					.getBoolean("CanRetrieveProfile") == true) {
				// The auth token and encoded device id identify the user for RetrieveProfile. The
				// token itself is appended without encoding.
				String params = "authToken="
						+ getApp().getString_UserData_AuthToken();
				params += "&deviceId=" + getApp().encodeData(getApp().getMacAddress());
				String url = getApp().getUrl("RetrieveProfile?" + params);

				getApp().exec(this, new WsCallTask(this, url) {

					@Override
					public void onValidJSON(JSONObject responseJSON,
							ErrorCodes errorCode, String errorMessageKey,
							JSONObject dataJSON, JSONArray dataArrayJSON)
									throws JSONException {

						try {
							Log.d("profile", "RetrieveProfile returned");
							// Copies seven profile fields into the user data. getString throws if
							// any key is missing, which leads to the retrieve-profile error
							// dialog. IsPublic is compared with the string "true", so only that
							// exact value makes the profile public.
							JSONObject userProfile = dataJSON;
							JSONObject userData = getApp().getUserData();
							userData.put("VoicePassword",
									userProfile.getString("VoicePassword"));
							userData.put("CompletePhoneNumber",
									userProfile.getString("CompletePhoneNumber"));
							userData.put("ChatPassword",
									userProfile.getString("ChatPassword"));
							userData.put("Nickname",
									userProfile.getString("Nickname"));
							userData.put("StringBinaryPhoto",
									userProfile.getString("StringBinaryPhoto"));
							userData.put("InternationalPhonePrefix",
									userProfile.getString("InternationalPhonePrefix"));
							userData.put("PhoneNumber",
									userProfile.getString("PhoneNumber"));
							getApp().setUserIsPublic(userProfile.getString("IsPublic").equals("true"));
							getApp().setUserData(userData);

							// save even in user profile data
							getApp().getUserProfileData().put("name",
									userProfile.getString("Nickname"));
							getApp().getUserProfileData().put("phone",
									userProfile.getString("PhoneNumber"));
							getApp().getUserProfileData().put("phoneCode",
									userProfile.getString("InternationalPhonePrefix"));

							// The Base64-like photo string is saved as the contact image for the
							// key "me".
							getApp().saveContactImage("me",
									userProfile.getString("StringBinaryPhoto"));

							getApp().setUserProfileData(
									getApp().getUserProfileData());

							// Aida users go on to the service-purchase check. Other users end here
							// with the "finished" dialog.
							if (isAida()) {
								checkBuyService();
							} else {
								fadeOut(findViewById(R.id.registration_loader), 500);
								showErrorAlertMessage(
										DialogType.DialogMessageContextLoginOrRegistrationFinished,
										ErrorCodes.RegistrationLoginOrRegisterFinished);
							}

						} catch (JSONException e) {
							error(e);
							fadeOut(findViewById(R.id.registration_loader), 500);
							showErrorAlertMessage(
									DialogType.DialogMessageContextLoginRetriveProfileError,
									ErrorCodes.RegistrationLoginRetriveProfileError);
						}
					}

					@Override
					public void onError(Exception e) {
						error(e);
						fadeOut(findViewById(R.id.registration_loader), 500);
						showErrorAlertMessage(
								DialogType.DialogMessageContextLoginRetriveProfileError,
								ErrorCodes.RegistrationLoginRetriveProfileError);
					}

				});
			} else {
				// When the server has no profile to retrieve, the screen is reopened in profile
				// mode so the user can create one. FLAG_ACTIVITY_CLEAR_TOP closes any activities
				// above an existing instance in the task.
				Intent intent = new Intent(RegistrationActivity.this,
						RegistrationActivity.class);
				intent.putExtra("context",
						RegistrationContext.RegistrationContextProfile);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} catch (JSONException e) {
			error(e);
			fadeOut(findViewById(R.id.registration_loader), 500);
			showErrorAlertMessage(
					DialogActivity.DialogType.DialogMessageContextLoginError,
					ErrorCodes.GenericError);
		}

	}

	/*
	 * REGISTER STAGE 1
	 */
	private void setupRegistrationStage1() {

		// Stage 1 collects gender, names, birth date, country and county, and stores them in the
		// app for stage 2 to send.
		String headerLbl = "";
		if (getApp().isOnBoard()) {
			headerLbl = "registration_page_virtualplaza_reg_title";
		} else {
			headerLbl = "signup_btn";
		}

		setHeader(headerLbl, 0, R.drawable.ico_close);

		setSize(R.id.registration_3_subtitle_container, 640, 96);
		findViewById(R.id.registration_3_subtitle_btn).setVisibility(View.GONE);
		AppLabel label = (AppLabel) findViewById(R.id.registration_3_subtitle);
		String subtitle = "";
		if (getApp().isOnBoard()) {
			subtitle = "registration_title_personal_data_onboard";
		} else {
			subtitle = "registration_title_personal_data";
		}

		label.setLabelKey(this, subtitle,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		label.setup(this);

		ViewGroup stage = (ViewGroup) findViewById(R.id.registration_3_stage);
		addAppLabel(stage, "registration_register_page_intro_text",
				AppLabel.AppLabelStyle.AppLabelChatVoipAzureLight, 20, 30);

		// The gender list is built locally from two translated entries. Position 0 maps to "M" and
		// any other position maps to "F" when the form is saved.
		JSONArray array = new JSONArray();

		try {
			JSONObject dict = new JSONObject();
			dict.put("DisplayName", getApp().tr("registration_gender_mr"));
			array.put(dict);

			dict = new JSONObject();
			dict.put("DisplayName", getApp().tr("registration_gender_mrs"));
			array.put(dict);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		BaseAdapter adapter = getSpinnelListAdapter(array, "DisplayName");
		final Spinner genderInput = addDropDownList(stage,
				"registration_gender_title", adapter, 20, 30);

		input1 = addInput(stage, "registration_first_name",
				InputType.TYPE_CLASS_TEXT, 20, 30);
		input2 = addInput(stage, "registration_surname",
				InputType.TYPE_CLASS_TEXT, 20, 30);

		inputDate = addInputTimePicker(stage,
				"registration_page_virtualplaza_reg_label_3", 20, 30);

		// The latest selectable birth date is yesterday, counted from the current day.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		UIUtils.setupMaxDaySelectable(inputDate, cal);

		adapter = getSpinnelListAdapter(getApp().getCountryList(), "DisplayName");
		final Spinner countryInput = addDropDownList(stage,
				"registration_country", adapter, 20, 30);
		// The county spinner starts with no adapter, and the row two levels above it is hidden
		// with INVISIBLE, which still keeps its space. It is shown once a county list arrives.
		final Spinner cityInput = addDropDownList(stage,
				"registration_county", null, 20, 30);
		((ViewGroup)cityInput.getParent().getParent()).setVisibility(View.INVISIBLE);

		// Set to true before the listener is attached, so the first selection event already loads
		// counties.
		cityInputInitilized = true;
		countryInput.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (cityInputInitilized) {
					fadeIn(findViewById(R.id.spinner), 500);
					// Each item is a JSONObject from getCountryList. Its "Culture" and
					// "CountryCode" fields are placed in the county request URL.
					JSONObject o = (JSONObject) arg0
							.getItemAtPosition(arg2);
					try {
						String url = getApp().getUrl(
								"GetCountyListForCountry?culture="
										+ o.getString("Culture")
										+ "&countryCode="
										+ o.getString("CountryCode"));
						Log.e(TAG,url);
						getApp().exec(
								RegistrationActivity.this,
								new WsCallTask(RegistrationActivity.this,
										url) {

									@Override
									public void onValidJSON(
											JSONObject responseJSON,
											ErrorCodes errorCode,
											String errorMessageKey,
											JSONObject dataJSON,
											JSONArray dataArrayJSON)
													throws JSONException {

										// The reply array becomes the county adapter, using
										// "DisplayName" as the shown text. The hidden row is then
										// made visible.
										BaseAdapter adapter = getSpinnelListAdapter(
												dataArrayJSON, "DisplayName");
										cityInput.setAdapter(adapter);
										fadeOut(findViewById(R.id.spinner),
												500);
										((ViewGroup)cityInput.getParent().getParent()).setVisibility(View.VISIBLE);
									}

									@Override
									public void onError(Exception e) {
										// On a failed county request only the error is logged. The
										// county row stays in whatever state it had before.
										error(e);
									}
								});

					} catch (JSONException e) {
						error(e);
					}

				} else {
					cityInputInitilized = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		errorLabel = addAppLabel(stage, "",
				AppLabelStyle.AppLabelAlertRedText, 20, 30);

		continueBtn = UIUtils.addBtn(this, R.color.bg_header_blue,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
				"registration_page_virtualplaza_reg_ok_btn", 190, 30, 260, 80);
		continueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetFieldUi();
				// Drop-down backgrounds are reset separately because resetFieldUi only handles the
				// text inputs.
				countryInput
				.setBackgroundResource(R.drawable.bg_dropdownlist_blue);
				cityInput.setBackgroundResource(R.drawable.bg_dropdownlist_blue);
				inputDate.clearFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);

				ErrorCodes typeError = ErrorCodes.Success;

				// The checks run from the bottom of the form up, so the topmost missing field
				// decides the message. A missing county also marks the country red, because the
				// county list depends on the country.
				if (cityInput.getSelectedItem() == null) {
					cityInput.setBackgroundResource(R.drawable.bg_dropdownlist_red);
					countryInput.setBackgroundResource(R.drawable.bg_dropdownlist_red);
					typeError = ErrorCodes.RegistrationRegisterCityEmpty;
				}
				if (countryInput.getSelectedItem() == null) {
					countryInput
					.setBackgroundResource(R.drawable.bg_dropdownlist_red);
					typeError = ErrorCodes.RegistrationRegisterCountryEmpty;
				}
				if (input2.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterSurnameEmpty;
					input2.setBackgroundResource(R.drawable.input_bg_red);
				}
				if (input1.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterFirstNameEmpty;
					input1.setBackgroundResource(R.drawable.input_bg_red);
				}
				if (genderInput.getSelectedItem() == null) {
					typeError = ErrorCodes.RegistrationRegisterGenderEmpty;
					genderInput.setBackgroundResource(R.drawable.input_bg_red);
				}

				if (!typeError.equals(ErrorCodes.Success)) {

					showFieldError(typeError);

				} else {

					String birthDate = null;
					try {

						// DatePicker months are zero-based, so 1 is added. For example, the
						// default picker date (1950, 1, 1) builds "1/2/1950", which is formatted
						// as "1950-02-01". A parse failure leaves birthDate null.
						birthDate = Datetime
								.parseDate(
										inputDate.getDayOfMonth()
										+ "/"
										+ (inputDate.getMonth() + 1)
										+ "/"
										+ inputDate.getYear(),
										"d/M/y", "en").format(
												"yyyy-MM-dd");
					} catch (Exception e) {
						birthDate = null;
					}

					try {

						// Step 1 values live only in the app object until stage 2 sends them. The
						// county is stored by its "CountyCode" field.
						getApp().setRegistrationDateOfBirth(birthDate);
						getApp().setRegistrationGender(
								genderInput.getSelectedItemPosition() == 0 ? "M" : "F");
						getApp().setRegistrationName(
								input1.getText().toString());
						getApp().setRegistrationSurname(
								input2.getText().toString());
						getApp().setRegistrationCountry(
								((JSONObject) countryInput
										.getSelectedItem())
										.getString("CountryCode"));
						getApp().setRegistrationCity(
								((JSONObject) cityInput
										.getSelectedItem())
										.getString("CountyCode"));

						// Moves to step 2 by opening a new instance with the step extra and
						// finishing this one, so back from step 2 goes through
						// registrationGoToPreviousStep rather than the task stack.
						Intent intent = new Intent(
								RegistrationActivity.this,
								RegistrationActivity.class);
						intent.putExtra("context",
								RegistrationContext.RegistrationContextRegister);
						intent.putExtra("registration_step", 2);
						startActivity(intent);
						finish();

					} catch (JSONException e) {
						error(e);
					}

				}
			}
		});

	}
	private void setupRegistrationStage2Board(){
		// The on-board registration form asks for badge number, cabin (Costa/Ibero only), an
		// optional email, birth date, password and confirmation.
		String headerLbl = "";
		if (getApp().isOnBoard()) {
			headerLbl = "registration_page_virtualplaza_reg_title";
		} else {
			headerLbl = "signup_btn";
		}

		setHeader(headerLbl, 0, R.drawable.ico_close);
		
		AppLabel label = (AppLabel) findViewById(R.id.registration_3_subtitle);
		String valor_label = getApp().isOnBoard() ? "registration_title_personal_data_onboard":"registration_title_step2_ashore";
		label.setLabelKey(this, valor_label, AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		label.setup(this);

		setSize(R.id.registration_3_subtitle_container, 640, 96);
		findViewById(R.id.registration_3_subtitle_btn).setVisibility(View.GONE);


		ViewGroup stage = (ViewGroup) findViewById(R.id.registration_3_stage);
		addAppLabel(stage, "registration_register_page_intro_text",
				AppLabel.AppLabelStyle.AppLabelChatVoipAzureLight, 20, 30);

		// The badge number accepts digits only.
		input1 = addInput(stage, "registration_page_virtualplaza_reg_label_1",
				InputType.TYPE_CLASS_NUMBER, 20, 30);

		if (isCosta() || isIbero()) {
			input2 = addInput(stage,
					"registration_page_virtualplaza_reg_label_2",
					InputType.TYPE_CLASS_TEXT, 20, 30);
		}

		// Kept in a final local rather than a field, because only this method's listener reads it.
		final EditText inputEmail = addInput(stage,
				"registration_page_virtualplaza_reg_label_email",
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 20, 30);


		inputDate = addInputTimePicker(stage,
				"registration_page_virtualplaza_reg_label_3", 20, 30);
		Calendar max = Calendar.getInstance();
		max.add(Calendar.DAY_OF_MONTH, -1);
		UIUtils.setupMaxDaySelectable(inputDate, max);

		input3 = addInput(stage,
				"registration_page_virtualplaza_reg_label_4",
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, 20, 30);
		input4 = addInput(stage,
				"registration_page_virtualplaza_reg_label_5",
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, 20, 30);
		log(inputDate.toString());
		log(input4.toString());

		errorLabel = addAppLabel(stage, "",
				AppLabelStyle.AppLabelAlertRedText, 20, 30);

		continueBtn = UIUtils.addBtn(this, R.color.bg_header_blue,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
				"registration_page_virtualplaza_reg_btn", 190, 30, 260, 80);

		continueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetFieldUi();
				inputDate.clearFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input3.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input4.getWindowToken(), 0);

				ErrorCodes typeError = ErrorCodes.Success;

				if (input4.getText().toString().length() == 0) {
					input4.setBackgroundResource(R.drawable.input_bg_red);
					typeError = ErrorCodes.RegistrationRegisterConfirmPasswordEmpty;
				}

				if (input3.getText().toString().length() == 0) {
					input3.setBackgroundResource(R.drawable.input_bg_red);
					typeError = ErrorCodes.RegistrationRegisterPasswordEmpty;

				}
				// The email is optional here. It is checked for format only when something was
				// typed.
				if (inputEmail.getText().toString().length() > 0
						&& (!Utils.isEmailValid(inputEmail.getText()
								.toString()))) {
					inputEmail.setBackgroundResource(R.drawable.input_bg_red);
					typeError = ErrorCodes.RegistrationRegisterEmailWrong;
				}

				// Checked last, so an empty badge number replaces any other message.
				if (input1.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterCostaCardEmpty;
					input1.setBackgroundResource(R.drawable.input_bg_red);
				}

				if (!typeError.equals(ErrorCodes.Success)) {
					showFieldError(typeError);

				} else {

					String password = input3.getText().toString();
					String confirmPassword = input4.getText().toString();
					String badgeNumber = input1.getText().toString();
					String cabinNumber = input2.getText().toString();
					String birthDate = "";
					try {
						birthDate = Datetime
								.parseDate(
										inputDate.getDayOfMonth()
										+ "/"
										+ (inputDate.getMonth() + 1)
										+ "/"
										+ inputDate.getYear(),
										"d/M/y", "en").format(
												"yyyy-MM-dd");
					} catch (Exception e) {
						birthDate = null;
					}

					// A password made only of whitespace counts as empty. A mismatch with the
					// confirmation marks both fields red and uses a single message.
					if (password == null
							|| password.trim().length() == 0
							|| !password.equals(confirmPassword)) {

						input3.setBackgroundResource(R.drawable.input_bg_red);
						input4.setBackgroundResource(R.drawable.input_bg_red);
						showFieldError(ErrorCodes.RegistrationRegisterPasswordNotMatch);

					} else {

						String macAddress = getApp().getMacAddress();
						log("start registration with mac adress: " + macAddress);
						try {
							// Badge, cabin, birth date and MAC address are appended as they are.
							// The password goes through encodeData, the email through URLEncoder
							// with UTF-8, and the device name through the app's encodeData.
							String url = getApp().getUrl(
									"Register?badgeNumber="
											+ badgeNumber + "&cabinNumber="
											+ cabinNumber + "&birthDate="
											+ birthDate + "&password="
											+ encodeData(password) + "&email="
											+ URLEncoder.encode(inputEmail.getText().toString(), "UTF-8")+"&macAddress="
											+ macAddress + "&model="
											+ getApp().encodeData(getApp().getDeviceName())
											);
							
							// The password is stored before the request. On success it is stored
							// again, together with the badge number as the user name.
							getApp().setPassword(password);

							fadeIn(findViewById(R.id.registration_loader),
									500);

							getApp().exec(
									RegistrationActivity.this,
									new WsCallTask(RegistrationActivity.this,
											url) {

										@Override
										public void onValidJSON(
												JSONObject responseJSON,
												ErrorCodes errorCode,
												String errorMessageKey,
												JSONObject dataJSON,
												JSONArray dataArrayJSON)
														throws JSONException {
											try {
												log("response ="
														+ responseJSON.toString());
												// The server's error code decides between the
												// registration-ok dialog and the register error
												// dialog. In both cases the finally block hides the
												// loader.
												if (errorCode
														.equals(ErrorCodes.Success)) {
													getApp().setUserName(
															badgeNumber);
													getApp().setPassword(
															password);
													getApp().setUserData(
															dataJSON);

													log("cabinNumber: "
															+ cabinNumber);
													log("userData: "
															+ dataJSON
															.toString());

													showErrorAlertMessage(
															DialogType.DialogMessageContextRegistrationOk,
															ErrorCodes.Success);
												} else {
													showErrorAlertMessage(
															DialogType.DialogMessageContextRegistrationRegisterError,
															errorCode,
															errorMessageKey);
												}

											} finally {

												fadeOut(findViewById(R.id.registration_loader),
														500);
											}
										}

										@Override
										public void onError(Exception e) {
											error(e);
											fadeOut(findViewById(R.id.registration_loader),
													500);
											showSomethingWentWrong(RegistrationContext.RegistrationContextRegister);

										}
									});

						} catch (UnsupportedEncodingException e) {
							error(e);
						}

					}

				}

			}
		});
		setPadding(stage, 0, 0, 0, 20);
	}
	/*
	 * REGISTER STAGE 2
	 */
	private void setupRegistrationStage2() {
		// The off-board stage 2 asks for email, password and confirmation. It then registers with
		// these together with the step 1 values stored in the app.
		String headerLbl = "";
		if(getApp().isOnBoard()){
			headerLbl="registration_page_virtualplaza_reg_title";
		}else{
			headerLbl="signup_btn";
		}

		setHeader(headerLbl, 0, R.drawable.ico_close);
		setSize(R.id.registration_3_subtitle_container, 640, 96);
		findViewById(R.id.registration_3_subtitle_btn).setVisibility(
				View.GONE);
		AppLabel label = (AppLabel) findViewById(R.id.registration_3_subtitle);
		label.setLabelKey(this,getApp().isOnBoard()?"registration_title_personal_data_onboard":"registration_title_step2_ashore",
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		label.setup(this);

		ViewGroup stage = (ViewGroup) findViewById(R.id.registration_3_stage);
		addAppLabel(stage, "registration_register_page_intro_text",
				AppLabel.AppLabelStyle.AppLabelChatVoipAzureLight, 20, 30);

		input1 = addInput(stage,
				"registration_page_virtualplaza_reg_label_email",
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 20, 30);
		input2 = addInput(stage,
				"registration_page_virtualplaza_reg_label_4",
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, 20, 30);

		input3 = addInput(stage,
				"registration_page_virtualplaza_reg_label_5",
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, 20, 30);

		errorLabel = addAppLabel(stage, "",
				AppLabelStyle.AppLabelAlertRedText, 20, 30);

		continueBtn = UIUtils.addBtn(this, R.color.bg_header_blue,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
				"registration_page_virtualplaza_reg_btn", 190, 30, 260, 80);
		continueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetFieldUi();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input2.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(input3.getWindowToken(), 0);

				ErrorCodes typeError = ErrorCodes.Success;

				if (input3.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterConfirmPasswordEmpty;
					input3.setBackgroundResource(R.drawable.input_bg_red);

				}

				if (input2.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterPasswordEmpty;
					input2.setBackgroundResource(R.drawable.input_bg_red);

				}
				// The empty check runs after the format check, so an empty email always shows
				// EmailEmpty.
				if (!Utils.isEmailValid(input1.getText().toString())) {
					typeError = ErrorCodes.RegistrationRegisterEmailWrong;
					input1.setBackgroundResource(R.drawable.input_bg_red);
				}
				if (input1.getText().toString().length() == 0) {
					typeError = ErrorCodes.RegistrationRegisterEmailEmpty;
					input1.setBackgroundResource(R.drawable.input_bg_red);
				}

				if (!typeError.equals(ErrorCodes.Success)) {
					showFieldError(typeError);
				} else {

					String password = input2.getText().toString();
					String confirmPassword = input3.getText().toString();
					if (password == null || password.trim().length() == 0
							|| !password.equals(confirmPassword)) {

						input2.setBackgroundResource(R.drawable.input_bg_red);
						input3.setBackgroundResource(R.drawable.input_bg_red);
						showFieldError(ErrorCodes.RegistrationRegisterPasswordNotMatch);
					} else {

						try {
							String params = "";

							// Gender, country, province and birth date are appended from the app
							// as stored. Names, email and password are URL-encoded with UTF-8.
							params += "gender=" + getApp().getRegistrationGender();
							params += "&firstname="
									+ URLEncoder.encode(getApp()
											.getRegistrationName(), "UTF-8");
							params += "&lastname="
									+ URLEncoder.encode(getApp()
											.getRegistrationSurname(), "UTF-8");
							params += "&country="
									+ getApp().getRegistrationCountry();
							params += "&province="
									+ getApp().getRegistrationCity();
							params += "&birthDate="
									+ getApp().getRegistrationDateOfBirth();

							params += "&email="
									+ URLEncoder.encode(input1.getText()
											.toString(), "UTF-8");
							params += "&password="
									+ URLEncoder.encode(input2.getText()
											.toString(), "UTF-8");

							fadeIn(findViewById(R.id.registration_loader),
									500);
							String url = getApp().getUrl(
									"Register?" + params);
							getApp().exec(
									RegistrationActivity.this,
									new WsCallTask(RegistrationActivity.this,
											url) {

										@Override
										public void onValidJSON(
												JSONObject responseJSON,
												ErrorCodes errorCode,
												String errorMessageKey,
												JSONObject dataJSON,
												JSONArray dataArrayJSON)
														throws JSONException {
											try {
												log("response ="
														+ responseJSON.toString());
												if (errorCode
														.equals(ErrorCodes.Success)) {
													// On success the email becomes the stored user name,
													// together with the password and the returned user
													// data.
													getApp().setUserName(
															input1.getText()
															.toString());
													getApp().setPassword(
															password);
													getApp().setUserData(
															dataJSON);

													log("userData: "
															+ dataJSON
															.toString());

													showErrorAlertMessage(
															DialogType.DialogMessageContextRegistrationOk,
															ErrorCodes.Success);
												} else {
													showErrorAlertMessage(
															DialogType.DialogMessageContextRegistrationRegisterError,
															errorCode,
															errorMessageKey);
												}
											} finally {
												fadeOut(findViewById(R.id.registration_loader),
														500);
											}
										}

										@Override
										public void onError(Exception e) {
											fadeOut(findViewById(R.id.registration_loader),
													500);

											showSomethingWentWrong(RegistrationContext.RegistrationContextRegister);
											error(e);

										}
									});

						} catch (UnsupportedEncodingException e) {
							error(e);
							showSomethingWentWrong(RegistrationContext.RegistrationContextRegister);
						}
					}

				}

			}
		});
		setPadding(stage, 0, 0, 0, 20);
	}

	/*
	 * REGISTER STAGE 3
	 */
	private void setupRegistrationStage3() {



		// Stage 3 only fetches the privacy settings first. The spinner stays visible until one of
		// the three callbacks runs.
		findViewById(R.id.registration_3_subtitle_btn).setVisibility(
				View.GONE);
		setSize(R.id.registration_3_subtitle_container, 640, 96);
		fadeIn(findViewById(R.id.spinner), 500);

		// The helper calls back through one of three callbacks. The first opens profile mode
		// directly. The second shows the privacy form, which on success also opens profile mode.
		// The third shows the "something went wrong" screen.
		getPrivacyHelper().getPrivacySettings(new CallBack() {
			@Override
			public boolean execute(Object... args) throws RuntimeException {
				fadeOut(findViewById(R.id.spinner), 500);
				Intent intent = new Intent(RegistrationActivity.this,
						RegistrationActivity.class);
				intent.putExtra("context",
						RegistrationContext.RegistrationContextProfile);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return false;
			}
		}, new CallBack() {

			@Override
			public boolean execute(Object... args) throws RuntimeException {

				AppLabel label = (AppLabel) findViewById(R.id.registration_3_subtitle);

				if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
					label.setLabelKey(
							RegistrationActivity.this,
							"registration_title_privacy_settings_onboard",
							AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
				} else {
					label.setLabelKey(
							RegistrationActivity.this,
							"registration_title_privacy_settings",
							AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
				}

				label.setup(RegistrationActivity.this);

				fadeOut(findViewById(R.id.spinner), 500);
				setupPrivacyView((ViewGroup) findViewById(R.id.registration_3_stage),
						// onsuccess
						new CallBack() {

							@Override
							public boolean execute(Object... args) throws RuntimeException {
								fadeOut(findViewById(R.id.spinner), 500);

								Intent intent = new Intent(
										RegistrationActivity.this,
										RegistrationActivity.class);
								intent.putExtra(
										"context",
										RegistrationContext.RegistrationContextProfile);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								return false;
							}
						},
						// onfail
						new CallBack() {

							@Override
							public boolean execute(Object... args) throws RuntimeException {
								fadeOut(findViewById(R.id.spinner), 500);
								showSomethingWentWrong(RegistrationContext.RegistrationContextRegister);
								return false;
							}
						});

				return false;
			}
		}, new CallBack() {

			@Override
			public boolean execute(Object... args) throws RuntimeException {
				fadeOut(findViewById(R.id.spinner), 500);
				showSomethingWentWrong(RegistrationContext.RegistrationContextRegister);
				return false;
			}
		});

	}

	private void showErrorAlertMessage(DialogType contextActivity,
			ErrorCodes errorType, String errorMessageKey) {

		// Opens DialogActivity over this screen without finishing it, passing the dialog context
		// and the ordinal of the error code.
		Intent intent = new Intent(
				this,
				com.selleto.costaintouch.DialogActivity.class)
		.putExtra("activityContext", contextActivity)
		.putExtra("type", errorType.ordinal());
		// The key is added only when present. The overload below always passes null.
		if (errorMessageKey != null) {
			intent.putExtra("ErrorMessageKey", errorMessageKey);
		}
		startActivity(intent);
	}

	@Deprecated
	private void showErrorAlertMessage(DialogType contextActivity,
			ErrorCodes errorType) {

		// Kept only as a shorthand that passes no server message key.
		showErrorAlertMessage(contextActivity, errorType, null);
	}

	public void checkBuyService() throws JSONException {

		// Reading the token can throw a JSONException, which is passed to the caller before the
		// spinner is shown.
		String authToken = getApp().getString_UserData_AuthToken();
		fadeIn(findViewById(R.id.spinner), 500);

		WebService.getInstance().check(authToken, new WebServiceResponse<CheckResponse>() {

			@Override
			public void onResponse(Error error, CheckResponse response) {
				try {
					// For Aida, two server flags choose the next screen. Service off and embarked
					// loads the products. Service on and embarked shows "finished". Not embarked
					// opens the blocked-login screen without finishing this one. Other brands
					// always get the "finished" dialog.
					if (isAida()) {
						if (!response.isServiceEnabled()) {

							if (response.isEmbarked()) {
								getProductList();
							} else {
								Intent intent = new Intent( getApplicationContext(), RegistrationActivity.class);
								intent.putExtra("context", RegistrationContext.RegistrationContextBlockedLogin);
								startActivity(intent);
							}
						} else {
							if (response.isEmbarked()) {
								showErrorAlertMessage(DialogType.DialogMessageContextLoginOrRegistrationFinished, ErrorCodes.RegistrationLoginOrRegisterFinished);
							} else {
								Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
								intent.putExtra("context", RegistrationContext.RegistrationContextBlockedLogin);
								startActivity(intent);
							}
						}
					} else {
						showErrorAlertMessage(DialogType.DialogMessageContextLoginOrRegistrationFinished, ErrorCodes.RegistrationLoginOrRegisterFinished);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					fadeOut(findViewById(R.id.spinner), 500);
				}
			}
		});
	}

	public void buyService(ProductPrice price) throws JSONException {

		String authToken = getApp().getString_UserData_AuthToken();
		fadeIn(findViewById(R.id.spinner), 500);

		// Code 0 opens the home screen. Any other code is turned into an ErrorCodes constant by
		// name for the buy error dialog. An unknown name or a null Error throws, the exception is
		// swallowed, and the spinner is still hidden.
		WebService.getInstance().buyVoip(authToken, price, new WebServiceResponse<Boolean>() {

			@Override
			public void onResponse(Error error, Boolean response) {
				try {
					if (error.getErrorCode() == 0) {
						goToHomeActivity();
					} else {
						ErrorCodes errorCode = ErrorCodes.valueOf(error.getErrorCodeString());
						showErrorAlertMessage(DialogType.DialogMessageContextBuyServiceError, errorCode);
					}
				} catch (Exception e) {
				} finally {
					fadeOut(findViewById(R.id.spinner), 500);
				}
			}

		});

	}

	public void getProductList() throws JSONException {

		String authToken = getApp().getString_UserData_AuthToken();
		String culture = getApp().getLang();

		fadeIn(findViewById(R.id.spinner), 500);

		// Only the first product in the list is used. An empty list throws on get(0), the
		// exception is swallowed silently, and the spinner is hidden.
		WebService.getInstance().getProductsList(authToken, culture, new WebServiceResponse<List<ProductPrice>>() {
			@Override
			public void onResponse(Error error, List<ProductPrice> response) {
				try {
					if (error.getErrorCode() == 0) {

						ProductPrice price = response.get(0);

						// The product's raw JSON is saved in the app, so the buy screen can
						// rebuild the price if the extra is lost.
						getApp().setServicePrice(new JSONObject(price.getJson_shadow()));
						Intent intent = new Intent(RegistrationActivity.this, RegistrationActivity.class);
						// A start-renew screen leads to the renew buy screen and any other mode
						// leads to the plain buy screen. The cancel and back handlers treat these
						// two differently.
						if (context == RegistrationContext.RegistrationContextStartBuyRenewService) {
							intent.putExtra("context", RegistrationContext.RegistrationContextBuyRenewService);
							intent.putExtra("price", price);
						} else {
							intent.putExtra("context", RegistrationContext.RegistrationContextBuyService);
							intent.putExtra("price", price);
						}

						startActivity(intent);

						finish();
					}
				} catch (Exception e) {
				} finally {
					fadeOut(findViewById(R.id.spinner), 500);
				}
			}
		});

	}

	public void goToHomeActivity() {
		// Opens AppLauncher and finishes this screen, so back from home does not return here.
		Intent intent = new Intent(this, AppLauncher.class);
		startActivity(intent);
		finish();
	}

	public void createProfile(final DialogType contextActivity) throws Exception {

		String authToken = getApp().getString_UserData_AuthToken();
		String countryCode = getApp().getString_UserProfileData_phoneCode();
		String phoneNumber = getApp().getString_UserProfileData_phone();
		String nickname = getApp().getString_UserProfileData_name();

		// Token, prefix and phone number are appended as they are. Device name, MAC and nickname
		// go through encodeData. isPublic is sent as 1 or 0.
		String params = "CreateProfile?authToken=" + authToken + "&isPublic="
				+ (getApp().userIsPublic() ? 1 : 0) + "&internationalPhonePrefix=" + countryCode + "&phoneNumber="
				+ phoneNumber + "&model=" + getApp().encodeData(getApp().getDeviceName()) + "&deviceId=" + getApp().encodeData(getApp().getMacAddress())
				+ "&nickname=" + getApp().encodeData(nickname);

		String url = getApp().getUrl(params);

		fadeIn(findViewById(R.id.registration_loader), 500);
		getApp().exec(this, new WsCallTask(this, url) {

			@Override
			public void onValidJSON(JSONObject responseJSON, ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON)
					throws JSONException {

				try {
					// On success the returned data replaces the user data. The session is then
					// written to shared preferences with a synchronous commit before
					// checkBuyService runs.
					if (errorCode.equals(ErrorCodes.Success)) {
						getApp().setUserData(dataJSON);
						if (getApp().getUserData() != null) {
							SharedPreferences.Editor editor = getApp().getSharedPreferences().edit();
							editor.putString("userData", getApp().getUserData().toString());
							editor.putString("userProfileData", getApp().getUserProfileData().toString());
							editor.putString("password", getApp().getPassword());
							editor.putString("userName", getApp().getUserName());

							editor.commit();
							checkBuyService();
						}
					} else {
						// A server-side failure logs the full reply and shows the dialog type
						// given by the caller, with the server's error code and message key.
						Log.e("registration error=", responseJSON.toString());
						fadeOut(findViewById(R.id.registration_loader), 500);
						showErrorAlertMessage(contextActivity, errorCode, errorMessageKey);
					}
				} catch (Exception e) {
					fadeOut(findViewById(R.id.registration_loader), 500);
					showErrorAlertMessage(contextActivity, ErrorCodes.GenericError);
				}

			}

			@Override
			public void onError(Exception e) {
				fadeOut(findViewById(R.id.registration_loader), 500);
				showErrorAlertMessage(contextActivity, ErrorCodes.GenericError);
				error(e);

			}
		});

	}

	public Spinner addDropDownList(ViewGroup parent, String labelKey,
			BaseAdapter adapter, int x, int y) {

		// Inflated without a parent and added to the stage before sizing, so each call appends one
		// row below the earlier ones.
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.app_drop_down_list, null);

		parent.addView(viewGroup);

		// The label sits 10 units to the right of x at a height of 40. The spinner box below it is
		// 600 by 80 with no top offset.
		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_ddl_label_container), x + 10, y, 580, 40);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_ddl_label);
		label.setLabelKey(this, labelKey, AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
		label.setup(this);

		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_ddl_container), x, 0, 600, 80);

		Spinner input = (Spinner) viewGroup.findViewById(R.id.app_ddl);
		// The adapter may be null, as for the county spinner, and can be set later.
		input.setAdapter(adapter);

		return input;
	}

	public EditText addInput(ViewGroup parent, String labelKey, int inputType,
			int x, int y) {

		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.app_input, null);

		parent.addView(viewGroup);

		setFrame(
				(ViewGroup) viewGroup.findViewById(R.id.app_input_label_container),
				x + 10, y, 580, 40);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_input_label);
		label.setLabelKey(this, labelKey,
				AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
		label.setup(this);

		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_input_container),
				x, 0, 600, 80);

		EditText editText = (EditText) viewGroup.findViewById(R.id.app_input);
		// The caller's flags decide the keyboard and masking, for example TYPE_CLASS_TEXT combined
		// with TYPE_TEXT_VARIATION_PASSWORD for password fields.
		editText.setInputType(inputType);

		return editText;
	}

	public AppLabel addAppLabel(ViewGroup parent, String labelKey,
			AppLabelStyle style, int x, int y) {

		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.app_label, null);

		parent.addView(viewGroup);

		// Labels use a 580 by 60 frame offset by 10 from x. Passing an empty key gives a
		// placeholder such as errorLabel.
		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_label_container),
				x + 10, y, 580, 60);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_label);
		label.setLabelKey(this, labelKey, style);
		label.setup(this);

		return label;
	}

	@SuppressLint("NewApi")
	public DatePicker addInputTimePicker(ViewGroup parent, String labelKey,
			int x, int y) {

		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.app_input_datetime, null);

		parent.addView(viewGroup);

		setFrame(
				(ViewGroup) viewGroup.findViewById(R.id.app_input_label_container),
				x + 10, y, 580, 40);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_input_label);
		label.setLabelKey(this, labelKey,
				AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
		label.setup(this);

		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_input_container),
				x, 0, 600, 250);

		DatePicker datepicker = (DatePicker) viewGroup
				.findViewById(R.id.app_input);
		// The calendar view can only be hidden on API 11 and above, which leaves the spinner-style
		// date fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datepicker.setCalendarViewShown(false);
		}
		// Months are zero-based, so this default is 1 February 1950.
		datepicker.updateDate(1950, 1, 1);

		return datepicker;
	}

	public AppLabel addLinkButton(ViewGroup parent, String labelKey,
			String labelButtonKey, int x, int y) {

		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.app_link_button, null);

		parent.addView(viewGroup);

		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_link_label_container), x + 10, y, 580, 50);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_link_label);
		label.setLabelKey(this, labelKey, AppLabel.AppLabelStyle.AppLabelStyleMessageBodyItalic);
		label.setup(this);

		setFrame((ViewGroup) viewGroup.findViewById(R.id.app_link_button_container), x, 0, 600, 50);
		AppLabel linkLabel = (AppLabel) viewGroup.findViewById(R.id.app_link_button);
		// Returns the underlined link label so the caller can attach its own click handler.
		linkLabel.setUnderline(true);
		linkLabel.setLabelKey(this, labelButtonKey, AppLabel.AppLabelStyle.AppLabelStyleMessageTitle);
		linkLabel.setup(this);

		return linkLabel;
	}

	private void setupTermsAndConditions(final RegistrationContext nextContext) {

		ViewGroup stage = (ViewGroup) findViewById(R.id.registration_1_stage);

		addAppLabel(stage, "registration_page_loading_ok_1",
				AppLabelStyle.AppLabelChatVoipAzureLight, 20, 40);
		addAppLabel(stage, "registration_page_loading_ok_2",
				AppLabelStyle.AppLabelChatVoipAzureLight, 20, 100);
		final CheckBox cb = UIUtils.addCheckboxHorizontal(this, stage,
				"registration_page_loading_ok_3",
				AppLabel.AppLabelStyle.AppLabelBlackLinkText, 20, 30, 600, 96);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				toggleTermsAndConditionsCheckbox(isChecked);

			}
		});

		// Tapping the checkbox text opens the terms dialog instead of toggling the box.
		stage.findViewById(R.id.input_checkbox_label).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						showTermsAndConditions(v);

					}
				});
		continueBtn = UIUtils.addBtn(
				this,
				R.color.bg_header_blue,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal,
				stage,
				"registration_page_virtualplaza_reg_ok_btn",
				190,
				30,
				260,
				80);
		continueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is also disabled while the box is unchecked. This check means a click
				// counts only once the terms are accepted.
				if (cb.isChecked()) {
					Intent intent = new Intent(RegistrationActivity.this,
							RegistrationActivity.class);
					intent.putExtra("context", nextContext);
					startActivity(intent);
					finish();
				}

			}
		});

		// The toggle is called directly because CompoundButton notifies its listener only on a
		// change, and the box is already unchecked.
		cb.setChecked(false);
		toggleTermsAndConditionsCheckbox(false);

	}

	private void setupProfile() {

		LinearLayout stage = (LinearLayout) findViewById(R.id.registration_3_stage);

		// The profile layout is inflated into the stage, and ChatVoipSettingsProfileViewHelper
		// wires its fields to the continue button.
		ViewGroup tempView = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.settings_chat_e_voip_profile, null);
		stage.addView(tempView);

		continueBtn = UIUtils.addBtn(this, R.color.bg_header_blue,
				AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
				"registration_page_loading_ok_btn", 190, 30, 260, 80);

		ChatVoipSettingsProfileViewHelper profileUi = new ChatVoipSettingsProfileViewHelper(
				this);
		profileUi.setupChatVoipProfileView(true, stage, continueBtn,
				new CallBack() {

					// Runs when the helper accepts the form, and starts the CreateProfile request
					// with the profile-error dialog context.
					@Override
					public boolean execute(Object... args) throws RuntimeException {
						try {
							createProfile(DialogType.DialogMessageContextRegistrationProfileError);
						} catch (Exception e) {
							error(e);
						}
						return false;
					}
				});

		setPadding(stage, 0, 0, 0, 10);

	}

	public void toggleTermsAndConditionsCheckbox(boolean isChecked) {
		// Alpha 127 is about half of 255, which dims the disabled button.
		if (isChecked) {
			continueBtn.setEnabled(true);
			continueBtn.getBackground().setAlpha(255);
		} else {
			continueBtn.setEnabled(false);
			continueBtn.getBackground().setAlpha(127);
		}
	}

	public void showTermsAndConditions(View view) {

		UIUtils.showCustomAlertDialog(
				this,
				"terms_and_conditions_title",
				getApp().isOnBoard() ? "terms_and_conditions_body"
						: "terms_and_conditions_body_ashore");
	}

	@Override
	public void onHeaderBtn1(View view) {

		// The left header button acts only in login-type and terms modes. In every other mode it
		// does nothing.
		if (context == RegistrationContext.RegistrationContextLogin
				|| context == RegistrationContext.RegistrationContextBlockedLogin
				|| context == RegistrationContext.RegistrationContextBlockedLoginInit
				|| context == RegistrationContext.RegistrationContextAidaRenewLogin
				|| context == RegistrationContext.RegistrationContextTermsAndConditions) {

			registrationFailedGoToWelcome();

		}
	}
	
	private void registrationGoToPreviousStep(){

		// Step 1 resets to the welcome screen. On-board step 2 resets to login, because on board
		// step 1 falls through to the badge form. On-shore step 2 clears the stage 1 values and
		// restarts at step 1. Step 3 clears the credentials and returns to step 2.
		if(1 == registration_step){
			registrationFailedGoToWelcome();

		}else if(2 == registration_step && (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard)){
			registrationFailedGoToLogin();

		}else if(2 == registration_step && (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore)){

			getApp().setRegistrationGender("");
			getApp().setRegistrationName("");
			getApp().setRegistrationSurname("");
			getApp().setRegistrationDateOfBirth("");
			getApp().setRegistrationCountry("");
			getApp().setRegistrationCity("");

			Intent intent = new Intent(RegistrationActivity.this, RegistrationActivity.class);
			intent.putExtra("context", RegistrationContext.RegistrationContextRegister);
			startActivity(intent);
			finish();

		}else if(3 == registration_step){ 
			getApp().setUserData(null);
			getApp().setUserName("");
			getApp().setPassword("");

			Intent intent = new Intent(RegistrationActivity.this, RegistrationActivity.class);
			intent.putExtra("context", RegistrationContext.RegistrationContextRegister);
			intent.putExtra("registration_step", 2);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onBackPressed() {

		// The order of these checks matters. Aida renew falls back to the default back behaviour
		// before the general renew branch can send it home.
		if (isAida() && context == RegistrationContext.RegistrationContextBuyRenewService) {
			super.onBackPressed();
			return;
		} else if (context == RegistrationContext.RegistrationContextBuyRenewService || context == RegistrationContext.RegistrationContextStartBuyRenewService || context == RegistrationContext.RegistrationContextBlockedLogin
				|| context == RegistrationContext.RegistrationContextAidaRenewLogin) {
			goToHomeActivity();
			return;
		} else if (context == RegistrationContext.RegistrationContextTermsAndConditions || context == RegistrationContext.RegistrationContextLogin) {
			registrationFailedGoToWelcome();
		} else if (context == RegistrationContext.RegistrationContextRegister) {
			
			registrationGoToPreviousStep();
			
		} else {
			// Profile, plain buy and BlockedLoginInit all reset to the login screen.
			registrationFailedGoToLogin();
		}

		// Reached by every branch except the two early returns.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onHeaderBtn2(View view) {

		// The close button resets to the welcome screen in terms, login and register modes. In
		// renew and blocked modes it only finishes for Aida and goes home for other brands.
		if (context == RegistrationContext.RegistrationContextTermsAndConditions
				|| context == RegistrationContext.RegistrationContextLogin
				|| context == RegistrationContext.RegistrationContextRegister) {
			registrationFailedGoToWelcome();
		} else if (context == RegistrationContext.RegistrationContextBuyRenewService
				|| context == RegistrationContext.RegistrationContextStartBuyRenewService || context == RegistrationContext.RegistrationContextBlockedLogin
				|| context == RegistrationContext.RegistrationContextAidaRenewLogin) {
			if (isAida()) {
				finish();
			} else {
				goToHomeActivity();
			}
		} else {
			registrationFailedGoToWelcome();
		}

	}

	@Override
	protected void onDestroy() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After one second, on the UI thread, the user photo is refreshed from the app unless an
		// image pick has just started. If the current layout has no user_photo view, the exception
		// is ignored.
		setTimeout(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// Skips one refresh so the photo being picked is not overwritten, and
							// clears the flag for the next resume.
							if (changingImage) {
								changingImage = false;
							} else {
								setImage(getApp().getMyPhoto());
							}
						} catch (Exception ignore) {
						}

					}
				});

			}
		}, 1000);

	}

	private void setImage(Bitmap b) {
		((ImageView) findViewById(R.id.user_photo)).setImageBitmap(b);
	}

	private boolean changingImage = false;

	public void openImageIntent() {
		changingImage = true;
		// The timestamp gives each capture its own temporary file name.
		getApp().setTempMeFileName("temp_me" + System.currentTimeMillis() + ".jpg");
		ImagePicker.openImageIntent(this, getApp().getAbsolutePathToTempMeFile());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Cancelled or failed results are ignored. Pick and crop results both update the
		// user_photo view.
		if(resultCode == RESULT_OK) {
			if(requestCode == ImagePicker.IMAGE_PICKER_RESULT) {
				ImagePicker.onImagePicked(this, data, (ImageView) findViewById(R.id.user_photo));
			} else if(requestCode == ImagePicker.IMAGE_CROP_RESULT) {
				ImagePicker.onImageCropped(this, data, (ImageView) findViewById(R.id.user_photo));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		// Portrait is requested again on every start, because back and destroy switch the
		// orientation to sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onStart();
	}

	private void registrationFailedGoToWelcome() {
		try {
			// A failed database reset is logged, and the session is still cleared.
			db().resetDb();
		} catch (Exception e) {
			error(e);
		}
		getApp().setUserData(null);
		getApp().saveUserData();
		Intent start = new Intent(RegistrationActivity.this, IntroActivity.class);
		// Opens IntroActivity at its start page and finishes, so this screen is not left on the
		// back stack.
		start.putExtra("introStartPage", true);
		startActivity(start);
		finish();

	}

	private void registrationFailedGoToLogin() {

		// Clears more than the welcome reset does: profile data, credentials and all stored step 1
		// values. The login screen then opens with no leftover state.
		getApp().setUserData(null);
		getApp().saveUserData();
		getApp().setUserProfileData(null);
		getApp().saveUserProfileData();
		getApp().setUserName(null);
		getApp().setPassword(null);

		getApp().setRegistrationGender("");
		getApp().setRegistrationName("");
		getApp().setRegistrationSurname("");
		getApp().setRegistrationDateOfBirth("");
		getApp().setRegistrationCountry("");
		getApp().setRegistrationCity("");

		Intent intent = new Intent(this, RegistrationActivity.class);
		intent.putExtra("context", RegistrationContext.RegistrationContextLogin);
		startActivity(intent);
		finish();

	}

	public void showSomethingWentWrong(RegistrationContext ctx) {
		final Intent wrongIntent = new Intent(this, WrongActivity.class);
		// Both values are sent as ordinals, so WrongActivity can return to the matching
		// registration mode.
		wrongIntent.putExtra("what", WrongFromWhat.RegistrationActivity.ordinal());
		wrongIntent.putExtra("registrationCtx", ctx.ordinal());
		// The switch is delayed by one second and posted to the UI thread, so fade-outs started
		// just before it can run first.
		setTimeout(new AbstractTask() {

			@Override
			public void execute() throws Exception {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startActivity(wrongIntent);
						finish();
					}
				});
			}
		}, 1000);
	}

	private void postRegistration() {
		// BlockedLogin goes straight home, and Aida renew-login moves to the start-renew check
		// without finishing. Every other login first resolves the privacy settings. Either
		// settings path then ends in canRetriveProfile, and the privacy form is built in the login
		// stage.
		if (context == RegistrationContext.RegistrationContextBlockedLogin) {
			goToHomeActivity();
		} else if (context == RegistrationContext.RegistrationContextAidaRenewLogin) {
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.putExtra("context", RegistrationContext.RegistrationContextStartBuyRenewService);
			startActivity(intent);
		} else {
			getPrivacyHelper().getPrivacySettings(new CallBack() {
				@Override
				public boolean execute(Object... args) throws RuntimeException {
					canRetriveProfile();
					return false;
				}
			}, new CallBack() {
				@Override
				public boolean execute(Object... args) throws RuntimeException {
					setupPrivacyView((ViewGroup) findViewById(R.id.registration_2_stage),
							// onsuccess
							new CallBack() {
						@Override
						public boolean execute(Object... args) throws RuntimeException {
							canRetriveProfile();
							return false;
						}
					},
					// onfail
					new CallBack() {
						@Override
						public boolean execute(Object... args) throws RuntimeException {
							fadeOut(findViewById(R.id.spinner), 500);
							showErrorAlertMessage(
									DialogType.DialogMessageContextLoginError,
									ErrorCodes.GenericError);
							return false;
						}
					});
					return false;
				}
			}, new CallBack() {
				@Override
				public boolean execute(Object... args) throws RuntimeException {
					fadeOut(findViewById(R.id.spinner), 500);
					showErrorAlertMessage(
							DialogType.DialogMessageContextLoginError,
							ErrorCodes.GenericError);
					return false;
				}
			});
		}
	}

}
