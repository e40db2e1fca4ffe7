/*
 * A custom RelativeLayout row in the profile settings list, shown with an icon and a title for one
 * of five profile sections. Each constructor casts its context to CostaActivity, so the row can
 * only be created inside that activity. setup must run before init: setup stores the type, picks
 * the icon and adds a click handler that opens EditProfileActivity for that section. init then
 * sets the title label from the stored type. With no type set, its switch throws a
 * NullPointerException.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;

public class ProfileItem extends RelativeLayout {

    public enum ProfileItemType {
        ProfileItemTypePersonalData, ProfileItemTypeAccount, ProfileItemTypeLanguage, ProfileItemTypeChatEVoip, ProfileItemTypePrivacy
    }

    /**
     * Public section type, set by setup and read by init and the click handler.
     */
    public ProfileItemType type;

    private CostaActivity mContext;

    public ProfileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = (CostaActivity) context;
    }

    public ProfileItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = (CostaActivity) context;
    }

    public ProfileItem(Context context) {
        super(context);
        mContext = (CostaActivity) context;
    }

    public void setup(ProfileItemType type) {
        this.type = type;
        // The icon and title are found by id among the row's children, so the row's layout must
        // already contain them when setup and init run.
        ImageView icon = (ImageView) findViewById(R.id.profile_item_icon);

        switch (type) {
            case ProfileItemTypePersonalData:
                icon.setImageResource(R.drawable.btn_personal_blu);
                break;
            case ProfileItemTypeAccount:
                icon.setImageResource(R.drawable.btn_account_blu);
                break;
            case ProfileItemTypeLanguage:
                icon.setImageResource(R.drawable.btn_language_blu);
                break;
            case ProfileItemTypeChatEVoip:
                icon.setImageResource(R.drawable.btn_chat_blu);
                break;
            case ProfileItemTypePrivacy:
                icon.setImageResource(R.drawable.btn_privacy_blu);
                break;
        }

        // The listener reads this.type when the row is clicked, so a later setup call with a
        // different type changes where the click goes.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditProfileActivity.class);
                // The enum is passed as a Serializable extra under "type" so the edit screen knows
                // which section to show.
                intent.putExtra("type", ProfileItem.this.type);
                // Started for a result with the settings screen's refresh code, so the calling
                // activity can reload after edits.
                mContext.startActivityForResult(intent, SettingsActivity.REFRESH_ACTIVITY_AFTER_CHANGES_RESULT);
            }
        });

    }

    public void init() {

        AppLabel title = (AppLabel) findViewById(R.id.profile_item_text);

        // Title keys don't follow enum order: Language uses label_1, PersonalData label_2, Account
        // label_3, Privacy label_4 and ChatEVoip label_5.
        switch (type) {
            case ProfileItemTypePersonalData:
                title.setLabelKey(mContext, "profile_settings_label_2",
                        AppLabelStyle.AppLabelStyleSettingsTitleBlue);
                break;
            case ProfileItemTypeAccount:
                title.setLabelKey(mContext, "profile_settings_label_3",
                        AppLabelStyle.AppLabelStyleSettingsTitleBlue);
                break;
            case ProfileItemTypeLanguage:
                title.setLabelKey(mContext, "profile_settings_label_1",
                        AppLabelStyle.AppLabelStyleSettingsTitleBlue);
                break;
            case ProfileItemTypeChatEVoip:
                title.setLabelKey(mContext, "profile_settings_label_5",
                        AppLabelStyle.AppLabelStyleSettingsTitleBlue);
                break;
            case ProfileItemTypePrivacy:
                title.setLabelKey(mContext, "profile_settings_label_4",
                        AppLabelStyle.AppLabelStyleSettingsTitleBlue);
                break;
        }
        title.setup(mContext);
    }

}
