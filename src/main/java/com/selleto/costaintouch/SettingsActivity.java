/*
 * Settings screen that shows a Wi-Fi status footer and three rows, each opening
 * EditProfileActivity for one ProfileItemType. onCreate fills the footer from the app's on-board
 * and connection state, builds the rows through initItems, and opens an editor at once when the
 * "goToItem" extra is present. The isLaunchingActivity flag lets only one row launch an editor
 * until onActivityResult clears it. A RESULT_OK result rebuilds the rows. On each resume, onResume
 * shows or hides the privacy row from the ShowPrivacyReminder flag in getCheckWs. The receiver
 * registered in onCreate is unregistered in onDestroy, so it lives exactly as long as the
 * activity.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selleto.costaintouch.chatvoip.ChatVoipUiUtils;
import com.selleto.gtap.utils.CallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends CostaActivity {

    /**
     * Request code for every editor launch; onActivityResult rebuilds the rows only when this code
     * comes back with RESULT_OK.
     */
    public static final int REFRESH_ACTIVITY_AFTER_CHANGES_RESULT = 16;
    private LinearLayout home_3_stage;
    /**
     * Holds the privacy row so onResume can toggle it. initItems replaces it on each run, and
     * onResume depends on onCreate having called initItems first.
     */
    private ViewGroup privacyProfileItem = null;
    /**
     * Set when an editor is launched and cleared in onActivityResult, so quick repeated taps open
     * only one editor.
     */
    private boolean isLaunchingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setHeader("settings_page_title", 0, R.drawable.ico_menu);

        home_3_stage = (LinearLayout) findViewById(R.id.home_3_stage);
        home_3_stage.removeAllViews();

        isLaunchingActivity = false;

        registerReceiver(messageIncomingReceiverCP, new IntentFilter(MESSAGE_INCOMING_INTENT_CP));

        // WIFI
        AppLabel label = (AppLabel) findViewById(R.id.settings_wifi_text1);
        AppLabel label2 = (AppLabel) findViewById(R.id.settings_wifi_text2);
        // On board, the first label reflects isConnected and the second shows the cabin number.
        // Any other service status takes the else branch, which leaves the second label unset.
        if (this.getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {

            if (this.getApp().isConnected()) {
                label.setLabelKey(this, "MyCostaMobile_Settings_Wifi_On", AppLabel.AppLabelStyle.AppLabelSettingsFooter);
                ((ImageView) findViewById(R.id.settings_wifi_icon)).setImageResource(R.drawable.wifi_connect);
            } else {
                label.setLabelKey(this, "MyCostaMobile_Settings_Wifi", AppLabel.AppLabelStyle.AppLabelSettingsFooter);
                ((ImageView) findViewById(R.id.settings_wifi_icon)).setImageResource(R.drawable.wifi_disconnect);
            }
            label2.setLabelKey(this, "settings_wifi_onboard_2", AppLabel.AppLabelStyle.AppLabelSettingsFooter);
            try {
                // The placeholder is applied first. If reading the cabin number throws, the catch
                // logs the error, and "?" stays as the last value applied.
                label2.setVariableValue("?");
                label2.setVariableValue(getApp().getString_UserData_CabinNumber());
            }
            catch (JSONException exception) {
                Log.e("SettingsActivity", exception.getMessage());
            }
            label.setHtmlText(true);
            label2.setHtmlText(true);
            label.setup(this);
            label2.setup(this);

        }
        else {
            ((ImageView) findViewById(R.id.settings_wifi_icon)).setImageResource(R.drawable.wifi_disconnect);
            label.setLabelKey(this, "settings_wifi_onshore", AppLabel.AppLabelStyle.AppLabelSettingsFooter);
            label.setup(this);
        }

        initItems();

        // The extra's value is cast to ProfileItemType and the editor opens directly, without
        // setting isLaunchingActivity.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("goToItem")) {
            Intent act = new Intent(this, EditProfileActivity.class);
            act.putExtra("type", (ProfileItem.ProfileItemType) getIntent().getExtras().get("goToItem"));
            startActivityForResult(act, REFRESH_ACTIVITY_AFTER_CHANGES_RESULT);
        }

        if (isAida()) {
            findViewById(R.id.header_btn2).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onHeaderBtn2(final View v) {
        super.onHeaderBtn2(v);
        // Flips the menu state, then reapplies the right header menu's visibility, passing 500.
        isMenuOpen = !isMenuOpen;
        setMenuHeaderRightUiVisibility(500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the privacy row follows the latest
        // ShowPrivacyReminder value rather than the value seen at creation.
        if (mustShowPrivacyItem()) {
            privacyProfileItem.setVisibility(View.VISIBLE);
        }
        else {
            privacyProfileItem.setVisibility(View.GONE);
        }
        setupMenuHeaderRight();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageIncomingReceiverCP);
        super.onDestroy();
    }

    public void initItems() {

        // Clearing first lets a rebuild after an edit replace the three rows instead of appending
        // duplicates.
        home_3_stage.removeAllViews();
        // All three rows use the same layout arguments and differ only in icon, translated label
        // keys and the ProfileItemType they open. Each callback returns false.
        home_3_stage.addView(ChatVoipUiUtils.getChatVoipListItem(SettingsActivity.this, null,
                640, R.drawable.settings_ico_languages,
                -1, null, getApp().tr("profile_settings_label_1"),
                getApp().tr("profile_settings_label_1_desc"), -1, -1, null, null,
                R.drawable.ico_arrow, null, new CallBack() {
                    @Override
                    public boolean execute(Object... params) {
                        launchEditActivity(ProfileItem.ProfileItemType.ProfileItemTypeLanguage);
                        return false;
                    }
                }, false, false, null, null, null, false));

        // Built into a field, not added inline, so onResume can change its visibility later.
        privacyProfileItem = ChatVoipUiUtils.getChatVoipListItem(SettingsActivity.this, null,
                640, R.drawable.settings_ico_chat_voip,
                -1, null, getApp().tr("profile_settings_label_4"),
                getApp().tr("profile_settings_label_4_desc"), -1, -1, null, null,
                R.drawable.ico_arrow, null, new CallBack() {
                    @Override
                    public boolean execute(Object... params) {
                        launchEditActivity(ProfileItem.ProfileItemType.ProfileItemTypePrivacy);
                        return false;
                    }
                }, false, false, null, null, null, false);
        home_3_stage.addView(privacyProfileItem);

        home_3_stage.addView(ChatVoipUiUtils.getChatVoipListItem(SettingsActivity.this, null,
                640, R.drawable.settings_ico_chat_voip,
                -1, null, getApp().tr("profile_settings_label_5"),
                getApp().tr("profile_settings_label_5_desc"), -1, -1, null, null,
                R.drawable.ico_arrow, null, new CallBack() {
                    @Override
                    public boolean execute(Object... params) {
                        launchEditActivity(ProfileItem.ProfileItemType.ProfileItemTypeChatEVoip);
                        return false;
                    }
                }, false, false, null, null, null, false));
    }


    private void launchEditActivity(ProfileItem.ProfileItemType type) {
        if (!isLaunchingActivity) {
            isLaunchingActivity = true;
            // E' stato toccato il menù impostazioni, risposta sul click
            Intent intent = new Intent(SettingsActivity.this,
                    EditProfileActivity.class);
            intent.putExtra("type", type);
            startActivityForResult(intent, REFRESH_ACTIVITY_AFTER_CHANGES_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared on any result, including a cancel, so rows work again. The list is
        // rebuilt only after a successful edit.
        isLaunchingActivity = false;
        if (resultCode == RESULT_OK && requestCode == REFRESH_ACTIVITY_AFTER_CHANGES_RESULT)
            this.initItems();
    }

    private boolean mustShowPrivacyItem(){
        boolean result;
        try {
            JSONObject ws = getApp().getCheckWs();
            // Reads d.Data.ShowPrivacyReminder. A missing key or a non-boolean value throws
            // JSONException, and the catch then shows the row.
            result = ws.getJSONObject("d").getJSONObject("Data").getBoolean("ShowPrivacyReminder");
            Log.i("PRIVACY", "ShowPrivacyReminder: " + result );
        } catch (JSONException e) {
            Log.e("PRIVACY","Error accessing ShowPrivacyReminder");
            Log.e("PRIVACY","Assuming ShowPrivacyReminder = true (default)");
            result = true;
        }
        return result;
    }
}
