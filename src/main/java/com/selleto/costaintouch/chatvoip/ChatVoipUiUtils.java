package com.selleto.costaintouch.chatvoip;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.SwipeItemContainer;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.image.SmartImageView;
import com.selleto.gtap.utils.image.WebImageCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and rebinds rows for the chat/VoIP list and resolves avatar bitmaps for user ids; every
 * method runs on the UI thread because it touches views.
 */
public class ChatVoipUiUtils {

    public static ViewGroup getChatVoipListItem(final CostaActivity ctx, ViewGroup convertView, int w, final String imageUrl, int btnSx, final CallBack btnSxClick, String title, String desc, int unread, int btnDx1img, String btnDx1txt, final CallBack btnDx1Click, int btnDx2img, String btnDx2txt, final CallBack btnDx2Click, boolean isSwipeEnabled, boolean isSwipeActive, final CallBack cancelClick, final CallBack deleteClick, final CallBack onWholeItemClick, boolean loaderVisible) {
        return getChatVoipListItem(ctx, convertView, w, imageUrl, -1, btnSx, btnSxClick, title, desc, unread, btnDx1img, btnDx1txt, btnDx1Click, btnDx2img, btnDx2txt, btnDx2Click, isSwipeEnabled, isSwipeActive, cancelClick, deleteClick, onWholeItemClick, loaderVisible);
    }

    public static ViewGroup getChatVoipListItem(final CostaActivity ctx, ViewGroup convertView, int w, int imageIconRes, int btnSx, final CallBack btnSxClick, String title, String desc, int unread, int btnDx1img, String btnDx1txt, final CallBack btnDx1Click, int btnDx2img, String btnDx2txt, final CallBack btnDx2Click, boolean isSwipeEnabled, boolean isSwipeActive, final CallBack cancelClick, final CallBack deleteClick, final CallBack onWholeItemClick, boolean loaderVisible) {
        return getChatVoipListItem(ctx, convertView, w, null, imageIconRes, btnSx, btnSxClick, title, desc, unread, btnDx1img, btnDx1txt, btnDx1Click, btnDx2img, btnDx2txt, btnDx2Click, isSwipeEnabled, isSwipeActive, cancelClick, deleteClick, onWholeItemClick, loaderVisible);
    }

    /**
     * A null convertView is inflated and laid out once; a recycled view keeps that layout, so w
     * must not change between calls for the same list. The content below is rebound on every call.
     */
    public static ViewGroup getChatVoipListItem(final CostaActivity ctx, ViewGroup convertView, int w, final String imageUrl, int imageIconRes, int btnSx, final CallBack btnSxClick, String title, String desc, int unread, int btnDx1img, String btnDx1txt, final CallBack btnDx1Click, int btnDx2img, String btnDx2txt, final CallBack btnDx2Click, boolean isSwipeEnabled, boolean isSwipeActive, final CallBack cancelClick, final CallBack deleteClick, final CallBack onWholeItemClick, boolean loaderVisible) {

        // Layout and label setup happen only here, so changes to frames or fixed labels in this
        // block don't reach views that are already recycled.
        if (convertView == null) {
            convertView = (ViewGroup) ctx.getLayoutInflater().inflate(
                    R.layout.chartvoip_list_item, null);

            // Standard sizes
            int hBar = 160;

            {
                // Sizes
                int wIcon = 68;
                // Example with w = 720: the title and description are 720 - 292 = 428 wide, right
                // button 1 sits at x = 564, and right button 2 at 720 - 68 - 10 = 642.
                int wIconMarginRight = 10;
                ctx.setSize(
                        (ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_container),
                        w, hBar);
                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_left_btn_container), 0, 46,
                        wIcon, wIcon);

                // contact image
                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_image_container),
                        wIcon, 46, wIcon, wIcon);

                ctx.setFrame((ViewGroup) convertView
                        .findViewById(R.id.chatvoip_list_item_warning_container), 53, 35, 38, 38);

                // title
                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_title_container), 146, 36,
                        w - 292, 58);
                // description
                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_desc_container), 146, 88,
                        w - 292, 29);

                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_right_btn1_container),
                        w - 136 - 20, 46, wIcon, wIcon);
                ctx.setFrame((ViewGroup) convertView
                                .findViewById(R.id.chatvoip_list_item_right_btn2_container), w - wIcon - wIconMarginRight,
                        46, wIcon, wIcon);
                // Cancel and delete each take a quarter of the row and fill the right half. With w
                // = 720, cancel is at x = 360 and delete at x = 540, both 180 wide. Integer
                // division can leave the last pixel or so uncovered.
                ctx.setFrame((ViewGroup) convertView.findViewById(R.id.chatvoip_list_item_cancel_container),
                        w / 2, 0, w / 4, hBar);
                ctx.setFrame((ViewGroup) convertView.findViewById(R.id.chatvoip_list_item_delete_container),
                        w / 4 * 3, 0, w / 4, hBar);
                // At y = 159 the 2-pixel separator straddles the last pixel of the 160-high bar.
                ctx.setFrame((ViewGroup) convertView.findViewById(R.id.separator), 5, 159,
                        w - 10, 2);
                ctx.setSize((ViewGroup) convertView.findViewById(R.id.pb_loader), w, hBar);
                {
                    AppLabel label = (AppLabel) convertView.findViewById(R.id.chatvoip_list_item_cancel);
                    label.setLabelKey(ctx, "cancel_btn",
                            AppLabel.AppLabelStyle.AppLabelTabbarOn);
                    label.setup(ctx);
                }
                {
                    AppLabel label = (AppLabel) convertView.findViewById(R.id.chatvoip_list_item_delete);
                    label.setLabelKey(ctx, "delete_btn",
                            AppLabel.AppLabelStyle.AppLabelTabbarOn);
                    label.setup(ctx);
                }
                {
                    AppLabel label = (AppLabel) convertView.findViewById(R.id.chatvoip_list_item_warning);
                    // The key is empty because the unread count is set as text on every bind
                    // further down.
                    label.setLabelKey(ctx, "", AppLabelStyle.AppLabelChatWarningMenu);
                    label.setup(ctx);
                }
            }
        }
        // A final copy so the listeners below can reach the row; the parameter itself is
        // reassigned above.
        final ViewGroup group = convertView;

        SmartImageView ivImage = (SmartImageView) convertView
                .findViewById(R.id.chatvoip_list_item_image);
        // imageUrl takes precedence over imageIconRes. If neither applies, the recycled view keeps
        // the previous row's image.
        if (imageUrl != null) {
            try {
                // The 9 characters cut off are exactly the "external:" prefix, and what remains is
                // loaded as a URL with the default user icon as placeholder. Any other value is
                // treated as a key for the app's stored user photos.
                if (imageUrl.startsWith("external:")) {
                    Log.v("mylog", "imageurl=" + imageUrl);
                    ivImage.setImageUrl(imageUrl.substring(9), R.drawable.ico_user_default);
                } else {
                    Bitmap bProfileImage = ctx.getApp().getUserPhoto(imageUrl);
                    ivImage.setImageBitmap(bProfileImage);
                }
            } catch (Exception e) {
                ctx.error(e);
            }
        } else {
            if (imageIconRes > 0) ivImage.setImageDrawable(ctx.getResources().getDrawable(imageIconRes));
        }

        if (btnSx > 0) {
            ((ImageView) convertView
                    .findViewById(R.id.chatvoip_list_item_left_btn))
                    .setImageResource(btnSx);
            // Listeners are attached only when a callback is non-null and are never cleared. A
            // recycled row given a null callback therefore keeps the previous row's listener. This
            // applies to every button below.
            if (btnSxClick != null) {
                convertView.findViewById(R.id.chatvoip_list_item_left_btn_container).setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                btnSxClick.execute();
                                // The left button both runs its callback and switches between the
                                // normal buttons and cancel/delete. This is also the path the
                                // swipe callbacks take.
                                toggleSwipeUi(ctx, group, onWholeItemClick);
                            }
                        });
            }
        } else {
            ((ImageView) convertView
                    .findViewById(R.id.chatvoip_list_item_left_btn))
                    .setImageDrawable(null);
        }

        // Any positive unread count turns on the bold styles and shows the count badge; zero or a
        // negative value hides the badge.
        boolean isBold = (unread > 0);
        {
            AppLabel label = (AppLabel) convertView.findViewById(R.id.chatvoip_list_item_title);
            label.setLabelKey(ctx, "", (isBold ? AppLabelStyle.AppLabelConversationTitleBold : AppLabelStyle.AppLabelConversationTitleNormal));
            label.setup(ctx);
            label.setText(title);
        }
        {
            AppLabel label = (AppLabel) convertView.findViewById(R.id.chatvoip_list_item_desc);
            label.setLabelKey(ctx, "", (isBold ? AppLabelStyle.AppLabelConversationDescBold : AppLabelStyle.AppLabelConversationDescNormal));
            label.setup(ctx);
            label.setText(desc);
        }

        if (isBold) {
            convertView.findViewById(R.id.chatvoip_list_item_warning_container).setVisibility(View.VISIBLE);
            ((AppLabel) convertView.findViewById(R.id.chatvoip_list_item_warning)).setText(String.valueOf(unread));
        } else {
            convertView.findViewById(R.id.chatvoip_list_item_warning_container).setVisibility(View.GONE);
        }

        // A positive image resource takes precedence over text. The button is hidden only when it
        // has no image (<= 0) and the text is null.
        if (btnDx1img > 0 || btnDx1txt != null) {
            convertView.findViewById(R.id.chatvoip_list_item_right_btn1_container).setVisibility(View.VISIBLE);
            if (btnDx1img > 0) {
                ((ImageView) convertView
                        .findViewById(R.id.chatvoip_list_item_right_btn1_image))
                        .setImageResource(btnDx1img);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn1_image).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn1_text).setVisibility(View.GONE);
            } else {
                AppLabel label = ((AppLabel) convertView
                        .findViewById(R.id.chatvoip_list_item_right_btn1_text));
                label.setText(btnDx1txt);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn1_image).setVisibility(View.GONE);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn1_text).setVisibility(View.VISIBLE);
            }
            if (btnDx1Click != null) {
                convertView.findViewById(R.id.chatvoip_list_item_right_btn1_container).setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                btnDx1Click.execute();
                            }
                        });
            }
        } else {
            convertView.findViewById(R.id.chatvoip_list_item_right_btn1_container).setVisibility(View.GONE);
        }

        if (btnDx2img > 0 || btnDx2txt != null) {
            convertView.findViewById(R.id.chatvoip_list_item_right_btn2_container).setVisibility(View.VISIBLE);
            if (btnDx2img > 0) {
                ((ImageView) convertView
                        .findViewById(R.id.chatvoip_list_item_right_btn2_image))
                        .setImageResource(btnDx2img);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn2_text).setVisibility(View.GONE);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn2_image).setVisibility(View.VISIBLE);
            } else {
                AppLabel label = ((AppLabel) convertView
                        .findViewById(R.id.chatvoip_list_item_right_btn2_text));
                label.setText(btnDx2txt);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn2_image).setVisibility(View.GONE);
                convertView.findViewById(R.id.chatvoip_list_item_right_btn2_text).setVisibility(View.VISIBLE);
            }
            if (btnDx2Click != null) {
                convertView.findViewById(R.id.chatvoip_list_item_right_btn2_container).setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                btnDx2Click.execute();
                            }
                        });
            }
        } else {
            convertView.findViewById(R.id.chatvoip_list_item_right_btn2_container).setVisibility(View.GONE);
        }

        // Title and description clicks open the item only while cancel and delete are not on
        // screen, so a tap on an open row doesn't navigate.
        if (isSwipeEnabled) {
            convertView.findViewById(R.id.chatvoip_list_item_title_container).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            if (onWholeItemClick != null && !group.findViewById(R.id.chatvoip_list_item_delete_container).isShown() && !group.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()
                                    ) {
                                onWholeItemClick.execute();
                            }
                        }
                    });

            convertView.findViewById(R.id.chatvoip_list_item_desc_container).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            if (onWholeItemClick != null && !group.findViewById(R.id.chatvoip_list_item_delete_container).isShown() && !group.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()
                                    ) {
                                onWholeItemClick.execute();
                            }
                        }
                    });

            // This requires the inflated root to be a SwipeItemContainer; otherwise the cast
            // throws.
            SwipeItemContainer sic = (SwipeItemContainer) convertView;
            // The first callback opens the actions only if both are hidden. The second closes them
            // only if both are shown, so a half-toggled state is left alone.
            sic.setup(ctx, new CallBack() {
                @Override
                public boolean execute(Object... params) throws RuntimeException {
                    // Toggle via the left button when the delete/cancel actions are hidden
                    if (!group.findViewById(R.id.chatvoip_list_item_delete_container).isShown() && !group.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()) {
                        group.findViewById(R.id.chatvoip_list_item_left_btn_container).performClick();
                    }
                    return false;
                }
            }, null, new CallBack() {
                @Override
                public boolean execute(Object... params) throws RuntimeException {
                    // Toggle via the left button when the delete/cancel actions are shown
                    if (group.findViewById(R.id.chatvoip_list_item_delete_container).isShown() && group.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()) {
                        group.findViewById(R.id.chatvoip_list_item_left_btn_container).performClick();
                    }
                    return false;
                }
            }, null);
        }

        if (deleteClick != null) {
            convertView.findViewById(R.id.chatvoip_list_item_delete).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            deleteClick.execute();
                        }
                    });
        }
        if (cancelClick != null) {
            convertView.findViewById(R.id.chatvoip_list_item_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            cancelClick.execute();
                            toggleSwipeUi(ctx, group, onWholeItemClick);
                        }
                    });
        }

        // The initial swipe state comes from the caller on every bind, which overrides any toggle
        // left on a recycled view. While actions are shown, the row-level click is removed.
        if (isSwipeActive) {
            convertView.findViewById(R.id.chatvoip_list_item_delete_container).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.chatvoip_list_item_cancel_container).setVisibility(View.VISIBLE);
            convertView.setOnClickListener(null);
        } else {
            convertView.findViewById(R.id.chatvoip_list_item_delete_container).setVisibility(View.GONE);
            convertView.findViewById(R.id.chatvoip_list_item_cancel_container).setVisibility(View.GONE);
            if (onWholeItemClick != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWholeItemClick.execute();
                    }
                });
            }
        }

        if (loaderVisible) {
            convertView.findViewById(R.id.pb_loader).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.pb_loader).setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Fades between the action pair and the right buttons: delete swaps with button 1 and cancel
     * swaps with button 2. Each pair is decided separately from its current isShown().
     */
    private static void toggleSwipeUi(final CostaActivity ctx, final ViewGroup convertView, final CallBack onWholeItemClick) {
        if (convertView.findViewById(R.id.chatvoip_list_item_delete_container).isShown()) {
            ctx.fadeOut(convertView.findViewById(R.id.chatvoip_list_item_delete_container), 500);
            ctx.fadeIn(convertView.findViewById(R.id.chatvoip_list_item_right_btn1_container), 500);
        } else {
            ctx.fadeOut(convertView.findViewById(R.id.chatvoip_list_item_right_btn1_container), 500);
            ctx.fadeIn(convertView.findViewById(R.id.chatvoip_list_item_delete_container), 500);
        }
        if (convertView.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()) {
            ctx.fadeOut(convertView.findViewById(R.id.chatvoip_list_item_cancel_container), 500);
            ctx.fadeIn(convertView.findViewById(R.id.chatvoip_list_item_right_btn2_container), 500);
        } else {
            ctx.fadeIn(convertView.findViewById(R.id.chatvoip_list_item_cancel_container), 500);
            ctx.fadeOut(convertView.findViewById(R.id.chatvoip_list_item_right_btn2_container), 500);
        }

        // The row click is set according to isShown() read right after the fades start. The result
        // therefore depends on when CostaActivity.fadeIn/fadeOut change visibility.
        if (onWholeItemClick != null && convertView.findViewById(R.id.chatvoip_list_item_delete_container).isShown() && convertView.findViewById(R.id.chatvoip_list_item_cancel_container).isShown()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onWholeItemClick.execute();
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }
    }

    /**
     * Returns null when nothing matches or on any error. Ids that start with the configured
     * externalCallPrefix are looked up among the configured service contacts by phone number;
     * other ids use the app's stored user photos.
     */
    public static Bitmap getUserBitmap(CostaActivity ctx, String userId) {
        Bitmap bAvatar = null;
        try {
            String externalCallPrefix = ctx.getApp().getConfiguration().getString("externalCallPrefix");
            if (userId.startsWith(externalCallPrefix)) {
                // replace() removes every occurrence of the prefix, not only the leading one.
                String phoneNumber = userId.replace(externalCallPrefix, "");
                JSONArray objServiceContacts = ctx.getApp().getConfiguration().getJSONArray("serviceContacts");
                // stays at length() when no service contact matches
                int selectedIndex = objServiceContacts.length();
                for (int i = 0; i < objServiceContacts.length(); i++) {
                    String phone = objServiceContacts.getJSONObject(i).getString("phoneNumber");
                    if (phone.equals(phoneNumber)) {
                        selectedIndex = i;
                        break;
                    }
                }
                // A value below length() means the loop found a match.
                if (selectedIndex < objServiceContacts.length()) {
                    JSONObject objSelected = objServiceContacts.getJSONObject(selectedIndex);
                    WebImageCache webImageCache = new WebImageCache(ctx);
                    bAvatar = webImageCache.get(ctx.getApp().devUrl(objSelected.getString("imageUrl")));
                }
            } else {
                bAvatar = ctx.getApp().getUserPhoto(userId);
            }
        } catch (Exception e) {
            ctx.error(e);
        }
        return bAvatar;
    }
}
