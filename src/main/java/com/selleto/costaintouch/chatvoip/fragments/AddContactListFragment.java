/*
 * Lists public contacts fetched from a web service and opens a confirmation dialog for the contact
 * the user taps. onActivityCreated builds the header, sizes the container and reads the account
 * type, then initList runs the web call. The success callback builds a new adapter whose row
 * callback starts AddContactConfirmDialog. manageAddContactReceiver later finds a row by username
 * and updates or removes it from the local contact state. mContactsAdapter is the state shared by
 * these paths, and it stays null until the first successful response.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selleto.costaintouch.AddContactConfirmDialog;
import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.costaintouch.WsCallTask;
import com.selleto.costaintouch.chatvoip.ChatVoipAddContactAdapter;
import com.selleto.gtap.utils.CallBack;
import com.selleto.indexer.IndexableListView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactListFragment extends ChatVoipFragment {

	private static final String TAG = "AddContactListFragment";

	/**
	 * Null until a response arrives; initList replaces it on each load, and
	 * manageAddContactReceiver does nothing while it is null.
	 */
	private ChatVoipAddContactAdapter mContactsAdapter = null;
	public final static int SEARCH_CONTACT = 100;
	public final static int ADD_CONTACT = 200;

	@Override
	public void updateFragmentUi() {
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The left back icon returns to PersonalContactListFragment and the right search icon
		// opens SearchContactFragment; the title comes from a label key, not from literal text.
		setupHeaderFragmentContentForTitleKey(BitmapFactory.decodeResource(getResources(), R.drawable.ico_back_black), new CallBack() {
			@Override
			public boolean execute(Object... objects) throws RuntimeException {
				switchFragment(PersonalContactListFragment.class, null);
				return false;
			}
		}, "chatvoip_contact_list_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, null, R.drawable.ico_search, new CallBack() {
			@Override
			public boolean execute(Object... objects) throws RuntimeException {
				switchFragment(SearchContactFragment.class, null);
				return false;
			}
		});

		ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_add_contact_list_container), 0, 96, 640, 960);

		((IndexableListView) getView().findViewById(R.id.chatvoip_add_contact_list)).setFastScrollEnabled(true);

		// Starts empty so a failed read of the account type still sends the request, just with an
		// empty userType.
		String accountType = "";
		try {
			accountType = ctx.getApp().getString_UserData_AccountType();
		} catch (JSONException e) {
			ctx.error(e);
		}

		// Call WS
		initList("GetPublicContactsVCards?userType=" + accountType + "&partialNickname=&includePhoto=true");
	}

	/**
	 * Fades the list in and clears the current adapter's contacts, if there is one. It then shows
	 * the spinner and runs the web call; on success a new adapter replaces the old one.
	 */
	private void initList(String url) {

		final IndexableListView listView = (IndexableListView) getView().findViewById(R.id.chatvoip_add_contact_list);
		ctx.fadeIn(listView, 500);
		if (mContactsAdapter != null)
			mContactsAdapter.resetContacts();

		// The spinner belongs to the hosting activity, so it is found on ctx rather than on the
		// fragment's view.
		ctx.fadeIn(ctx.findViewById(R.id.spinner), 500);
		ctx.getApp().exec(ctx, new WsCallTask(ctx, ctx.getApp().getUrl(url)) {
			@Override
			protected void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessage, final JSONObject json, JSONArray array) throws JSONException {
				ctx.fadeOut(ctx.findViewById(R.id.spinner), 500);
				try {
					// The adapter calls this with the tapped row's JSONObject as objects[0].
					mContactsAdapter = new ChatVoipAddContactAdapter(ctx, array, new CallBack() {
						@Override
						public boolean execute(Object... objects) throws RuntimeException {
							JSONObject jb = (JSONObject) objects[0];

							// If Username is missing, the error is logged and the dialog still
							// starts with a null Username; Nickname stays "" when it is the
							// missing field.
							String ContUsername = null;
							String ContNickname = "";
							try {
								ContUsername = jb.getString("Username");
								ContNickname = jb.getString("Nickname");
								ctx.log("request friendship to: " + ContUsername + " Nickname: " + ContNickname);
							} catch (Exception e) {
								ctx.error(e);
							}

							Intent intent = new Intent(ctx, AddContactConfirmDialog.class);
							intent.putExtra("Username", ContUsername).putExtra("Nickname", ContNickname);
							startActivity(intent);

							return false;
						}
					}, listView);
					listView.setAdapter(mContactsAdapter);
					// An empty result shows the label keyed mycontacts_page_add_contacts_text_3 in
					// the error container; a non-empty result collapses that container to 0 by 0.
					if (mContactsAdapter.getCount() == 0) {
						ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_add_contact_search_error_container), 20, 400, 600, 160);
						AppLabel lblEmpty = (AppLabel) getView().findViewById(R.id.chatvoip_add_contact_search_error_label);
						lblEmpty.setLabelKey(ctx, "mycontacts_page_add_contacts_text_3", AppLabel.AppLabelStyle.AppLabelStyleAddContactSearchEmpty);
						lblEmpty.setup(ctx);
					} else {
						ctx.setSize((ViewGroup) getView().findViewById(R.id.chatvoip_add_contact_search_error_container), 0, 0);
					}
				} catch (Exception e) {
					// Any failure while building the adapter goes through the same onError path as
					// a failed call, so the user sees the same message either way.
					onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e("", "Error creating contacts adapter", e);
				// Each view is checked before use because the response can arrive after the
				// fragment's view is gone.
				if (ctx.findViewById(R.id.spinner) != null) {
					ctx.fadeOut(ctx.findViewById(R.id.spinner), 500);
					if (getView() != null && getView().findViewById(R.id.chatvoip_add_contact_search_error_container) != null && getView().findViewById(R.id.chatvoip_add_contact_search_error_label) != null) {
						ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_add_contact_search_error_container), 20, 400, 600, 160);
						AppLabel lblEmpty = (AppLabel) getView().findViewById(R.id.chatvoip_add_contact_search_error_label);
						lblEmpty.setLabelKey(ctx, "mycontacts_page_add_contacts_text_3", AppLabel.AppLabelStyle.AppLabelStyleAddContactSearchEmpty);
						lblEmpty.setup(ctx);
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(true);

		// Inflated with no parent and not attached; the fragment manager attaches the returned
		// view.
		View view = inflater.inflate(R.layout.chatvoip_add_contact_fragment, null, false);

		return view;
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onMissedCall() {

	}

	@Override
	public void onUpdateChatWarning() {

	}

	@Override
	public void onIncomingMessage(String uid, String message, String messageUID, Date messageTimestamp) {

	}

	@Override
	public void onIncomingFriendshipRequest(String uid) {

	}

	@Override
	public void onUserCardChanged(String uid, JSONObject userCard) {

	}

	@Override
	public void onUserStatusChanged(String uid, boolean status, String message) {

	}

	@Override
	public void onFriendshipRequestAccepted(String uid) {

	}

	@Override
	public void onFriendshipRequestRejected(String uid) {

	}

	@Override
	public void onLoad() {

	}

	/**
	 * Scans the rows for the one whose Username equals user, then checks that user's local
	 * contact. With state 0 or -1 the row stays and its status flag is set to false. Any other
	 * state, or no local contact, removes the row. For example, "bob" at index 3 with state 2 is
	 * deleted. user must not be null, or every row fails inside the try and is logged.
	 */
	public void manageAddContactReceiver(String user) {
		if (mContactsAdapter != null) {
			for (int ii = 0; ii < mContactsAdapter.getCount(); ii++) {
				JSONObject item = (JSONObject) mContactsAdapter.getItem(ii);
				try {
					String s = item.getString("Username");
					if (user.equals(s)) {
						JSONObject contact = ctx.getApp().getDb().getContact(s);
						if (contact != null && (contact.getInt("state") == 0 || contact.getInt("state") == -1)) {
							mContactsAdapter.modifyContactStatus(ii, false);
							Log.v("AddContactActivity", "UserItemReceiverBroadcast modifyList");
						} else {
							mContactsAdapter.deleteContactToList(ii);
							mContactsAdapter.notifyDataSetChanged();
							Log.v("AddContactActivity", "UserItemReceiverBroadcast deleteItem");
						}
						// Only the first match is handled; stopping also avoids reading shifted
						// indices after a delete.
						break;
					}
				} catch (JSONException e) {
					ctx.error(e);
				} catch (Exception e) {
					ctx.error(e);
				}
			}
		}
	}
}
