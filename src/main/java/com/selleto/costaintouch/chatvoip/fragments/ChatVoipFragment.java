package com.selleto.costaintouch.chatvoip.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.ChatVoipListener;
import com.selleto.costaintouch.chatvoip.SipXmppInterface;
import com.selleto.gtap.utils.CallBack;

/**
 * Base for the chat/VoIP screens: it sets up the shared header and empty-contact layout and
 * forwards ChatVoipListener calls to the host activity, which does the real work.
 */
public abstract class ChatVoipFragment extends Fragment implements SipXmppInterface, ChatVoipListener {

	private static final String TAG = "ChatVoipFragment";
	public CostaActivity ctx;
	private SipXmppInterface mSipXmppInterface;
	private ChatVoipListener mChatVoipListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ctx is also set in onAttach, which a retained fragment gets again from a recreated
		// activity; the host must be a CostaActivity, or this cast throws.
		ctx = (CostaActivity) getActivity();
		// Retain is off by default; subclasses turn it on from onCreateView through init(true).
		setRetainInstance(false);
	}

	/**
	 * cast listeners
	 * 
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = (CostaActivity) activity;
		// Each listener is kept only if the activity implements that interface; otherwise it stays
		// null and the matching forwarding calls below do nothing.
		if (activity != null)
			if (activity instanceof SipXmppInterface)
				mSipXmppInterface = (SipXmppInterface) activity;
		if (activity != null)
			if (activity instanceof ChatVoipListener)
				mChatVoipListener = (ChatVoipListener) activity;
	}

	public void init(boolean retain) {
		setRetainInstance(retain);
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "ondestroyview");
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The header frames are sized before super runs, so subclasses that call super first find
		// the layout already placed when they fill the header content.
		setupHeaderFragmentSize();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Setup header fragment layout size and position
	 * 
	 * These frame never change...
	 */
	private void setupHeaderFragmentSize() {
		// Sizes are in the 640-wide design units passed to ctx.setSize/setFrame. The right text
		// (0..96) and icon (96..160) frames are offsets inside the 192-wide right button container
		// at x 448.
		ctx.setSize((ViewGroup) getView().findViewById(R.id.header_fragment_container), 640, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.header_fragment_left_icon_container), 16, 16, 64, 64);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.header_fragment_title_container), 192, 0, 256, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.header_fragment_right_btn_container), 448, 0, 192, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.header_fragment_right_text_container), 0, 0, 96, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.header_fragment_right_icon_container), 96, 16, 64, 64);
	}

	/**
	 * Setup fragment content and title
	 * 
	 * @param leftBtnIcon
	 *            Image for left button
	 * @param leftBtnClick
	 *            Callback executed on left button click
	 * @param titleKey
	 *            translation key of the title
	 * @param rightBtnTextKey
	 *            Optional text key for button
	 * @param rightBtnIcon
	 *            Image for right button
	 * @param rightBtnClick
	 *            Callback executed on right button click
	 */
	protected void setupHeaderFragmentContentForTitleKey(Bitmap leftBtnIcon, final CallBack leftBtnClick, String titleKey, AppLabel.AppLabelStyle style, String rightBtnTextKey,
			int rightBtnIcon, final CallBack rightBtnClick) {
		// The key is translated through the app's tr() and then handled exactly like a literal
		// title.
		setupHeaderFragmentContentForTitleText(leftBtnIcon, leftBtnClick, ctx.getApp().tr(titleKey), style, rightBtnTextKey, rightBtnIcon, rightBtnClick);
	}

	protected void setupHeaderFragmentContentForTitleText(Bitmap leftBtnIcon, final CallBack leftBtnClick, String titleText, AppLabel.AppLabelStyle style, String rightBtnTextKey,
			int rightBtnIcon, final CallBack rightBtnClick) {

		// setup left button icon and callback
		((ImageView) getView().findViewById(R.id.header_fragment_left_icon)).setImageBitmap(leftBtnIcon);
		// With no callback, no listener is set, so a listener from an earlier setup on this view
		// stays attached.
		if (leftBtnClick != null)
			getView().findViewById(R.id.header_fragment_left_icon).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					leftBtnClick.execute();
				}

			});

		// setup title text
		AppLabel title = ((AppLabel) getView().findViewById(R.id.header_fragment_title));
		// An empty label key is given so the style applies, then the plain text below replaces any
		// translated text.
		title.setLabelKey(ctx, "", style);
		title.setup(ctx);
		title.setText(titleText);

		// setup right button icon and optional text and callback
		if (rightBtnIcon > 0) {
			((ImageView) getView().findViewById(R.id.header_fragment_right_icon)).setImageResource(rightBtnIcon);
		} else {
			((ImageView) getView().findViewById(R.id.header_fragment_right_icon)).setImageDrawable(null);
		}
		AppLabel rightBtnText = ((AppLabel) getView().findViewById(R.id.header_fragment_right_text));
		// With a null key the label is blanked, so a text from an earlier setup does not stay
		// visible.
		if (rightBtnTextKey != null) {
			rightBtnText.setLabelKey(ctx, rightBtnTextKey, AppLabel.AppLabelStyle.AppLabelChatVoipAzureLight);
			rightBtnText.setup(ctx);
		} else
			rightBtnText.setText("");
		// The click target is the whole right container, not just the icon, so both the text and
		// the icon respond.
		if (rightBtnClick != null)
			getView().findViewById(R.id.header_fragment_right_btn_container).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rightBtnClick.execute();
				}
			});
	}

	/**
	 * If user have no contact, show a screen with options. Setup the screen
	 * with correct size, and text
	 */
	protected void setupEmptyContactLayout() {
		ViewGroup contactEmptyContainer = (ViewGroup) getView().findViewById(R.id.chatvoip_empty_contact_container);
		// The empty view fills the area under the 96-high header: y 96, height 864, full 640
		// width.
		ctx.setFrame(contactEmptyContainer, 0, 96, 640, 864);

		ctx.setFrame((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_title_container), 120, 10, 400, 100);
		AppLabel tv = (AppLabel) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_title);
		tv.setLabelKey(ctx, "chatvoip_empty_contact_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal);
		tv.setup(ctx);

		ctx.setFrame((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_image_container), 220, 160, 200, 200);

		/* btn1: find contacts */
		ctx.setFrame((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_container), 170, 410, 300, 96);
		ctx.setSize((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_text_container), 200, 96);
		ctx.setPadding((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_text_container), 5, 5, 5, 5);
		AppLabel tv3 = (AppLabel) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_text);
		tv3.setLabelKey(ctx, "chatvoip_empty_contact_btn_find", AppLabel.AppLabelStyle.AppLabelChatVoipWhiteNormal);
		tv3.setup(ctx);
		ctx.setSize((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_image_container), 96, 96);
		contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn1_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Beeper user types get a popup instead of the add-contact screen; the same check
				// guards the header plus button in the personal contact list.
				if (ctx.getApp().IsBeeper()) {
					Log.w("BEEPER", "AddContactListFragment disabled for Beeper usertype");
					ctx.getApp().ShowPopupDisabledForBeeperUsers(ctx);
				} else {
					Bundle extra = new Bundle();
					switchFragment(AddContactListFragment.class, extra);
				}
			}
		});

		/* btn2: refresh contacts */
		ctx.setFrame((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_container), 170, 535, 300, 96);
		ctx.setSize((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_text_container), 200, 96);
		ctx.setPadding((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_text_container), 5, 5, 5, 5);
		AppLabel tv4 = (AppLabel) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_text);
		tv4.setLabelKey(ctx, "chatvoip_empty_contact_btn_refresh", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal);
		tv4.setup(ctx);
		ctx.setSize((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_image_container), 96, 96);
		ctx.setSize((ViewGroup) contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_image_container), 96, 96);
		contactEmptyContainer.findViewById(R.id.chatvoip_empty_contact_btn2_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// false asks the activity for a fresh import instead of the cached contacts.
				importContact(false);
			}
		});

	}

	/**
	 * ChatvoipListener implementation to switch fragment. This switch fragment
	 * in the activity context.
	 */
	@Override
	public void switchFragment(Class fragmentClass, Bundle extra) {
		// This does nothing when the host activity is not a ChatVoipListener.
		if (mChatVoipListener != null)
			mChatVoipListener.switchFragment(fragmentClass, extra);
	}

	/**
	 * ChatvoipListener implementation to importContact. If the fragment
	 * activity do not implement this, we don't import contact
	 * 
	 * @param fromCache
	 *            whether the import uses the cached contacts
	 */
	@Override
	public void importContact(boolean fromCache) {
		if (mChatVoipListener != null)
			mChatVoipListener.importContact(fromCache);
	}

	/**
	 * ChatvoipListener implementation to make call in fragment activity. If the
	 * fragment activity do not implement this, we don't make calls
	 * 
	 * @param dialTo
	 */
	@Override
	public void makeCall(String dialTo) {
		if (mChatVoipListener != null)
			mChatVoipListener.makeCall(dialTo);
	}
	
	/**
	 * ChatvoipListener implementation to completely setup tabbar.
	 * If the fragment activity do not implement this, nothing happens.
	 * 
	 * @param tabType
	 *            the key of the tab that should be selected
	 */
	@Override
	public void setupTabbar(int tabType) {
		if (mChatVoipListener != null)
			mChatVoipListener.setupTabbar(tabType);
	}

	/**
	 * Start a chat with given userid: selects the chat tab and switches to the
	 * chat fragment with userId and name as extras.
	 * 
	 * @param uid
	 *            user id of the user.
	 * @param name
	 *            name of the user. Can be null.
	 */
	public void startChat(String uid, String name) {
		// A null name is stored as-is, so the chat fragment must accept a missing "name".
		Bundle extra = new Bundle();
		extra.putString("userId", uid);
		extra.putString("name", name);
		// Tab 1 is selected before the switch, so the tab bar matches the chat screen being
		// opened.
		setupTabbar(1);
		switchFragment(ChatFragment.class, extra);
	}

	public abstract void updateFragmentUi();
}
