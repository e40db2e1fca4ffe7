/*
 * Shows one of four profile-editing screens in a shared layout, chosen by the ProfileItemType
 * passed as the "type" intent extra: language choice, chat and VoIP settings, privacy, or personal
 * data. onCreate sets up the header, runs the branch for that type, sets RESULT_OK and registers
 * the inherited incoming-message receiver, which onDestroy unregisters. The privacy and chat/VoIP
 * screens hand their views to helper classes, and the personal-data screen fills a county spinner
 * from a web-service call made each time a country is selected. The language screen hides
 * profile_stage, while the other three show it together with their own stage.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.selleto.gtap.utils.CallBack;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends CostaActivity {
    /**
     * Created on first use by getPrivacyHelper and then reused.
     */
    private PrivacyViewHelper privacyHelper;

    private ListView languagesListView;
    private String TAG = "EditProfileActivity";
    InputMethodManager imm;
    private EditText input;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        setHeader("settings_page_title", 0, R.drawable.ico_menu);

        // The header container and its title and left-icon areas are laid out with fixed numbers
        // through the inherited setSize and setFrame.
        setSize(R.id.tabbarHeader, 640, 96);

        setFrame(R.id.tabbarHeaderLeftIconContainer, 16, 16, 64, 64);
        setFrame(R.id.tabbarHeaderTitleContainer, 96, 0, 448, 96);

        String title = "";

        // the item type is passed in the intent extras
        ProfileItem.ProfileItemType type = (ProfileItem.ProfileItemType) getIntent().getExtras().get("type");
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only four types are handled; any other type leaves title as an empty key and makes no
        // stage visible here.
        switch (type) {
            case ProfileItemTypeLanguage: {
                title = "settings_edit_language_title";

                AppLabel languageLabel = (AppLabel) findViewById(R.id.languageLabel);
                languageLabel.setLabelKey(this, "welcome_select_language", AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal);
                languageLabel.setup(this);

                setMargin(R.id.language_stage, 120, 50, 120, 0);
                languagesListView = (ListView) findViewById(R.id.languageSelector);
                findViewById(R.id.language_stage).setVisibility(View.VISIBLE);
                LanguagesAdapter languagesAdapter = new LanguagesAdapter(this, LanguagesAdapter.Style.WHITE_BLUE);
                // Marks the current app language as selected in the list.
                languagesAdapter.setSelectedLanguages(getApp().getLang());
                languagesListView.setAdapter(languagesAdapter);
                languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                        // Each list item is a JSONObject whose "culture" value becomes the app
                        // language.
                        JSONObject language = (JSONObject) adapter.getItemAtPosition(position);
                        try {
                            getApp().setLang(language.getString("culture"));
                        } catch (JSONException e) {
                            error(e);
                        }
                        // Finishes even if setLang failed, so the user leaves with the previous
                        // language kept.
                        EditProfileActivity.this.finish();
                    }
                });
                findViewById(R.id.profile_stage).setVisibility(View.GONE);
                break;
            }

            case ProfileItemTypeChatEVoip: {
                title = "settings_edit_chat_e_voip";
                setupChatEVoip();
                break;
            }

            case ProfileItemTypePrivacy: {
                title = "settings_edit_privacy";
                setupPrivacy();
                break;
            }

            case ProfileItemTypePersonalData: {
                title = "settings_edit_personal_data";

                setupPersonalData();
                break;
            }
        }

        // set return value
        setResult(RESULT_OK);

        // set title
        AppLabel titleLabel = (AppLabel) findViewById(R.id.tabbarHeaderTitle);
        // The title key is the one chosen by the switch above.
        titleLabel.setLabelKey(this, title, AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
        titleLabel.setup(this);
        ((ImageView) findViewById(R.id.tabbarHeaderLeftIcon)).setImageResource(R.drawable.ico_back);
        // The back icon only finishes; RESULT_OK has already been set above, so the caller gets
        // that result.
        findViewById(R.id.tabbarHeaderLeftIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileActivity.this.finish();
            }
        });
        //register incoming message receiver
    	this.registerReceiver(messageIncomingReceiverCP,
				new IntentFilter(MESSAGE_INCOMING_INTENT_CP));
        if(isAida()) findViewById(R.id.header_btn2).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the right-hand header menu matches the current state.
        setupMenuHeaderRight();
    }

    @Override
    public void onHeaderBtn2(View v) {
        super.onHeaderBtn2(v);
        // Flips the menu flag before the visibility call, which then applies the new state.
        isMenuOpen = !isMenuOpen;
        setMenuHeaderRightUiVisibility(500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loading spinner is faded out only when the layout contains one.
        if (findViewById(R.id.spinner) != null) fadeOut(findViewById(R.id.spinner), 500);
    }

    /**
     * Fills the personal-data form: the names come from the app's stored user data, the birth date
     * is limited by the date picker, and each country selection reloads the county spinner from
     * the web service.
     */
    private void setupPersonalData() {
        findViewById(R.id.profile_stage).setVisibility(View.VISIBLE);
        findViewById(R.id.personal_data_stage).setVisibility(View.VISIBLE);

        AppLabel labelTitle = (AppLabel) findViewById(R.id.firstNameTitle);
        labelTitle.setLabelKey(this, "settings_personal_data_firstname", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
        labelTitle.setup(this);
        EditText firstNameText = (EditText) findViewById(R.id.firstNameText);
        getApp().setNormalFont(firstNameText);

        // If the stored user data has no first name, the error is only logged and the field stays
        // empty; the last name below is handled the same way.
        try {
            firstNameText.setText(getApp().getString_UserData_Firstname());
        } catch (JSONException e) {
            Log.e("EditProfileActivity", e.getMessage());
        }

        AppLabel lastNameTitle = (AppLabel) findViewById(R.id.secondNameTitle);
        lastNameTitle.setLabelKey(this, "settings_personal_data_lastname", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
        lastNameTitle.setup(this);
        EditText lastNameText = (EditText) findViewById(R.id.secondNameText);
        getApp().setNormalFont(lastNameText);

        try {
            lastNameText.setText(getApp().getString_UserData_Lastname());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        AppLabel birthDateTitle = (AppLabel) findViewById(R.id.birthDateTitle);
        birthDateTitle.setLabelKey(this, "settings_personal_data_birthdate", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
        birthDateTitle.setup(this);
        DatePicker dtp = (DatePicker) findViewById(R.id.birthDatePicker);
        Calendar today = Calendar.getInstance();
        // Setting the limit to yesterday means today and any later day cannot be picked as a birth
        // date.
        today.add(Calendar.DAY_OF_MONTH, -1);
        UIUtils.setupMaxDaySelectable(dtp, today);
        // DatePicker months are zero-based, so the month argument 01 selects the second month.
        dtp.updateDate(1950, 01, 01);

        AppLabel countryTitle = (AppLabel) findViewById(R.id.countryTitle);
        countryTitle.setLabelKey(this, "settings_personal_data_country", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
        countryTitle.setup(this);
        // Each country is a JSONObject whose "DisplayName" is the text shown in the spinner.
        BaseAdapter ad = getSpinnelListAdapter(getApp().getCountryList(), "DisplayName");
        Spinner country = (Spinner) findViewById(R.id.countrySpinner);

        // The listener is attached before the adapter, so the spinner's first selection can also
        // start a county request.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The spinner is shown before the request is sent and hidden again by onValidJSON.
                fadeIn(findViewById(R.id.spinner), 500);
                JSONObject o = (JSONObject) arg0.getItemAtPosition(arg2);
                try {

                    // The request uses the selected country's "Culture" and "CountryCode" as query
                    // parameters.
                    String url = getApp().getUrl("GetCountyListForCountry?culture=" + o.getString("Culture") + "&countryCode=" + o.getString("CountryCode"));
                    Log.e(TAG, url);

                    getApp().exec(EditProfileActivity.this, new WsCallTask(EditProfileActivity.this, url) {

                        @Override
                        public void onValidJSON(JSONObject json, RegistrationActivity.ErrorCodes errorType, String errorMessage,
                                                JSONObject data, JSONArray dataArray) throws JSONException {
                            // The response's dataArray replaces the province spinner's adapter
                            // wholesale, again shown by "DisplayName".
                            BaseAdapter ad = getSpinnelListAdapter(dataArray, "DisplayName");
                            Spinner provinceSpinner = (Spinner) findViewById(R.id.provinceSpinner);
                            provinceSpinner.setAdapter(ad);
                            fadeOut(findViewById(R.id.spinner), 500);
                        }

                        @Override
                        public void onError(Exception ex) {
                            // Errors from the request are passed on to the activity's error
                            // handler.
                            EditProfileActivity.this.error(ex);
                        }
                    });
                } catch (JSONException e) {
                    EditProfileActivity.this.error(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        country.setAdapter(ad);
        AppLabel countyTitle = (AppLabel) findViewById(R.id.provinceTitle);
        countyTitle.setLabelKey(this, "settings_personal_data_county", AppLabel.AppLabelStyle.AppLabelStyleFormLabel);
        countyTitle.setup(this);

        // Until a county response arrives, the province spinner shows the country list.
        BaseAdapter ad2 = getSpinnelListAdapter(getApp().getCountryList(), "DisplayName");
        Spinner province = (Spinner) findViewById(R.id.provinceSpinner);
        province.setAdapter(ad2);

        setSize(R.id.btn_save_text_container, 260, 80);
        // labels
        AppLabel textButton = (AppLabel) findViewById(R.id.btn_save_text);
        textButton.setLabelKey(this, "profile_page_edit_btn_1", AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
        textButton.setup(this);

        // The save container only closes the screen.
        findViewById(R.id.btn_save_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileActivity.this.finish();
            }
        });
    }

    /**
     * Opens DialogActivity with the given dialog context and passes the error code as its ordinal
     * under "type".
     */
    private void showAlertMessage(final DialogActivity.DialogType contextActivity, RegistrationActivity.ErrorCodes errorType) {
        Intent i = new Intent(this, DialogActivity.class);
        i.putExtra("activityContext", contextActivity).putExtra("type", errorType.ordinal());
        startActivity(i);
    }

    /**
     * Lazily creates a single PrivacyViewHelper bound to this activity, so later calls get the
     * same instance.
     */
    private PrivacyViewHelper getPrivacyHelper()
    {
        if (privacyHelper == null)
        {
            privacyHelper = new PrivacyViewHelper(this);
        }

        return privacyHelper;
    }

    @SuppressWarnings("static-access")
    private void setupPrivacy() {
        findViewById(R.id.profile_stage).setVisibility(View.VISIBLE);
        findViewById(R.id.privacy_stage).setVisibility(View.VISIBLE);

        // The helper is given two callbacks: the first hides the spinner and finishes the screen,
        // and the second shows an error dialog and keeps the screen open. Both return false.
        getPrivacyHelper().setupPrivacyView((ViewGroup) findViewById(R.id.privacy_stage), new CallBack() {
            @Override
            public boolean execute(Object... args) throws RuntimeException {
                fadeOut(findViewById(R.id.spinner), 500);
                finish();
                return false;
            }
        }, new CallBack() {
            @Override
            public boolean execute(Object... args) throws RuntimeException {
                // Shows the privacy-update error dialog using the GenericError ordinal, the same
                // way showAlertMessage does.
                fadeOut(findViewById(R.id.spinner), 500);
                Intent i = new Intent(EditProfileActivity.this, DialogActivity.class);
                i.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextPrivacyUpdateError).putExtra("type", RegistrationActivity.ErrorCodes.GenericError.ordinal());
                startActivity(i);
                return false;
            }
        });

        // The privacy screen does not use the shared save label, so it is hidden.
        findViewById(R.id.btn_save_text).setVisibility(View.GONE);
    }

    /**
     * Sizes and labels the shared save button, then passes the stage and the button's container to
     * ChatVoipSettingsProfileViewHelper, which sets up the view.
     */
    private void setupChatEVoip() {
        findViewById(R.id.profile_stage).setVisibility(View.VISIBLE);
        findViewById(R.id.chat_e_voip_stage).setVisibility(View.VISIBLE);
        setSize(R.id.btn_save_text_container, 260, 80);
         /* Labels */

        AppLabel textButton = (AppLabel) findViewById(R.id.btn_save_text);
        textButton.setLabelKey(this, "profile_page_edit_btn_1", AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
        textButton.setup(this);

        ChatVoipSettingsProfileViewHelper uiView = new ChatVoipSettingsProfileViewHelper(this);
        uiView.setupChatVoipProfileView(false, (ViewGroup) findViewById(R.id.chat_e_voip_stage),
                findViewById(R.id.btn_save_text_container), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; the request code decides whether the returned image
        // is treated as picked or cropped, and either way it goes into user_photo.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImagePicker.IMAGE_PICKER_RESULT) {
                ImagePicker.onImagePicked(this, data, (ImageView) findViewById(R.id.user_photo));
            } else if (requestCode == ImagePicker.IMAGE_CROP_RESULT) {
                ImagePicker.onImageCropped(this, data, (ImageView) findViewById(R.id.user_photo));
            }
        }
    }
	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate and must run before super.onDestroy.
		unregisterReceiver(messageIncomingReceiverCP);
		super.onDestroy();
	}
}
