/*
 * Shows a one-button or two-button message dialog whose texts, layout, icon and button actions are
 * chosen from intent extras. onCreate builds a DialogData first from an optional ErrorCodes
 * ordinal, then lets the DialogType context overwrite some of its fields, and then lets an
 * explicit message extra replace the body. The normaDialog flag picks one of two builders, each of
 * which inflates its own layout, places views at fixed offsets and wires an OK click handler. That
 * handler re-reads the DialogType from the intent to decide which activity to start or broadcast
 * to send before finishing. The two static builders are public so other code can fetch the same
 * DialogData without starting this activity.
 */
package com.selleto.costaintouch;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.RegistrationActivity.ErrorCodes;
import com.selleto.costaintouch.RegistrationActivity.RegistrationContext;
import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.cruiseplanner.CruisePlannerHome;

import org.json.JSONException;

public class DialogActivity extends CostaActivity {
    /**
     * Holds the label keys and flags for one dialog. mess1 is the title key, mess2 the body key
     * and mess3 an optional key whose translation is appended to the body. normaDialog selects
     * setupNormalDialog over setupRegistrationLoaderDialog, and isok selects the check icon over
     * the no-check icon.
     */
    public static class DialogData {
        String mess1 = "";
        String mess2 = "";
        /**
         * An empty mess3 means nothing is appended; both setup methods test it with equals(""), so
         * it must not be null.
         */
        String mess3 = "";
        /**
         * Any builder case that leaves okBtnLabelKey untouched keeps this key, so most error codes
         * that set no button label still get it.
         */
        String okBtnLabelKey = "mycontacts_page_add_contacts_btn_1";
        boolean normaDialog = true;
        boolean isok = false;
    }

    /**
     * Extra whose string replaces mess2 after both builders have run, so it wins over both the
     * error code and the context.
     */
    static final String K_ERROR_MESSAGE_KEY = "ErrorMessageKey";
    /**
     * Extra holding an int that is used as an index into ErrorCodes.values(), so it must be a
     * valid ordinal of that enum.
     */
    static final String K_ERROR_TYPE = "type";

    /**
     * Extra holding the DialogType; it is read with get() and cast, since enums travel as
     * Serializable extras.
     */
    static final String K_ACTIVITY_CONTEXT = "activityContext";

    public enum DialogType {
        DialogMessageContextLoginError, DialogMessageContextRegistrationRegisterError, DialogMessageContextFriendRequest, DialogMessageContextBuyServiceError, DialogMessageContextRegistrationProfileError, DialogMessageContextWifiSleep, DialogMessageContextRegistrationOk, DialogMessageContextAppUpdate, DialogMessageContextAppUpdateNotLogged, DialogMessageContextLoginOkSetupProfile, DialogMessageContextLoginRetriveProfileError, DialogMessageContextLoginOrRegistrationFinished, DialogMessageSettingsPrivacy, DialogMessageAddCruisePlanner, DialogMessageRemoveCruiseFromPlanner, DialogMessageContextPrivacyMandatory, DialogMessageContextPrivacyUpdateError, DialogMessageContextShowPrivacyReminder, DialogMessageContextCruiseDetailSessionExpired, DialogMessageContextFriendRequestError, DialogMessageContextDisabledForBeeperUsers
    }

    /**
     * Root view of whichever layout was inflated; set by both setup methods before any sizes are
     * applied.
     */
    ViewGroup stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // type stays null and data stays null when no error code extra is present;
        // getDialogDataFromContext then creates a fresh DialogData.
        ErrorCodes type = null;
        DialogData data = null;
        if (getIntent().getExtras().containsKey(K_ERROR_TYPE)) {
            // Example: if the extra holds the ordinal of InvalidPassword, data gets mess2
            // "form_invalid_password", the try-again button key and normaDialog false.
            type = ErrorCodes.values()[getIntent().getExtras().getInt(K_ERROR_TYPE)];
            data = getDialogDataFromErrorCode(type);
        }
        DialogType context = (DialogType) getIntent().getExtras().get(K_ACTIVITY_CONTEXT);
        // The context pass runs second and only overwrites the fields its case sets. Continuing
        // the example with DialogMessageContextLoginError, mess1 and mess3 are filled in while
        // mess2, the button key and normaDialog false survive, so the loader layout is shown with
        // the no-check icon.
        data = getDialogDataFromContext(getApp(), context, data);

        Log.v("DialogActivity", "normDialog " + data.normaDialog + " | errcode=" + type + " | ctx" + getIntent().getExtras().get(K_ACTIVITY_CONTEXT));

        if (getIntent().getExtras().containsKey(K_ERROR_MESSAGE_KEY)) {
            // The raw extra string replaces the key in mess2 and is passed to setLabelKey exactly
            // like a key would be.
            data.mess2 = getIntent().getExtras().getString(K_ERROR_MESSAGE_KEY);
            Log.v("DialogActivity", "Override mess2 with K_ERROR_MESSAGE_KEY: " + data.mess2);
        }

        // Only the normaDialog flag decides the layout; isok only changes which icon is used.
        if (data.normaDialog) {
            setupNormalDialog(data.mess1, data.mess2, data.mess3, data.okBtnLabelKey, data.isok);
        } else {
            setupRegistrationLoaderDialog(data.mess1, data.mess2, data.mess3, data.okBtnLabelKey, data.isok);
        }
    }

    /**
     * Builds the dialog_registration layout: a status icon, a white title, a white body with
     * optional appended subtitle and a yellow OK button. The DialogType is re-read here because
     * only DialogMessageContextLoginOrRegistrationFinished changes the title.
     */
    private void setupRegistrationLoaderDialog(String mess1, String mess2, String mess3, String btnLabel, boolean isok) {
        setContentView(R.layout.dialog_registration);
        DialogType dialogType = (DialogType) getIntent().getExtras().get(K_ACTIVITY_CONTEXT);

        stage = (ViewGroup) findViewById(R.id.root);
        // The stage is set to 500 by 520 and the content container below to 500 by 350; label 1
        // spans 25 to 70 and label 2 spans 70 to 260 on the vertical axis of the frame arguments.
        setSize(stage, 500 , 520);

        setSize(R.id.dialog_register_icon_container, 150, 150);

        // isok true shows ico_check and false shows ico_nocheck, so for example the Success error
        // code shows the check.
        if (isok){
            ((ImageView) findViewById(R.id.dialog_register_icon)).setImageResource(R.drawable.ico_check);
        }else{
            ((ImageView) findViewById(R.id.dialog_register_icon)).setImageResource(R.drawable.ico_nocheck);
        }

        setSize(R.id.dialog_content_container, 500 , 350);

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.dialog_label_1_container);
        setFrame(viewGroup, 20 , 25,  460,  45);

        AppLabel label = (AppLabel) findViewById(R.id.dialog_label_1);
        label.setLabelKey(this, mess1, AppLabelStyle.AppLabelDialogErrorTitleWhite);
        // setup is called after setLabelKey, and the text read back on the next lines is what
        // these two calls produced.
        label.setup(this);

        if (dialogType == DialogType.DialogMessageContextLoginOrRegistrationFinished){
            try {
                // Appends the profile name after a space. If the name getter throws JSONException
                // the error is logged and the title keeps its translated text without a name.
                label.setText(label.getText() + " " + getApp().getString_UserProfileData_name());
            } catch (JSONException e) {
                Log.e("DialogActivity", e.getMessage());
            }
        }

        ViewGroup viewGroup2 = (ViewGroup) findViewById(R.id.dialog_label_2_container);
        setFrame(viewGroup2, 20 , 70,  460,  190);

        AppLabel label2 = (AppLabel) findViewById(R.id.dialog_label_2);
        label2.setLabelKey(this, mess2, AppLabelStyle.AppLabelStyleMessageBody);
        label2.setup(this);
        label2.setTextColor(Color.WHITE);

        // The body is centred on both axes, and mess3 is translated with tr and added after a
        // blank line, so the subtitle appears as a separate paragraph.
        label2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (!mess3.equals("")) {
            label2.setText(label2.getText() + "\n\n" + getApp().tr(mess3));
        }

        // Vertical offset for the OK button, placed at 270, just below the label 2 area that ends
        // at 260.
        int h = 270;

        Button okBtn = UIUtils.addBtn(this, R.color.bg_btn_yellow, AppLabelStyle.AppLabelChatVoipBlueNormal,
                (ViewGroup) findViewById(R.id.dialog_content_container), btnLabel, 120, h, 260, 80);

        // In touch mode requestFocus only succeeds on a view that is focusable in touch mode, so
        // this pair makes the OK button the focused view when the dialog appears.
        okBtn.setFocusableInTouchMode(true);
        okBtn.requestFocus();

        // Routes the OK press by DialogType; a type with no branch here simply closes the dialog.
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The type is read again at click time instead of being captured from the
                    // setup code, with the same result since the intent is the same.
                    DialogType type = (DialogType) getIntent().getExtras().get(K_ACTIVITY_CONTEXT);

                    if (type == DialogType.DialogMessageContextWifiSleep) {
                        // Marks the Wi-Fi warning as already shown, presumably so it is not raised
                        // again; the dialog then finishes.
                        getApp().setWifiWarningAlreadyShown();

                    } else if (type == DialogType.DialogMessageContextRegistrationOk) {
                        Intent intent = new Intent(DialogActivity.this, RegistrationActivity.class);
                        intent.putExtra("context", RegistrationContext.RegistrationContextRegister);
                        // Sends the user back into registration at step 3; FLAG_ACTIVITY_CLEAR_TOP
                        // brings an existing RegistrationActivity forward and drops activities
                        // above it in the task.
                        intent.putExtra("registration_step", 3);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (type == DialogType.DialogMessageContextLoginRetriveProfileError) {
                        Intent intent = new Intent(DialogActivity.this, RegistrationActivity.class);
                        intent.putExtra("context", RegistrationContext.RegistrationContextProfile);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (type == DialogType.DialogMessageContextLoginOrRegistrationFinished) {
                        // After a finished login or registration, control passes to the launcher
                        // UI started by the base class.
                        startAppLauncherUiIntent();
                    } else if (type == DialogType.DialogMessageAddCruisePlanner) {

                        Intent intent = new Intent(DialogActivity.this, CruisePlannerHome.class);
                        // The current cruise list size is passed as position only when the list is
                        // non-empty; for example 3 cruises gives position 3, and an empty list
                        // sends no position extra.
                        if (getApp().getCruiseList().size() > 0) {
                            intent.putExtra("position", getApp().getCruiseList().size());
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                    // finish runs after every branch, but an exception thrown inside a branch
                    // skips it and goes to error instead, leaving the dialog open.
                    finish();
                } catch (Exception e) {
                    error(e);
                }
            }
        });

    }

    /**
     * Builds the dialog layout: bold black title, black body, an optional result image for friend
     * requests, a blue OK button and, for four DialogTypes, a white cancel button. h accumulates
     * the vertical offset handed to each setFrame and addBtn call.
     */
    private void setupNormalDialog(String mess1, String mess2, String mess3, String btnLabel, boolean isOk) {
        setContentView(R.layout.dialog);

        // variabile is an optional extra; when present it is handed to the title label through
        // replaceVariable before setup.
        String variabile = null;
        if (getIntent().getExtras().getString("variabile") != null) {
            variabile = getIntent().getExtras().getString("variabile");
        }

        stage = (ViewGroup) findViewById(R.id.root);

        DialogType dialogType = (DialogType) getIntent().getExtras().get(K_ACTIVITY_CONTEXT);
        // The taller 652 stage is used for exactly the six types that add an extra row: four add a
        // cancel button and the two friend request types add the result image. The others fit in
        // 550, since their OK button starts at 420 and is 82 high, ending at 502.
        if (dialogType == DialogType.DialogMessageContextAppUpdate || dialogType == DialogType.DialogMessageContextAppUpdateNotLogged || dialogType == DialogType.DialogMessageRemoveCruiseFromPlanner || dialogType == DialogType.DialogMessageContextShowPrivacyReminder || dialogType == DialogType.DialogMessageContextFriendRequestError || dialogType == DialogType.DialogMessageContextFriendRequest) {
            setSize(stage, 500, 652);
        } else {
            setSize(stage, 500, 550);
        }

        int h = 20;

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.dialog_label_1_container);
        setFrame(viewGroup, 20, h, 460, 90);

        // Title occupies 20 to 110, so h moves to 120 for the body.
        h += 100;

        AppLabel label = (AppLabel) findViewById(R.id.dialog_label_1);
        label.setLabelKey(this, mess1, AppLabelStyle.AppLabelChatVoipBlackBold);

        if (label != null && variabile != null) {

            // replaceVariable must run between setLabelKey and setup so the substituted text is
            // what setup works with.
            label.replaceVariable(variabile);
        }
        label.setup(this);

        ViewGroup viewGroup2 = (ViewGroup) findViewById(R.id.dialog_label_2_container);

        AppLabel label2 = (AppLabel) findViewById(R.id.dialog_label_2);
        label2.setLabelKey(this, mess2, AppLabelStyle.AppLabelChatVoipBlackNormal);
        label2.setup(this);

        label2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Same subtitle rule as the loader dialog: a non-empty mess3 is translated and appended
        // after a blank line.
        if (!mess3.equals("")) {
            label2.setText(label2.getText() + "\n\n" + getApp().tr(mess3));
        }

        // nel caso di reazione alla richiesta di amicizia
        if (dialogType == DialogType.DialogMessageContextFriendRequest || dialogType == DialogType.DialogMessageContextFriendRequestError) {

            // Friend request layout: body at 120 with height 90, h becomes 220; the image frame
            // starts at 220 and is 250 high, and h becomes 480 for the OK button, which then ends
            // at 562 inside the 652 stage.
            setFrame(viewGroup2, 20, h, 460, 90);
            h += 100;

            ViewGroup imageContainer = (ViewGroup) findViewById(R.id.dialog_image_container);
            setFrame(imageContainer, 125, h, 250, 250);

            h += 260;
            // isok comes from the context builder: DialogMessageContextFriendRequest sets it true,
            // the error variant leaves it false.
            if (isOk) {
                // Show the succes image
                ((ImageView) findViewById(R.id.dialog_image)).setImageResource(R.drawable.ico_check);
            } else {
                // Show the error image
                ((ImageView) findViewById(R.id.dialog_image)).setImageResource(R.drawable.ico_nocheck);
            }

        } else {
            // Default layout gives the body a 290-high frame from 120, and h becomes 420 for the
            // OK button.
            setFrame(viewGroup2, 20, h, 460, 290);
            h += 300;

            // ScrollingMovementMethod lets the body text scroll when it is longer than its view,
            // as the privacy and update messages may be.
            label2.setMovementMethod(new ScrollingMovementMethod());
        }

        // The OK button is added to the stage itself, unlike the loader dialog, which adds it to
        // its content container.
        Button okBtn = UIUtils.addBtn(this, R.color.bg_header_blue, AppLabelStyle.AppLabelChatVoipWhiteNormal, stage, btnLabel, 120, h, 260, 82);

        okBtn.setFocusableInTouchMode(true);
        okBtn.requestFocus();

        // Routes the OK press by DialogType as in the loader dialog, but with the branches this
        // layout can reach; unhandled types only finish.
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogType type = (DialogType) getIntent().getExtras().get(K_ACTIVITY_CONTEXT);

                    if (type == DialogType.DialogMessageContextWifiSleep) {
                        getApp().setWifiWarningAlreadyShown();

                    } else if (type == DialogType.DialogMessageContextFriendRequest) {
                        Intent intent = new Intent(DialogActivity.this, ChatVoipActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (type == DialogType.DialogMessageContextRegistrationOk) {
                        Intent intent = new Intent(DialogActivity.this, RegistrationActivity.class);
                        intent.putExtra("context", RegistrationContext.RegistrationContextRegister);
                        intent.putExtra("registration_step", 3);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (type == DialogType.DialogMessageContextAppUpdate) {
                        // The store link is itself a translated string key, so the URL comes from
                        // the same table as the labels and is opened with ACTION_VIEW.
                        final String url = getApp().tr("appupdate_android_url");
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);

                        // A logged-in user is sent on to the launcher UI after the update link;
                        // the not-logged variant below only opens the link.
                        startAppLauncherUiIntent();

                    } else if (type == DialogType.DialogMessageContextAppUpdateNotLogged) {
                        final String url = getApp().tr("appupdate_android_url");
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);

                    } else if (type == DialogType.DialogMessageContextLoginOkSetupProfile) {
                        Intent intent = new Intent(DialogActivity.this, RegistrationActivity.class);
                        intent.putExtra("context", RegistrationContext.RegistrationContextProfile);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (type == DialogType.DialogMessageContextShowPrivacyReminder) {
                        // Broadcasts a request to open the privacy settings instead of starting an
                        // activity directly, so whichever receiver is registered for this action
                        // handles it.
                        Intent i = new Intent("com.selleto.costaintouch.VIEW_PRIVACY_SETTINGS_RECEIVER");
                        DialogActivity.this.sendBroadcast(i);
                    } else if (type == DialogType.DialogMessageRemoveCruiseFromPlanner) {
                        // The removal broadcast is sent only when the caller supplied a position;
                        // without it the dialog just closes and nothing is removed.
                        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
                            int position = getIntent().getExtras().getInt("position");

                            // The cruise index is forwarded unchanged to the
                            // REMOVE_CRUISE_FROM_PLANNER receiver.
                            Intent i = new Intent("com.selleto.costaintouch.REMOVE_CRUISE_FROM_PLANNER");
                            i.putExtra("position", position);
                            sendBroadcast(i);

                        }
                    } else if (type == DialogType.DialogMessageContextCruiseDetailSessionExpired) {
                        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
                            int position = getIntent().getExtras().getInt("position");

                            // Reopens the planner at the same position; unlike the other starts
                            // here it sets no CLEAR_TOP flag.
                            Intent intent = new Intent(DialogActivity.this, CruisePlannerHome.class);
                            intent.putExtra("position", position);

                            startActivity(intent);
                        }
                    }

                    finish();
                } catch (Exception e) {
                    error(e);
                }
            }
        });

        // Advances h past the OK button so that any cancel button sits 100 below it; for example
        // 420 becomes 520, and a cancel button there ends at 602 inside the 652 stage.
        h += 100;
        // Cancelling the update for a logged-in user skips the store link but still continues into
        // the launcher UI.
        if (dialogType == DialogType.DialogMessageContextAppUpdate) {
            Button cancelBtn = UIUtils.addBtn(this, R.color.white, AppLabelStyle.AppLabelChatVoipBlackNormal, stage, "appupdate_btn_cancel", 120, h, 260,
                    82);

            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startAppLauncherUiIntent();
                    finish();

                }
            });

        }

        if (dialogType == DialogType.DialogMessageContextAppUpdateNotLogged) {
            Button cancelBtn = UIUtils.addBtn(this, R.color.white, AppLabelStyle.AppLabelChatVoipBlackNormal, stage, "appupdate_btn_cancel", 120, h, 260,
                    82);

            // The section extra is read once here and captured, so the cancel handler forwards
            // whatever was in the intent when the dialog was built.
            final RegistrationContext ctx = (RegistrationContext) getIntent().getExtras().get("section_selected");
            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Declining the update leads a not-logged user to the terms and conditions
                    // step, with nextContext telling registration where to go after that.
                    final Intent start = new Intent(DialogActivity.this, RegistrationActivity.class);
                    start.putExtra("context", RegistrationContext.RegistrationContextTermsAndConditions);
                    start.putExtra("nextContext", ctx);

                    // The INTRO_KILL_ACTIVITY broadcast is sent before registration starts, so a
                    // registered receiver can close the intro screen before the new activity
                    // appears.
                    final Intent intent = new Intent("com.selleto.costaintouch.INTRO_KILL_ACTIVITY");
                    DialogActivity.this.sendBroadcast(intent);

                    startActivity(start);

                    finish();

                }
            });

        }

        // The remove confirmation's cancel button only closes the dialog, so no removal broadcast
        // is sent.
        if (dialogType == DialogType.DialogMessageRemoveCruiseFromPlanner) {
            Button cancelBtn = UIUtils.addBtn(this, R.color.white, AppLabelStyle.AppLabelChatVoipBlackNormal, stage, "CruisePlanner_CruiseMenu_DeleteConfirm_CancelBtn", 120, h, 260,
                    82);

            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }

        // Dismissing the privacy reminder only closes the dialog without opening privacy settings.
        if (dialogType == DialogType.DialogMessageContextShowPrivacyReminder) {
            Button cancelBtn = UIUtils.addBtn(this, R.color.white, AppLabelStyle.AppLabelChatVoipBlackNormal, stage, "privacySettings_reminder_cancel_button", 120, h, 260,
                    82);

            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void close(View v) {
    }

    /**
     * Maps an error code to a fresh DialogData. Most server and validation failures switch to the
     * loader layout with a try-again button, field-level form errors keep the normal layout with
     * only a body key, and any code without a case falls back to the generic error body.
     */
    public static DialogData getDialogDataFromErrorCode(ErrorCodes type) {
        DialogData data = new DialogData();

        switch (type) {
        case Success:
            // Success uses the loader layout with the check icon and the default button key.
            data.normaDialog = false;
            data.isok = true;
            data.mess2 = "registration_ok";
            break;
        case UnexpectedException:
            data.mess2 = "unespected_exception_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case UserAlreadyRegistered:
            data.mess2 = "user_already_registered_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case UserIsNotOnACruise:
            data.mess2 = "user_is_not_on_a_cruise_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case AlreadyPurchased:
            data.mess2 = "already_purchased_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case AuthFailed:
            data.mess2 = "authorization_failed_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case GenericError:
            data.mess2 = "registration_page_virtualplaza_error_2";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case InvalidBadgeNumber:
            data.mess2 = "invalid_badge_number_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case InvalidPassword:
            data.mess2 = "form_invalid_password";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case InvalidPasswordOnRegister:
            data.mess2 = "form_bad_password_length";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case InvalidPhoneNumber:
            data.mess2 = "invalid_phone_number";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case PinCodeLocked:
            data.mess2 = "pin_code_locked_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        case PriceHasChanged:
            data.mess2 = "price_has_changed_error";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            data.normaDialog = false;
            break;
        // From here the form validation codes set only mess2, so they keep normaDialog true, isok
        // false and the default button key.
        case RegistrationLoginAidaCabineNumberEmpty:
            data.mess2 = "registration_page_login_aida_missing_cabine_number";
            break;
        case RegistrationLoginAidaLastNameEmpty:
            data.mess2 = "registration_page_login_aida_missing_last_name";
            break;
        case RegistrationLoginAidaPinEmpty:
            data.mess2 = "registration_page_login_aida_missing_pin";
            break;
        case RegistrationLoginCostaCardEmpty:
            data.mess2 = "registration_page_login_missing_field_1";
            break;
        case RegistrationLoginPasswordEmpty:
            data.mess2 = "registration_page_login_missing_field_2";
            break;
        case RegistrationRegisterCostaCardEmpty:
            data.mess2 = "registration_page_register_error_field_1";
            break;
        case RegistrationRegisterCabineNumberEmpty:
            data.mess2 = "registration_page_register_error_field_2";
            break;
        case RegistrationRegisterPasswordEmpty:
            data.mess2 = "registration_page_register_error_field_3";
            break;
        case RegistrationRegisterConfirmPasswordEmpty:
            data.mess2 = "registration_page_register_error_field_4";
            break;
        case RegistrationRegisterPasswordNotMatch:
            data.mess2 = "form_bad_confirm_password";
            break;
        case RegistrationProfileInternationalCodeEmpty:
            data.mess2 = "registration_page_login_error_field_1";
            break;
        case RegistrationProfilePhoneNumberEmpty:
            data.mess2 = "registration_page_login_error_field_2";
            break;
        case RegistrationProfileNameEmpty:
            data.mess2 = "registration_page_login_error_field_3";
            break;
        case RegistrationRegisterSurnameEmpty:
            data.mess2 = "form_surname_required";
            break;
        case RegistrationRegisterFirstNameEmpty:
            data.mess2 = "form_firstname_required";
            break;
        case RegistrationRegisterCountryEmpty:
            data.mess2 = "form_country_required";
            break;
        case RegistrationRegisterCityEmpty:
            data.mess2 = "form_province_required";
            break;
        case RegistrationRegisterEmailEmpty:
            data.mess2 = "form_missing_email_address";
            break;
        case RegistrationRegisterEmailWrong:
            data.mess2 = "form_invalid_email_address";
            break;
        case RegistrationLoginSetupProfile:
            data.mess2 = "login_ok_setup_profile";
            break;
        case RegistrationLoginRetriveProfileError:
            // Unlike the neighbouring registration cases, this one moves to the loader layout, so
            // the retry dialog can route OK to the profile step.
            data.normaDialog = false;
            data.mess2 = "login_retrive_profile_error";
            break;
        case RegistrationLoginOrRegisterFinished:
            data.normaDialog = false;
            data.isok = true;
            // Supplies both title and body; the loader dialog later appends the user's name to
            // this title when the context is DialogMessageContextLoginOrRegistrationFinished.
            data.mess1 = "signin_page_loggedin_1";
            data.mess2 = "signin_page_loggedin_2";
            data.okBtnLabelKey = "registration_login_start_btn";
            break;
        case SettingsPrivacyMessage1:
            data.mess2 = "PrivacyTextSendAdvertising";
            break;
        case SettingsPrivacyMessage2:
            data.mess2 = "PrivacyTextSendAdvNominative";
            break;
        case SettingsPrivacyMessage3:
            data.mess2 = "PrivacyTextSendAdvPartnerCosta";
            break;
        case SettingsPrivacyMessage4:
            data.mess2 = "PrivacyContactedByEmail";
            break;
        case SettingsPrivacyMessage5:
            data.mess2 = "PrivacyContactedByTelephone";
            break;
        // The cruise planner codes set mess3, so their body gets a second paragraph; only
        // CruisePlannerAddOk marks the result as ok.
        case CruisePlannerAddError:
            data.mess2 = "cruise_planner_add_cruise_error";
            data.mess3 = "cruise_planner_add_cruise_error_subtitle";
            break;
        case CruisePlannerAddOk:
            data.mess2 = "cruise_planner_add_cruise_ok";
            data.mess3 = "cruise_planner_add_cruise_ok_subtitle";
            data.isok = true;
            break;
        case CruisePlannerGenericError:
            data.mess2 = "cruise_planner_generic_error";
            break;
        default:
            data.mess2 = "registration_page_virtualplaza_error_2";
            break;
        }

        return data;
    }

    /**
     * Convenience overload that always starts from a fresh DialogData with default values.
     */
    public static DialogData getDialogDataFromContext(CostaApp app, DialogType context) {
        return getDialogDataFromContext(app, context, null);
    }

    /**
     * Overlays context-specific fields on data, creating it when null, and returns the same
     * object. Each case writes only the fields it names, so values from an earlier error code pass
     * survive unless a case overwrites them. For example, DialogMessageContextAppUpdate forces
     * normaDialog true and clears mess3 whatever the error code chose.
     */
    public static DialogData getDialogDataFromContext(CostaApp app, DialogType context, DialogData data) {
        if (data == null) {
            data = new DialogData();
        }

        switch (context) {
        case DialogMessageContextLoginError:
            data.mess1 = "registration_page_virtualplaza_error_1";
            data.mess3 = "registration_page_virtualplaza_error_3";
            break;
        case DialogMessageContextRegistrationRegisterError:
            data.mess1 = "registration_page_virtualplaza_reg_err_text_1";
            data.mess3 = "registration_page_virtualplaza_reg_err_text_3";
            break;
        case DialogMessageContextRegistrationProfileError:
            data.mess1 = "registration_page_virtualplaza_profile_err_text_1";
            data.mess3 = "registration_page_virtualplaza_reg_err_text_3";
            break;
        case DialogMessageContextFriendRequest:
            data.mess1 = "mycontacts_page_add_contacts_text_1";
            data.mess2 = "mycontacts_page_add_contacts_text_2";
            // Marks a sent friend request as ok, which makes setupNormalDialog show the check
            // image.
            data.isok = true;
            break;
        case DialogMessageContextFriendRequestError:
            data.mess1 = "mycontacts_page_add_contacts_error_text_1";
            data.mess2 = "mycontacts_page_add_contacts_error_text_2";
            data.okBtnLabelKey = "chatvoip_try_again_btn_text";
            break;
        case DialogMessageContextDisabledForBeeperUsers:
        	data.mess1 = "popup_disabled_for_beeper_title";
        	data.mess2 = "popup_disabled_for_beeper_message";
            break;
        case DialogMessageContextBuyServiceError:
            data.mess1 = "registration_page_virtualplaza_buyservice_err_text_1";
            data.mess3 = "registration_page_virtualplaza_reg_err_text_3";
            break;
        case DialogMessageContextWifiSleep:
            data.mess1 = "mycontacts_page_warning_wifi_text_1";
            data.mess2 = "mycontacts_page_warning_wifi_text_2";
            break;
        case DialogMessageContextRegistrationOk:
            data.mess1 = "registration_page_virtualplaza_reg_ok_text_1";
            // The body key depends on whether the app reports being on board, giving an onboard or
            // an ashore message.
            data.mess2 = app.isOnBoard() ? "registration_page_virtualplaza_reg_ok_text_2" : "registration_page_virtualplaza_reg_ok_text_2_ashore";
            data.mess3 = "registration_page_virtualplaza_reg_ok_text_3";
            break;
        case DialogMessageContextAppUpdate:
        case DialogMessageContextAppUpdateNotLogged:
            data.mess1 = "appupdate_dialog_title";
            data.mess2 = "appupdate_dialog_message";
            data.mess3 = "";
            data.okBtnLabelKey = "appupdate_btn_ok";
            data.normaDialog = true;
            break;
        case DialogMessageContextLoginOkSetupProfile:
            data.mess1 = "login_virtualplaza_ok_setup_profile";
            break;
        case DialogMessageContextLoginRetriveProfileError:
            data.mess1 = "registration_page_virtualplaza_error_1";
            data.mess3 = "registration_page_virtualplaza_error_3";
            break;
        case DialogMessageSettingsPrivacy:
            data.mess1 = "privacy_policy_title";
            data.okBtnLabelKey = "settings_privacy_btn_back";
            break;
        case DialogMessageAddCruisePlanner:
            // Sets no texts, only forces the loader layout, so the labels keep whatever an earlier
            // error code supplied; a CruisePlannerAdd error code, for example, provides mess2 and
            // mess3.
            data.normaDialog = false;
            break;
        case DialogMessageRemoveCruiseFromPlanner:
            // Sets no title, so mess1 keeps any earlier value and is empty by default.
            data.mess2 = "CruisePlanner_CruiseMenu_DeleteConfirm_Message";
            data.mess3 = "";
            data.okBtnLabelKey = "CruisePlanner_CruiseMenu_DeleteConfirm_DeleteBtn";
            data.normaDialog = true;
            break;
        case DialogMessageContextPrivacyMandatory:
            // Explicitly clears the title and subtitle and the ok flag, so this message looks the
            // same whatever error code came before it.
            data.mess1 = "";
            data.mess2 =  "registration_privacy_mandatory_field";
            data.mess3 = "";
            data.isok = false;
            data.normaDialog = true;
            break;
        case DialogMessageContextPrivacyUpdateError:
            data.mess1 = "registration_privacy_error_title";
            data.mess2 =  "registration_privacy_update_error";
            data.mess3 = "";
            // Unlike the mandatory case, normaDialog is not set here, so an earlier error code
            // that chose the loader layout still decides it.
            data.isok = false;

            break;
        case DialogMessageContextShowPrivacyReminder:
            data.mess1 = "privacySettings_reminder_title";
            data.mess2 =  "privacySettings_reminder_message";
            data.mess3 = "";
            data.normaDialog = true;
            break;
        case DialogMessageContextCruiseDetailSessionExpired:
            data.mess1 = "cruise_detail_session_expired_title";
            data.mess2 =  "cruise_detail_session_expired_message";
            break;
        // Types with no case, such as DialogMessageContextLoginOrRegistrationFinished, return data
        // unchanged and rely entirely on the error code pass.
        default:
            break;
        }

        return data;
    }

}
