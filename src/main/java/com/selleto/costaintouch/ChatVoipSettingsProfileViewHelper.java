/*
 * Builds and runs a profile form inside a given view group, in either registration mode or
 * profile-editing mode. The form holds a country prefix, a phone number, a nickname, a status, a
 * photo, a visibility switch and an import switch. setupChatVoipProfileView must run first: it
 * fills the widgets, keeps references to them in fields, and wires the save button to
 * onRegistrationClick or onProfileSettingsClick, which read those references back. Registration
 * validates the input, writes it into the app's profile JSON and then runs a callback. Editing
 * saves the nickname, status, visibility and import choice, then finishes the activity. When
 * IsBeeper() is true, the form is read-only.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.gtap.utils.CallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipSettingsProfileViewHelper {

	/**
	 * Tag for every Log call in this class.
	 */
	protected static final String TAG = "ChatVoipSettingsProfileViewHelper";
	private CostaActivity activity;
	private EditText name;
	private EditText phoneNumber;
	private Spinner prefixSpinner;
	private EditText status;
    /**
     * Assigned only in editing mode; in registration it stays null, which is why the IsBeeper
     * branch checks it before use.
     */
    CheckBox cbImport;
    CheckBox cbIsPublic;
    /**
     * Hidden on setup and by resetFieldUi, and shown only by showFieldError.
     */
    private AppLabel errorLabel;
	
	public ChatVoipSettingsProfileViewHelper(CostaActivity a) {
		this.activity = a;
	}
	
	/**
	 * The stage must contain every view id looked up here. The save button's listener captures
	 * isRegistrationContext, stage and registrationSuccess, so the mode chosen here decides which
	 * handler runs on each later click.
	 */
	public void setupChatVoipProfileView(boolean isRegistrationContext, ViewGroup stage, View saveBtn, CallBack registrationSuccess) {
		stage.findViewById(R.id.chat_e_voip_stage).setVisibility(View.VISIBLE);
		
		AppLabel introDescLabel = (AppLabel) stage.findViewById(R.id.lblSettingsIntroChateVoip);
		introDescLabel.setLabelKey(activity, "registration_chatvoip_profile_intro_text", AppLabelStyle.AppLabelChatVoipBlueNormal);
		introDescLabel.setup(activity);
		 
		AppLabel prefixLabel = (AppLabel) stage.findViewById(R.id.phoneCodeTitle);
		prefixLabel.setLabelKey(activity, "settings_edit_chat_e_voip_phone_code_title", AppLabelStyle.AppLabelStyleFormLabel);
		prefixLabel.setup(activity);

		JSONArray countryList = this.activity.getApp().getCountryList();
		JSONObject selectCountry = new JSONObject();
		String selectString = this.activity.getApp().tr("settings_edit_select_country");
		// In registration the first entry is a placeholder with an empty prefix and the translated
		// "select country" text, so real countries start at position 1. For example, 3 countries
		// give 4 entries in registration and 3 when editing.
		JSONArray adapterData = new JSONArray();
		
		try{
			if(isRegistrationContext){
				selectCountry.put("InternationalPrefix", "");
				selectCountry.put("DisplayName", selectString);
				adapterData.put(selectCountry);
			}
			// Copies each country object after the optional placeholder.
			for(int i = 0; i < countryList.length(); i++){
				adapterData.put(countryList.get(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		BaseAdapter adapter = activity.getSpinnelListAdapter(adapterData, "InternationalPrefix", "DisplayName");
		
	
		prefixSpinner = (Spinner) stage.findViewById(R.id.phoneCodeTextSpinner);
		prefixSpinner.setAdapter(adapter);
		
		// if we're editing user's profile we need to load phone code values
		if (!isRegistrationContext) {
            try {
                Log.i(TAG, "UserData: " + this.activity.getApp().getUserData());
                Log.i(TAG, "UserProfileData: " + this.activity.getApp().getUserProfileData());
                // The stored code and each country prefix both lose a leading "+" before
                // comparison, so "+39" matches "39" in either direction.
                String internationalProfile = this.activity.getApp().getString_UserProfileData_phoneCode();
                if (internationalProfile.startsWith("+")) {
                	internationalProfile = internationalProfile.substring(1);
                }
                Log.i(TAG, "InternationalPrefix: " + internationalProfile);

                int i;
                // Linear search for the first country whose normalised prefix equals the stored
                // one; the list is fetched from the app again on every pass.
                for (i = 0; i < this.activity.getApp().getCountryList().length(); i++) {
                    JSONObject countryObj = this.activity.getApp().getCountryList()
                            .getJSONObject(i);
                    Log.i(TAG, "Country: " + countryObj);
                    String nationalProfile = countryObj.getString("InternationalPrefix");
                    if (nationalProfile.startsWith("+")) {
                    	nationalProfile = nationalProfile.substring(1);
                    }

                    if (internationalProfile.equals(nationalProfile)) {
                        Log.i(TAG, "Found country: " + countryObj);
                        break;
                    }
                }
                // If no prefix matches, the loop ends with i equal to the list length and the
                // selection is left as it is. Indices line up only because no placeholder is
                // added outside registration.
                if (i < this.activity.getApp().getCountryList().length())
                    prefixSpinner.setSelection(i);
            } catch (JSONException e) {
                Log.e(TAG, "Error retrieving international profile");
                Log.e(TAG, e.getMessage());
            }
            // Disabled whether or not a match was found, so the prefix cannot be changed outside
            // registration.
            prefixSpinner.setEnabled(false);
        }
		
		// set up displayed labels
		AppLabel numberLabel = (AppLabel)stage.findViewById(R.id.phoneNumberTitle);
		numberLabel.setLabelKey(activity, "settings_edit_chat_e_voip_phone_number_title", AppLabelStyle.AppLabelStyleFormLabel);
		numberLabel.setup(activity);
		
		phoneNumber = (EditText) stage.findViewById(R.id.phoneNumberText);
		this.activity.getApp().setNormalFont(phoneNumber);
		
		if(!isRegistrationContext)
		{
			try {
				Log.i(TAG, "UserData: " + this.activity.getApp().getUserData());
				Log.i(TAG, "UserProfileData: " + this.activity.getApp().getUserProfileData());
				phoneNumber.setText(this.activity.getApp().getString_UserProfileData_phone());
			} catch (JSONException e) {
				Log.e(TAG, "Error retrieving phone number");
				Log.e("EditProfileActivity", e.getMessage());
			}
			// The phone number is shown but not editable when editing an existing profile.
			phoneNumber.setEnabled(false);
		}
		
		AppLabel descLabel = (AppLabel) stage.findViewById(R.id.lblSettingsChateVoipNameDescription);
		descLabel.setLabelKey(activity, "registration_chatvoip_profile_name_description_text", AppLabelStyle.AppLabelChatVoipBlueNormal);
		descLabel.setup(activity);
		
		AppLabel userLabel = (AppLabel)stage.findViewById(R.id.nicknameTitle);
		userLabel.setLabelKey(activity, "settings_edit_chat_e_voip_nickname_title", AppLabelStyle.AppLabelStyleFormLabel);
		userLabel.setup(activity);
		
		name = (EditText) stage.findViewById(R.id.nicknameText);
		this.activity.getApp().setNormalFont(name);
		// The nickname is prefilled in both modes; on a JSONException the error is logged and the
		// field stays as it was.
		try {
			name.setText(this.activity.getApp().getString_UserProfileData_name());
		} catch (JSONException e) {
			Log.e("EditProfileActivity", e.getMessage());
		}
		if(this.activity.getApp().IsBeeper()){
			name.setEnabled(false);
		}		
		
		// Status is offered only when editing and IsBeeper() is false; otherwise the status field
		// stays unassigned and its container is removed from layout.
		if(!isRegistrationContext && !this.activity.getApp().IsBeeper()){
			stage.findViewById(R.id.statusContainer).setVisibility(View.VISIBLE);
			AppLabel statusLabel = (AppLabel)stage.findViewById(R.id.statusTitle);
			statusLabel.setLabelKey(activity, "settings_edit_chat_e_voip_status_title", AppLabelStyle.AppLabelStyleFormLabel);
			statusLabel.setup(activity);
			
			status = (EditText) stage.findViewById(R.id.statusText);
			this.activity.getApp().setNormalFont(status);
			// Prefilled from the "personal_status" preference, the same key updateStatus writes,
			// with an empty default.
			status.setText(activity.getApp().getSharedPreferences().getString("personal_status", ""));
		}else{
			stage.findViewById(R.id.statusContainer).setVisibility(View.GONE);
		}

		AppLabel titleLabel = (AppLabel)stage.findViewById(R.id.photoTitleText);
		titleLabel.setLabelKey(activity, "registration_page_personal_label_4", AppLabelStyle.AppLabelStyleFormLabel);
		titleLabel.setup(activity);
		

		AppLabel descPhotoLabel = (AppLabel)stage.findViewById(R.id.photoDescriptionText);
		descPhotoLabel.setLabelKey(activity, "registration_page_personal_label_5", AppLabelStyle.AppLabelStyleMessageExtra);
		descPhotoLabel.setup(activity);
		
		this.activity.loadUserPhoto(false);
        AppLabel visibilityLabel = (AppLabel) stage.findViewById(R.id.userVisibilityTitle);
        visibilityLabel.setLabelKey(activity, "profile_page_edit_visibility_label", AppLabelStyle.AppLabelStyleFormLabel);
        visibilityLabel.setup(activity);

        cbIsPublic = (CheckBox) stage.findViewById(R.id.userVisibilityCheckbox);
        // The checkbox mirrors the stored visibility flag; in registration it is read back in
        // onRegistrationClick.
        if(activity.getApp().userIsPublic()) {
            cbIsPublic.setChecked(true);

        } else {
            cbIsPublic.setChecked(false);
        }


        if(!isRegistrationContext){
            AppLabel automaticImportLabel = (AppLabel) stage.findViewById(R.id.automaticImportTitle);
            automaticImportLabel.setLabelKey(activity, "profile_contacts_import_label_1", AppLabelStyle.AppLabelStyleFormLabel);
            automaticImportLabel.setup(activity);

            cbImport = (CheckBox) stage.findViewById(R.id.automaticImportCheckbox);
            if (activity.getApp().importAutomatically()) {
                cbImport.setChecked(true);

            } else {
                cbImport.setChecked(false);
            }
        }else{
        	// Registration has no import option, so cbImport is never assigned on this path.
        	stage.findViewById(R.id.automaticImportContainer).setVisibility(View.GONE);
        }
		// set error label
		errorLabel = (AppLabel)stage.findViewById(R.id.errorLabel);
		errorLabel.setVisibility(View.GONE);
		
		// The handler is chosen at click time from the captured mode flag.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isRegistrationContext)
					onRegistrationClick(stage, registrationSuccess);
				else
					onProfileSettingsClick(stage);
				
			}
		});
		
		// This runs after the checkboxes were loaded from stored values, so it overrides them: no
		// save button, and both switches forced off and disabled.
		if (this.activity.getApp().IsBeeper()) {
			saveBtn.setVisibility(View.GONE);
			cbIsPublic.setChecked(false);
			cbIsPublic.setEnabled(false);
			if (cbImport != null) {
				cbImport.setChecked(false);
				cbImport.setEnabled(false);
			}
		}
		
		ImageView userPhoto = (ImageView) stage.findViewById(R.id.user_photo_clickable);
		userPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ChatVoipSettingsProfileViewHelper.this.activity.getApp().IsBeeper()){
					ChatVoipSettingsProfileViewHelper.this.activity.getApp().ShowPopupDisabledForBeeperUsers(ChatVoipSettingsProfileViewHelper.this.activity);
				}else{
					// A new name with the current time in milliseconds, for example
					// "temp_me12345.jpg", gives each pick its own temp file path, which is passed
					// to the image picker.
					ChatVoipSettingsProfileViewHelper.this.activity.getApp().setTempMeFileName("temp_me" + System.currentTimeMillis() + ".jpg");
					ImagePicker.openImageIntent(ChatVoipSettingsProfileViewHelper.this.activity, ChatVoipSettingsProfileViewHelper.this.activity.getApp().getAbsolutePathToTempMeFile());
				}
				
			}
		});
		
	}

	/**
	 * Clears earlier highlights, hides the keyboard for both text fields, validates, and then
	 * either shows one error message or stores the values and continues.
	 */
	protected void onRegistrationClick(ViewGroup stage, CallBack next) {
		
		resetFieldUi();
		
        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
    	// hide keyboard
    	imm.hideSoftInputFromWindow(phoneNumber.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
    	
    	// validate data
        RegistrationActivity.ErrorCodes success = RegistrationActivity.ErrorCodes.Success;
        if (name.getText().toString().length() == 0) {
        	success = RegistrationActivity.ErrorCodes.RegistrationProfileNameEmpty;
            name.setBackgroundResource(R.drawable.input_bg_red);
        }
        if (phoneNumber.getText().toString().length() == 0) {
        	success = RegistrationActivity.ErrorCodes.RegistrationProfilePhoneNumberEmpty;
            phoneNumber.setBackgroundResource(R.drawable.input_bg_red);
        }
        // Position 0 is the placeholder added in registration mode, so keeping it counts as no
        // prefix.
        if (prefixSpinner.getSelectedItem() == null || prefixSpinner.getSelectedItemPosition() == 0) {
        	success = RegistrationActivity.ErrorCodes.RegistrationProfileInternationalCodeEmpty;
            prefixSpinner.setBackgroundResource(R.drawable.bg_dropdownlist_red);
        }
        if(!success.equals(RegistrationActivity.ErrorCodes.Success)) {
        	showFieldError(success);
        	
        } else {
        	try {
				// The selected item is cast to JSONObject because the adapter was built from
				// country objects. The values go into the app's in-memory profile object; no
				// saveUserProfileData call is made here.
				activity.getApp().getUserProfileData().put("phoneCode", ((JSONObject)prefixSpinner.getSelectedItem()).getString("InternationalPrefix"));
				activity.getApp().getUserProfileData().put("phone", phoneNumber.getText().toString());
				activity.getApp().getUserProfileData().put("name", name.getText().toString());
	            CheckBox checkbox = (CheckBox)stage.findViewById(R.id.userVisibilityCheckbox);
	            activity.getApp().setUserIsPublic(checkbox.isChecked());

	            // The callback runs only if every put succeeded; any exception goes to
	            // activity.error and skips it. A null callback is allowed.
	            if(next != null) 
	            	next.execute();
			} catch (Exception e) {
				activity.error(e);
			}
        }
	}
	
	/**
	 * Restores the normal backgrounds so that red marks from a previous failed attempt do not
	 * linger after revalidation.
	 */
	private void resetFieldUi() {
		errorLabel.setVisibility(View.GONE);
		prefixSpinner.setBackgroundResource(R.drawable.bg_dropdownlist_blue);
		phoneNumber.setBackgroundResource(R.drawable.input_bg_blue);
		name.setBackgroundResource(R.drawable.input_bg_blue);
	}

	/**
	 * The saves run in sequence, and the activity finishes right after. The request started by
	 * updateUserVisibility is not awaited, so its response can arrive after finish.
	 */
	protected void onProfileSettingsClick(ViewGroup stage) {

		// SAVE DATA
		this.updateNickname(stage);
		this.updateStatus(stage);
		this.updateUserVisibility(stage);
		this.updateImportAutomatically(stage);
		
		
		activity.finish();
	
	}
	
	/**
	 * An empty status is skipped, so clearing the field leaves the stored status unchanged.
	 * Otherwise it is written synchronously with commit and pushed to the XMPP service.
	 */
	private void updateStatus(ViewGroup stage){
		EditText status = (EditText) stage.findViewById(R.id.statusText);
		String statusTxt = status.getText().toString();
		if(!statusTxt.equals("")){
			try{
				SharedPreferences.Editor editor = activity.getApp().getSharedPreferences().edit();
				editor.putString("personal_status", statusTxt);
				editor.commit();
				activity.getApp().getXmppService().setStatusMessage(statusTxt);
			}catch(Exception e){
				activity.error(e);
			}
		}
	}
	
	/**
	 * An empty nickname is ignored. Otherwise it replaces "name" in the profile JSON, the profile
	 * is persisted, and the vCard is sent.
	 */
	private void updateNickname(ViewGroup stage){
		try {
			EditText nickNameText = (EditText) stage.findViewById(R.id.nicknameText);
			String nick = nickNameText.getText().toString();
			if (!nick.equals("")) {
				activity.getApp().getUserProfileData().put("name", nick);
				activity.getApp().saveUserProfileData();
				activity.getApp().SendMyVCard();
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Sends an UpdateProfile request with the auth token and isPublic as "true" or "false" in the
	 * query string, showing the spinner for the duration of the call.
	 */
	private void updateUserVisibility(ViewGroup stage){
		
				
		
		try{
			final String authToken = this.activity.getApp().getString_UserData_AuthToken();
			final String isPublic = ((CheckBox)stage.findViewById(R.id.userVisibilityCheckbox)).isChecked() ? "true" : "false";
			String url = this.activity.getApp().getUrl("UpdateProfile?authToken="
					+ authToken 
					+ "&isPublic=" + isPublic);
			this.activity.fadeIn(this.activity.findViewById(R.id.spinner), 500);
			this.activity.getApp().exec(this.activity, new WsCallTask(this.activity, url) {
	            @Override
	            public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes success, String msg, final JSONObject data, final JSONArray array) throws Exception {
	                try {
	                	if (success.equals(RegistrationActivity.ErrorCodes.Success)) {
	                		// The local flag changes only when the server reports Success, and it
	                		// reads the checkbox again at response time rather than the value that
	                		// was sent.
	                		ChatVoipSettingsProfileViewHelper.this.activity.getApp().setUserIsPublic(((CheckBox)stage.findViewById(R.id.userVisibilityCheckbox)).isChecked());
						}
	                	ChatVoipSettingsProfileViewHelper.this.activity.log(responseJSON.toString());
					} catch (Exception e) {
						ChatVoipSettingsProfileViewHelper.this.activity.error(e);
					} finally {
						// The spinner is faded out in finally on this path; onError only reports
						// the exception.
						ChatVoipSettingsProfileViewHelper.this.activity.fadeOut(ChatVoipSettingsProfileViewHelper.this.activity.findViewById(R.id.spinner), 500);
					}
	            }
	            @Override
	            public void onError(Exception e) {
	            	ChatVoipSettingsProfileViewHelper.this.activity.error(e);
	            }
	        });
		}catch(JSONException e){
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Maps the error code to dialog data and shows its mess2 entry as the label key, in red alert
	 * style with an alert icon on the left.
	 */
	protected void showFieldError(RegistrationActivity.ErrorCodes success) {
		DialogActivity.DialogData data = DialogActivity.getDialogDataFromErrorCode(success);
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.alert_icon), null, null, null);
        errorLabel.setLabelKey(activity, data.mess2, AppLabelStyle.AppLabelAlertRedText);
        errorLabel.setup(activity);
		
	}
	
	/**
	 * Stores the import checkbox state. This is reached only from the editing-mode save, where the
	 * checkbox exists.
	 */
	private void updateImportAutomatically(ViewGroup stage){
		activity.getApp().setImportAutomatically(((CheckBox)stage.findViewById(R.id.automaticImportCheckbox)).isChecked());
	}
}
