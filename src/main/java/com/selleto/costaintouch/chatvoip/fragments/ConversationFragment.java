/*
 * Lists the user's chat conversations, or shows the empty-contact screen when no conversation rows
 * are found. After the base class sizes the header, onActivityCreated fills it with a "new" button
 * that asks the host to select tab 2, and prepares the empty-contact screen. onStart then calls
 * refreshConversations, which picks the visible view and creates the adapter when first needed.
 * Chat events refresh the adapter or the whole list on the UI thread and broadcast an update
 * intent; listAdapter stays null until a refresh finds a nonzero count.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.ChatVoipConversationAdapter;
import com.selleto.gtap.utils.CallBack;

import java.util.Date;

import org.json.JSONObject;

public class ConversationFragment extends ChatVoipFragment {

	private static final String TAG = "ChatListFragment";
	private ChatVoipConversationAdapter listAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The base call sets the fixed header frames, so the header content below fills views that
		// are already sized.
		super.onActivityCreated(savedInstanceState);

		/* Setup header fragment */

		setupHeaderFragmentContentForTitleKey(null, null, "chatvoip_conversation_list_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, "chatvoip_new_btn_text", R.drawable.ico_plus,
				new CallBack() {

					@Override
					public boolean execute(Object... params) throws RuntimeException {
						// Tab selection goes through the base class; if the host is not a
						// ChatVoipListener, the click does nothing.
						setupTabbar(2);
						return false;
					}
				});

		/* Setup empty contact layout */
		setupEmptyContactLayout();

	}

	@Override
	public void updateFragmentUi() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Overrides the setRetainInstance(false) from the base onCreate, so this instance and its
		// adapter survive configuration changes.
		init(true);

		View v = inflater.inflate(R.layout.chatvoip_conversation_list_fragment, null);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the choice between list and empty screen follows database
		// changes made while stopped.
		refreshConversations();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
		Log.v(TAG, "onDisconnected");
	}

	@Override
	public void onMissedCall() {
		Log.v(TAG, "onMissingCall");

		updateChatWarning();
		// update widget
		ctx.sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
	}

	@Override
	public void onUpdateChatWarning() {
		Log.v(TAG, "onUpdateChatWarning");
		updateChatWarning();
	}

	public void updateChatWarning() {
		// Callbacks may arrive on another thread; runOnUiThread runs the block at once on the UI
		// thread, otherwise it posts it.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listAdapter != null)
					listAdapter.refresh();
				else
				// no adapter yet: build the list if there are conversations
				if (getConversationNumber() > 0) {
					// With no adapter and a zero count nothing is done, and the empty screen
					// stays.
					refreshConversations();
				}
			}
		});

	}

	private int getConversationNumber() {
		int numberOfConversations = 0;
		try {
			// Rows are grouped per uid with the newest first, and only the first group's count is
			// read, so the value is used only as zero or nonzero; any exception leaves it at 0.
			numberOfConversations = ctx.db().query("select count(uid) as value from chat group by uid order by timestamp desc").getJSONObject(0).getInt("value");
		} catch (Exception e) {
		}
		return numberOfConversations;
	}

	public void refreshConversations() {
		try {/* show either the empty-contact view or the conversation list */
			int numberOfConversations = getConversationNumber();
			ctx.log("number of conversations: " + numberOfConversations);
			if (numberOfConversations == 0) {
				ctx.fadeIn(getView().findViewById(R.id.chatvoip_empty_contact_container), 500);
				ctx.fadeOut(getView().findViewById(R.id.chatvoip_conversation_list), 500);
			} else {
				ctx.fadeIn(getView().findViewById(R.id.chatvoip_conversation_list), 500);
				ctx.fadeOut(getView().findViewById(R.id.chatvoip_empty_contact_container), 500);

				ListView chatlist = (ListView) getView().findViewById(R.id.chatvoip_conversation_list);

				if (listAdapter == null) {
					listAdapter = new ChatVoipConversationAdapter(ctx, this);
				}
				chatlist.setAdapter(listAdapter);

				// The adapter is already assigned here, so this nested call takes the refresh
				// branch instead of calling back into this method.
				updateChatWarning();/* update warnings */
			}

		} catch (Exception e) {
			// Any failure, such as getView() returning null, is reported through the activity
			// instead of thrown.
			ctx.error(e);
		}
	}

	@Override
	public void onIncomingMessage(String fromWhom, String message, String messageUid, Date timestamp) {
		Log.v(TAG, "onIncomingMessage uid" + fromWhom + " mess=" + message);
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				/* populate list */
				refreshConversations();
			}
		});
		updateChatWarning();
		// update widget
		ctx.sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
	}

	@Override
	public void onIncomingFriendshipRequest(String uid) {

		Log.v(TAG, "onIncomingFriendshipRequest uid" + uid);
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshConversations();
			}
		});
		updateChatWarning();

		// update widget
		ctx.sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
	}

	public void onUserCardChanged(String uid, JSONObject userCard) {
		Log.v(TAG, "conversation fragment onUserCardChanged uid" + uid);
	}

	public void onLoad() {

	}


	@Override
	public void onUserStatusChanged(String userId, boolean newStatus, String statusDescription) {
	}

	@Override
	public void onFriendshipRequestAccepted(String uid) {
	}

	@Override
	public void onFriendshipRequestRejected(String uid) {
	}

}
