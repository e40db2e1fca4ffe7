/*
 * Builds a privacy-consent form inside a given container, then saves the user's choices to the
 * server. setupPrivacyView first calls getPrivacySettings, which stores the server response on the
 * app. setupPrivacyViewAfterGettingSettings then reads that stored JSON through
 * queryPrivacyBoolean to decide which consent flags and contact channels get a radio group and
 * what each one shows. The five RadioGroup fields link building the form to the continue handler:
 * null means the item was not shown, and the stored enabled value is sent for it instead. Saving
 * calls SetPrivacySettings, then Check, then fetches the settings again before success runs.
 */
package com.selleto.costaintouch;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.RegistrationActivity.ErrorCodes;
import com.selleto.gtap.utils.CallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyViewHelper {

	private CostaActivity costaActivity;
	private final String TAG = "PrivacyViewHelper";

	static final String K_FLAG_TDP = "TDP";
	static final String K_FLAG_IM = "IM";
	static final String K_FLAG_DAA = "DAA";
	static final String K_CHANNEL_PHONE = "Phone";
	static final String K_CHANNEL_EMAIL = "EMail";

	static final String K_VISIBLE_FLAGS = "VisibleFlags";
	static final String K_VISIBLE_CHANNELS = "VisibleChannels";
	static final String K_MANDATORY_FLAGS = "MandatoryFlags";
	static final String K_MANDATORY_CHANNELS = "MandatoryChannels";
	static final String K_ENABLED_FLAGS = "EnabledFlags";
	static final String K_ENABLED_CHANNELS = "EnabledChannels";
	static final String K_NOTSPECIFIED_FLAGS = "NotSpecifiedFlags";
	static final String K_NOTSPECIFIED_CHANNELS = "NotSpecifiedChannels";

	public PrivacyViewHelper(CostaActivity activity) {
		this.costaActivity = activity;
	}

	/**
	 * Shortcut to the app object that holds the stored privacy settings, the auth token and the
	 * service helpers.
	 */
	private CostaApp getApp() {
		return costaActivity.getApp();
	}

	/**
	 * Adds a padded form-style label for a text key directly to the stage and returns it so the
	 * caller can restyle it or attach a click handler.
	 */
	private AppLabel addStaticText(ViewGroup stage, String key) {
		AppLabel lbl = new AppLabel(this.costaActivity);
		lbl.setLabelKey(this.costaActivity, key, AppLabelStyle.AppLabelStyleFormLabel);
		lbl.setup(this.costaActivity);
		this.costaActivity.setPadding(lbl, 10, 5, 10, 5);
		stage.addView(lbl);
		return lbl;
	}

	/**
	 * Wraps the label in a FrameLayout so the margin goes on the container. The margin is set
	 * after the container is added to the stage, which gives it layout params to change.
	 */
	private AppLabel addStaticTextWithMargin(ViewGroup stage, String key, int l, int t, int r, int b) {
		FrameLayout container = new FrameLayout(this.costaActivity);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		AppLabel lbl = new AppLabel(this.costaActivity);
		lbl.setLabelKey(this.costaActivity, key, AppLabelStyle.AppLabelStyleFormLabel);
		lbl.setup(this.costaActivity);
		container.addView(lbl, lp);
		stage.addView(container);
		this.costaActivity.setMargin(container, l, t, r, b);
		return lbl;
	}

	/**
	 * Reads a boolean at d/Data/<collection>/<item> in the stored settings. A missing item gives
	 * false; a missing path or non-boolean value is logged, reported through the activity and also
	 * gives false. For example, if VisibleFlags is {"IM":true}, the IM query returns true and the
	 * TDP query returns false.
	 */
	private boolean queryPrivacyBoolean(String collection, String item) {
		boolean result = false;
		try {
			JSONObject privacyCollection = getApp().getPrivacySettings().getJSONObject("d").getJSONObject("Data")
					.getJSONObject(collection);
			if (privacyCollection.has(item) && privacyCollection.getBoolean(item))
				result = true;
		} catch (Exception e) {
			Log.e(TAG, "Error reading " + collection + "/" + item);
			costaActivity.error(e);
		}

		return result;
	}

	/**
	 * The same callback is passed for all three outcomes, so the form is built whether the server
	 * says to skip it, not to skip it, or fails. After a failure it uses whatever settings are
	 * already stored.
	 */
	public void setupPrivacyView(final ViewGroup stage, final CallBack success, final CallBack error) {

		CallBack nextStep = new CallBack() {

			@Override
			public boolean execute(Object... arg) throws RuntimeException {
				setupPrivacyViewAfterGettingSettings(stage, success, error);
				return false;
			}
		};

		getPrivacySettings(nextStep, nextStep, nextStep);
	}

	/**
	 * One group per flag or channel; each is null when its item is hidden, and the continue
	 * handler relies on that.
	 */
	private RadioGroup rgPhone, rgEmail, rgDAA, rgIM, rgTDP;

	public void setupPrivacyViewAfterGettingSettings(ViewGroup stage, final CallBack success, final CallBack error) {
		// Clears the stage so calling this again rebuilds the form instead of adding a second
		// copy.
		stage.removeAllViews();

		costaActivity.setPadding(stage, 20, 10, 20, 10);

		addStaticText(stage, "PrivacyDisclaimerHeader");
		AppLabel fullpolicyButton = addStaticText(stage, "PrivacyPolicyLink");
		fullpolicyButton.setUnderline(true);
		fullpolicyButton.setLabelKey(costaActivity, "PrivacyPolicyLink",
				AppLabelStyle.AppLabelStyleMessageTitle);
		fullpolicyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showFullPrivacyTextPopup(v);
			}
		});

		addStaticText(stage, "PrivacyDisclaimerFooter");

		// Resets the groups so none from an earlier build survives when its item is now hidden.
		rgPhone = null;
		rgEmail = null;
		rgDAA = null;
		rgIM = null;
		rgTDP = null;
		// Non-short-circuit | runs all three lookups, but the result is the same as with ||: true
		// if any flag is visible.
		boolean someFlagVisible = queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_TDP)
				| queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_IM) | queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_DAA);
		boolean someChannelVisible = queryPrivacyBoolean(K_VISIBLE_CHANNELS, K_CHANNEL_PHONE)
				| queryPrivacyBoolean(K_VISIBLE_CHANNELS, K_CHANNEL_EMAIL);

		if (someFlagVisible) {
			addStaticText(stage, "PrivacyIndividualFlagsHeader");

			// Flags are added in IM, TDP, DAA order, which is also the order checkNotSpecifiedOk
			// checks them.
			if (queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_IM)) {
				addStaticTextWithMargin(stage, "PrivacyTextIM", 10, 15, 10, 5);
				rgIM = addPrivacyRadioGroup(stage, "PrivacyConsentSingle", "PrivacyNoConsentSingle", 520, 90);
				setRadioGroupValue(rgIM, K_FLAG_IM, K_ENABLED_FLAGS, K_NOTSPECIFIED_FLAGS);
			}

			if (queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_TDP)) {
				addStaticTextWithMargin(stage, "PrivacyTextTDP", 10, 15, 10, 5);
				rgTDP = addPrivacyRadioGroup(stage, "PrivacyConsentSingle", "PrivacyNoConsentSingle", 520, 90);
				setRadioGroupValue(rgTDP, K_FLAG_TDP, K_ENABLED_FLAGS, K_NOTSPECIFIED_FLAGS);
			}

			if (queryPrivacyBoolean(K_VISIBLE_FLAGS, K_FLAG_DAA)) {
				addStaticTextWithMargin(stage, "PrivacyTextDAA", 10, 15, 10, 5);
				rgDAA = addPrivacyRadioGroup(stage, "PrivacyConsentSingle", "PrivacyNoConsentSingle", 520, 90);
				setRadioGroupValue(rgDAA, K_FLAG_DAA, K_ENABLED_FLAGS, K_NOTSPECIFIED_FLAGS);
			}
		}

		if (someChannelVisible) {
			addStaticTextWithMargin(stage, "PrivacyTextIntroBeContacted", 10, 15, 10, 5);

			rgEmail = null;
			rgPhone = null;
			// Channel groups use a channel-specific consent label but share the flag groups'
			// no-consent label.
			if (queryPrivacyBoolean(K_VISIBLE_CHANNELS, K_CHANNEL_EMAIL)) {
				rgEmail = addPrivacyRadioGroup(stage, "PrivacyContactedByEmail", "PrivacyNoConsentSingle", 520, 90);
				setRadioGroupValue(rgEmail, K_CHANNEL_EMAIL, K_ENABLED_CHANNELS, K_NOTSPECIFIED_CHANNELS);
			}

			if (queryPrivacyBoolean(K_VISIBLE_CHANNELS, K_CHANNEL_PHONE)) {
				rgPhone = addPrivacyRadioGroup(stage, "PrivacyContactedByTelephone", "PrivacyNoConsentSingle", 520,
						90);
				setRadioGroupValue(rgPhone, K_CHANNEL_PHONE, K_ENABLED_CHANNELS, K_NOTSPECIFIED_CHANNELS);
			}
		}

		Button continueBtn = UIUtils.addBtn(costaActivity, R.color.bg_header_blue,
				AppLabelStyle.AppLabelChatVoipWhiteNormal, stage,
				"registration_page_virtualplaza_reg_ok_btn", 350, 30, 260, 80);
		continueBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks run, but the unanswered-flag error is shown first. The mandatory
				// error appears only when every shown flag has an answer.
				String errorNotSpecifiedKey = checkNotSpecifiedOk();
				String errorMandatoryKey = checkMandatoryOk();
				if (errorNotSpecifiedKey != null) {
					Log.w(TAG, "View validation (NotSpecified) failed with error " + errorNotSpecifiedKey);
					UIUtils.showCustomAlertDialog(costaActivity, "privacySettings_missing_userchoice_title",
							errorNotSpecifiedKey);
				} else if (errorMandatoryKey != null) {
					Log.w(TAG, "View validation (Mandatory) failed with error " + errorMandatoryKey);
					UIUtils.showCustomAlertDialog(costaActivity, "privacySettings_mandatoryFieldNotSet_title",
							errorMandatoryKey);
				} else {
					try {
						// throws if the privacy settings lack the expected structure
						getApp().getPrivacySettings().getJSONObject("d").getJSONObject("Data");

						String param = "";
						param += "authToken=" + getApp().getString_UserData_AuthToken();

						// A shown group sends its current choice; a hidden group sends the stored
						// enabled value. For example, if TDP is hidden and EnabledFlags.TDP is
						// true, privacyTDP=Y is sent.
						if ((rgTDP != null && isRadioGroupAccepted(rgTDP))
								|| (rgTDP == null && queryPrivacyBoolean(K_ENABLED_FLAGS, K_FLAG_TDP)))
							param += "&privacyTDP=Y";
						else
							param += "&privacyTDP=N";

						if ((rgIM != null && isRadioGroupAccepted(rgIM))
								|| (rgIM == null && queryPrivacyBoolean(K_ENABLED_FLAGS, K_FLAG_IM)))
							param += "&privacyIM=Y";
						else
							param += "&privacyIM=N";

						if ((rgDAA != null && isRadioGroupAccepted(rgDAA))
								|| (rgDAA == null && queryPrivacyBoolean(K_ENABLED_FLAGS, K_FLAG_DAA)))
							param += "&privacyDAA=Y";
						else
							param += "&privacyDAA=N";

						if ((rgEmail != null && isRadioGroupAccepted(rgEmail))
								|| (rgEmail == null && queryPrivacyBoolean(K_ENABLED_CHANNELS, K_CHANNEL_EMAIL)))
							param += "&contactByEmail=Y";
						else
							param += "&contactByEmail=N";

						if ((rgPhone != null && isRadioGroupAccepted(rgPhone))
								|| (rgPhone == null && queryPrivacyBoolean(K_ENABLED_CHANNELS, K_CHANNEL_PHONE)))
							param += "&contactByPhone=Y";
						else
							param += "&contactByPhone=N";

						String url = getApp().getUrl("SetPrivacySettings?" + param);

						// Shows the spinner while the save request runs.
						costaActivity.fadeIn(costaActivity.findViewById(R.id.spinner), 500);
						getApp().exec(costaActivity, new WsCallTask(costaActivity, url) {
							@Override
							public void onError(Exception e) {
								costaActivity.error(e);
								error.execute();
							}

							@Override
							public void onProgress(int progress) throws Exception {
							}

							@Override
							protected void onValidJSON(JSONObject responseJSON, ErrorCodes errorCode,
									String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON)
											throws JSONException {
								// After a successful save, Check is called with the current token
								// to refresh the app's stored Check data.
								String authToken = getApp().getString_UserData_AuthToken();
								String url = getApp().getUrl("Check?AuthToken=" + authToken);

								getApp().exec(costaActivity, new WsCallTask(costaActivity, url) {

									@Override
									public void onError(Exception e) {
										// Success is reported even if Check fails, because the
										// save itself has already succeeded.
										success.execute();
									}

									@Override
									protected void onValidJSON(JSONObject responseJSON, ErrorCodes errorCode,
											String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON)
													throws JSONException {
										getApp().setCheckWs(responseJSON);
										// Fetches the settings again so the stored copy matches
										// what was saved. All three outcomes go to success, so the
										// result of this fetch doesn't change the outcome.
										getPrivacySettings(success, success, success);
									}

								});

							}
						});
					} catch (JSONException e) {
						costaActivity.error(e);
						error.execute();
					}

				}
			}

		});

	}

	/**
	 * Returns the message key for the first mandatory item, in TDP, IM, DAA, Email, Phone order,
	 * whose group is shown but not set to accept. An unanswered group counts as not accepted.
	 * Hidden items are never blocked.
	 */
	protected String checkMandatoryOk() {
		if (queryPrivacyBoolean(K_MANDATORY_FLAGS, K_FLAG_TDP) && rgTDP != null && !isRadioGroupAccepted(rgTDP))
			return "privacySettings_mandatoryFieldNotSet_message_Flag_" + K_FLAG_TDP;
		else if (queryPrivacyBoolean(K_MANDATORY_FLAGS, K_FLAG_IM) && rgIM != null && !isRadioGroupAccepted(rgIM))
			return "privacySettings_mandatoryFieldNotSet_message_Flag_" + K_FLAG_IM;
		else if (queryPrivacyBoolean(K_MANDATORY_FLAGS, K_FLAG_DAA) && rgDAA != null && !isRadioGroupAccepted(rgDAA))
			return "privacySettings_mandatoryFieldNotSet_message_Flag_" + K_FLAG_DAA;
		else if (queryPrivacyBoolean(K_MANDATORY_CHANNELS, K_CHANNEL_EMAIL) && rgEmail != null
				&& !isRadioGroupAccepted(rgEmail))
			return "privacySettings_mandatoryFieldNotSet_message_Channel_Email";
		else if (queryPrivacyBoolean(K_MANDATORY_CHANNELS, K_CHANNEL_PHONE) && rgPhone != null
				&& !isRadioGroupAccepted(rgPhone))
			return "privacySettings_mandatoryFieldNotSet_message_Channel_Phone";
		else
			return null;
	}

	/**
	 * Only the flag groups must be answered. An unanswered channel group passes this check and is
	 * sent as N unless its channel is mandatory.
	 */
	protected String checkNotSpecifiedOk() {

		if (rgIM != null && isRadioGroupEmpty(rgIM))
			return "privacySettings_missing_userchoice_Flag_" + K_FLAG_IM;
		else if (rgTDP != null && isRadioGroupEmpty(rgTDP))
			return "privacySettings_missing_userchoice_Flag_" + K_FLAG_TDP;
		else if (rgDAA != null && isRadioGroupEmpty(rgDAA))
			return "privacySettings_missing_userchoice_Flag_" + K_FLAG_DAA;
		else
			return null;
	}

	/**
	 * Splits the width between label and box: the checkbox cell is always 100 wide and the label
	 * gets the rest. For example, w=520 gives a 420-wide label.
	 */
	public CheckBox addCheckbox(ViewGroup parent, String labelKey, int w, int h) {
		// Inflating with a null root ignores the layout's own root layout params, so the parent's
		// defaults apply when it is added.
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(costaActivity).inflate(R.layout.app_check_box, null);
		parent.addView(viewGroup);
		costaActivity.setSize((ViewGroup) viewGroup.findViewById(R.id.app_ckb_label_container), w - 100, h);
		AppLabel label = (AppLabel) viewGroup.findViewById(R.id.app_ckb_label);
		label.setLabelKey(costaActivity, labelKey, AppLabelStyle.AppLabelStyleFormLabel);
		label.setup(costaActivity);
		costaActivity.setSize((ViewGroup) viewGroup.findViewById(R.id.app_ckb_container), 100, h);
		CheckBox input = (CheckBox) viewGroup.findViewById(R.id.app_checkbox);

		return input;
	}

	/**
	 * Inflates the two-button group, sizes its container to w by h, and sets translated,
	 * form-styled texts on the accept and decline buttons. Callers pass 520 by 90.
	 */
	public RadioGroup addPrivacyRadioGroup(ViewGroup parent, String labelConsentKey, String labelNoConsentKey, int w,
			int h) {
		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(costaActivity)
				.inflate(R.layout.app_privacy_radiogroup, null);
		parent.addView(viewGroup);
		costaActivity.setSize((ViewGroup) viewGroup.findViewById(R.id.app_rg_container), w, h);
		RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.app_rg);

		RadioButton rbAccept = (RadioButton) radioGroup.findViewById(R.id.rbAccept);
		RadioButton rbDontAccept = (RadioButton) radioGroup.findViewById(R.id.rbDontAccept);

		rbAccept.setText(getApp().tr(labelConsentKey));
		rbDontAccept.setText(getApp().tr(labelNoConsentKey));

		AppLabel.setTextViewStyle(costaActivity, rbAccept, AppLabelStyle.AppLabelStyleFormLabel);
		AppLabel.setTextViewStyle(costaActivity, rbDontAccept, AppLabelStyle.AppLabelStyleFormLabel);

		return radioGroup;
	}

	public void setRadioGroupValue(RadioGroup radioGroup, String fieldKey, String enabledGroupKey,
			String unspecifiedGroupKey) {

		Log.w("Privacy", "Field: " + fieldKey + " enabledGroupKey:" + enabledGroupKey + " unspecifiedGroupKey:"
				+ unspecifiedGroupKey);
		// NotSpecified takes priority over Enabled. If NotSpecifiedFlags.IM is true, the IM group
		// is left with no choice, whatever EnabledFlags.IM says.
		if (queryPrivacyBoolean(unspecifiedGroupKey, fieldKey)) {
			Log.w("Privacy", "Field: " + fieldKey + " is not specified");
			radioGroup.clearCheck();
		} else {
			boolean value = queryPrivacyBoolean(enabledGroupKey, fieldKey);
			Log.w("Privacy", "Field: " + fieldKey + " has value: " + value);
			// Clearing first means only the chosen button ends up checked.
			radioGroup.clearCheck();
			radioGroup.check(value ? R.id.rbAccept : R.id.rbDontAccept);
		}
	}

	/**
	 * True only when accept is checked, so an unanswered group reads as not accepted.
	 */
	public boolean isRadioGroupAccepted(RadioGroup radioGroup) {
		RadioButton rbAccept = (RadioButton) radioGroup.findViewById(R.id.rbAccept);
		return rbAccept.isChecked();
	}

	/**
	 * True when neither button is checked, which is the state setRadioGroupValue leaves for
	 * not-specified items.
	 */
	public boolean isRadioGroupEmpty(RadioGroup radioGroup) {
		RadioButton rbAccept = (RadioButton) radioGroup.findViewById(R.id.rbAccept);
		RadioButton rbDontAccept = (RadioButton) radioGroup.findViewById(R.id.rbDontAccept);
		return !rbAccept.isChecked() && !rbDontAccept.isChecked();
	}

	public void showFullPrivacyTextPopup(View v) {
		UIUtils.showCustomAlertDialog(costaActivity, "privacy_policy_title", "privacy_policy_body");
	}

	/**
	 * The three callbacks are the outcomes: the server said to skip the form, said not to skip it,
	 * or the call failed. The whole response is stored before the skip flag is read, so later
	 * queryPrivacyBoolean calls see it even if reading SkipPrivacyView throws.
	 */
	public void getPrivacySettings(final CallBack skipOk, final CallBack skipFalse, final CallBack properError) {
		try {
			String param = "authToken=" + getApp().getString_UserData_AuthToken();
			String url = getApp().getUrl("GetPrivacySettings?" + param);

			getApp().exec(costaActivity, new WsCallTask(costaActivity, url) {

				@Override
				public void onError(Exception e) {
					costaActivity.error(e);
					properError.execute();
				}

				@Override
				protected void onValidJSON(JSONObject responseJSON, ErrorCodes errorCode, String errorMessageKey,
						JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {
					getApp().setPrivacySettings(responseJSON);
					if (dataJSON.getBoolean("SkipPrivacyView"))
						skipOk.execute();
					else
						skipFalse.execute();
				}
			});
		} catch (JSONException e) {
			costaActivity.error(e);
			properError.execute();
		}

	}

}
