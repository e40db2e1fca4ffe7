/*
 * Shows the user's friends list, or the empty-contact screen when there are no friends and no
 * pending requests. The header's "new" button opens AddContactListFragment through the host,
 * except for Beeper users, who get a popup instead. refreshPersonalContacts counts contacts in
 * state 2 or 3, plus the app's pending list, to pick the view. It creates the adapter once per
 * list view and later reloads either everything or one user. Friendship and status callbacks run
 * that refresh on the UI thread, and a connection event asks the host to import contacts from
 * cache.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.ChatVoipContactAdapter;
import com.selleto.gtap.utils.CallBack;

import java.util.Date;

import org.json.JSONObject;

public class PersonalContactListFragment extends ChatVoipFragment {

	private static final String TAG = "PersonalContactListFragment";
	private ChatVoipContactAdapter mContactsAdapter;
	private final int MIN_TIME_IMPORT_CONTACT = 1000 * 60 * 3; // 180000;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Setup header fragment */

		setupHeaderFragmentContentForTitleKey(null, null, "chatvoip_contact_list_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, "chatvoip_new_btn_text", R.drawable.ico_plus,
				new CallBack() {

					@Override
					public boolean execute(Object... params) throws RuntimeException {
				
						Bundle extra = new Bundle();
						// The same Beeper rule as the find button of the empty-contact screen in
						// the base class.
						if (ctx.getApp().IsBeeper()) {
							Log.w("BEEPER", "Add contact disabled for Beeper usertype");
							ctx.getApp().ShowPopupDisabledForBeeperUsers(ctx);
						} else
							switchFragment(AddContactListFragment.class, extra);

						return false;
					}
				});

		/* Setup empty contact layout */
		setupEmptyContactLayout();
		refreshPersonalContacts();
	}

	public void refreshPersonalContacts() {
		// A null uid selects a full reload in the overload below.
		refreshPersonalContacts(null);
	}
	public void refreshPersonalContacts(String onUserStatusUid) {
		try {

			Log.d("contacts", "Activity refreshPersonalContacts"); 
			int numberOfFriends = ctx.db().query("select count(*) as value from contacts where state == 2 or state == 3").getJSONObject(0).getInt("value");

			// For example, 0 friends with 1 pending request still shows the list, so pending
			// requests stay visible.
			if (numberOfFriends == 0 && ctx.getApp().getPendingList().size() == 0) {
				/* show the empty-contact view and hide the contact list */
				ctx.fadeIn(getView().findViewById(R.id.chatvoip_empty_contact_container), 500);
				ctx.fadeOut(getView().findViewById(R.id.chatvoip_contact_list), 500);

			} else {
				/* show the contact list and hide the empty-contact view */

				ctx.fadeIn(getView().findViewById(R.id.chatvoip_contact_list), 500);
				ctx.fadeOut(getView().findViewById(R.id.chatvoip_empty_contact_container), 500);

				ListView myContactsList = (ListView) getView().findViewById(R.id.chatvoip_contact_list);
				// On first creation, and for a new list view of this retained fragment, a uid
				// refresh is not needed, since the new adapter loads everything.
				if (mContactsAdapter == null || myContactsList.getAdapter() == null) {
					ctx.log("Initilize contactAdapter");
					mContactsAdapter = new ChatVoipContactAdapter(ctx, this);
					myContactsList.setAdapter(mContactsAdapter);
					mContactsAdapter.notifyDataSetChanged();
				} else {

					Log.d("contacts", "Adapter refreshPersonalContacts");
					if (onUserStatusUid != null) {
						Log.d("contacts", "Adapter refreshPersonalContacts on user " + onUserStatusUid);
						// Passes only the changed user's uid to the adapter instead of doing a
						// full refresh.
						mContactsAdapter.refreshUser(onUserStatusUid);
					} else
						mContactsAdapter.refresh();
				}

			}

		} catch (Exception e) {
			// As in the other lists, failures such as a null view are reported through the
			// activity instead of thrown.
			ctx.error(e);
		}

	}

	@Override
	public void updateFragmentUi() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(true); /* set retain instance to true and preserve fragment */

		View v = inflater.inflate(R.layout.chatvoip_contact_list_fragment, null);
		return v;
	}

	public void onConnected() {
		// Imports from cache through the host; nothing happens if the host is not a
		// ChatVoipListener.
		importContact(true);
	}

	public void onDisconnected() {
		
	}

	public void onMissedCall() {
		
	}

	public void onUpdateChatWarning() {
		
	}

	public void onIncomingMessage(String fromUserId, String message, String messageUid, Date messageTimestamp) {
		
	}

	@Override
	public void onIncomingFriendshipRequest(String uid) {
		// Posted to the UI thread, where the refresh reads the pending list and may swap the empty
		// screen for the list.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshPersonalContacts();
			}
		});
	}

	public void onUserCardChanged(String userId, JSONObject userCard) {
	}

	/**
	 * The parameters are final so the UI-thread block can read userId; the status and its
	 * description are not used here.
	 */
	public void onUserStatusChanged(final String userId, final boolean newStatus, final String statusDescription) {

		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshPersonalContacts(userId);
			}
		});
	}

	public void onLoad() {
	}


	@Override
	public void onFriendshipRequestAccepted(String uid) {
		Log.v(TAG, "onFriendshipRequestAccepted");

		// A full refresh re-checks the friend and pending counts, so the screen can switch between
		// the list and the empty view.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshPersonalContacts();
			}
		});

	}

	@Override
	public void onFriendshipRequestRejected(String uid) {
		Log.v(TAG, "onFriendshipRequestRejected");
		ctx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				refreshPersonalContacts();
			}
		});
	}

}
