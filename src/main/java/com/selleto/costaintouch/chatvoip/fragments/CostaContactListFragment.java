/*
 * Shows the Costa contact list under a header that has only a title: the null text key and the -1
 * icon clear the right button, and no click handlers are set. refreshCostaContacts always shows
 * the list and hides the empty-contact view, with no count check. It creates the adapter once per
 * list view and afterwards only refreshes it. A connection event asks the host to import contacts
 * from cache.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.ChatVoipCostaContactAdapter;

import java.util.Date;

import org.json.JSONObject;

public class CostaContactListFragment extends ChatVoipFragment {

	private static final String TAG = "PersonalContactListFragment";
	private ChatVoipCostaContactAdapter mCostaContactsAdapter;
	private final int MIN_TIME_IMPORT_CONTACT = 1000 * 60 * 3; // 180000;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Setup header fragment */

		setupHeaderFragmentContentForTitleKey(null, null, "chatvoip_costa_contact_list_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, null, -1, null);

		refreshCostaContacts();
	}

	public void refreshCostaContacts() {
		
		// Any exception, such as getView() returning null, goes to ctx.error instead of
		// propagating.
		try {
			/* show the contact list and hide the empty-contact view */

			ctx.fadeIn(getView().findViewById(R.id.chatvoip_contact_list), 500);
			ctx.fadeOut(getView().findViewById(R.id.chatvoip_empty_contact_container), 500);

			// The adapter is created and attached once per list view of this retained fragment;
			// after that only its data is refreshed.
			ListView myContactsList = (ListView) getView().findViewById(R.id.chatvoip_contact_list);
			if (mCostaContactsAdapter == null || myContactsList.getAdapter() == null) {
				ctx.log("Initilize contactAdapter");
				mCostaContactsAdapter = new ChatVoipCostaContactAdapter(ctx, this);
				myContactsList.setAdapter(mCostaContactsAdapter);
				// Prompts the newly attached list to draw from the adapter's current data.
				mCostaContactsAdapter.notifyDataSetChanged();
			} else {
				// An adapter already attached to this list view is kept, and only its data is
				// reloaded.
				mCostaContactsAdapter.refresh();
			}

		} catch (Exception e) {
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
		// Delegated through the base class; if the host activity is not a ChatVoipListener, no
		// import happens.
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
	}

	public void onUserCardChanged(String userId, JSONObject userCard) {
	}

	public void onUserStatusChanged(String userId, boolean newStatus, String statusDescription) {
	}

	public void onLoad() {
	}


	@Override
	public void onFriendshipRequestAccepted(String uid) {
	}

	@Override
	public void onFriendshipRequestRejected(String uid) {
	}

}
