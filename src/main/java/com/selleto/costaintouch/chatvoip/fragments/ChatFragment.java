/*
 * Drives a one-to-one chat with the contact whose userId and name arrive as fragment arguments.
 * Messages live in the local chat table and are shown through ChatVoipChatAdapter. sendChat
 * inserts an outgoing row, sends it over the XMPP service with that row's id as the message UID,
 * and broadcasts UPDATE_CHAT_INTENT. updateList and onPause set rows with state 0 for this uid to
 * state 1. The contact's state, and whether userId carries the configured external prefix, decide
 * whether the call button and the input bar are shown.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.ChatListView;
import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.ServiceStatusTask;
import com.selleto.costaintouch.chatvoip.ChatVoipChatAdapter;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Datetime;

import java.util.Date;

import org.json.JSONObject;

public class ChatFragment extends ChatVoipFragment {

	private static final String TAG = "ChatFragment";
	private EditText chatMessage;
	private String userId;
	private String name;
	private ChatVoipChatAdapter listAdapter;
	private ChatListView messagesList;
	/**
	 * Loaded from the local db in onActivityCreated; stays null if that lookup fails.
	 */
	private JSONObject contact;
	/**
	 * True only when userId starts with the configuration's externalCallPrefix.
	 */
	private boolean external = false;

	public static final int MAX_DEFAULT_MESSAGE = 100;
	public static final int MAX_CHAT_MESSAGES = 100;
	/**
	 * Broadcast after each sent message so listeners can refresh.
	 */
	public static final String UPDATE_CHAT_INTENT = "com.selleto.costaintouch.UPDATE_CHAT_INTENT";

	/**
	 * Assigned in setupUi and used by onPause to hide the keyboard.
	 */
	InputMethodManager imm;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		userId = getArguments().getString("userId");
		name = getArguments().getString("name");

		// Stays 0 when the config read or the contact lookup throws. A non-external chat with
		// state 0 then hides both the call button and the input bar in setupUi.
		int state = 0;
		try {
			String prefix = ctx.getApp().getConfiguration().getString("externalCallPrefix");
			if (userId.startsWith(prefix))
				external = true;
			contact = ctx.db().getContact(userId);
			state = contact.getInt("state");
		} catch (Exception e) {
			ctx.error(e);
		}
		// Back selects tab 1 and returns to ConversationFragment; the right call icon dials userId
		// through makeCall.
		setupHeaderFragmentContentForTitleText(BitmapFactory.decodeResource(getResources(), R.drawable.ico_back_black), new CallBack() {
			@Override
			public boolean execute(Object... objects) throws RuntimeException {

				setupTabbar(1);
				switchFragment(ConversationFragment.class, null);
				return false;
			}
		}, name, AppLabel.AppLabelStyle.AppLabelChatVoipHeaderChatBlackTitle, null, R.drawable.ico_call, new CallBack() {
			@Override
			public boolean execute(Object... objects) throws RuntimeException {
				try {
					makeCall(userId);
				} catch (Exception e) {
					ctx.error(e);
				}
				return false;
			}
		});
		setupUi(state);
	}

	/**
	 * Lays out a 640 by 96 bottom bar holding the message field and the send button, and gives the
	 * list a 96 bottom margin so the bar does not cover it. Sending is wired to both the button
	 * and the keyboard's send action. The adapter is then attached and the list jumps to its last
	 * row.
	 */
	private void setupUi(int state) {
		imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		messagesList = (ChatListView) getView().findViewById(R.id.messagesList);

		ImageView sendIcon = ((ImageView) getView().findViewById(R.id.chatSend));
		ctx.setMargin(messagesList, 0, 0, 0, 96);
		ctx.setSize((ViewGroup) getView().findViewById(R.id.bottomBarContainer), 640, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatMessageContainer), 30, 0, 450, 96);
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatSendContainer), 508, 10, 76, 76);
		getView().findViewById(R.id.chatSendContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendChat();
			}
		});
		chatMessage = (EditText) getView().findViewById(R.id.chatMessage);
		ctx.getApp().setNormalFont(chatMessage);
		chatMessage.setTextColor(Color.parseColor("#000000"));
		chatMessage.setHint(ctx.getApp().tr("chatvoip_chat_text_hint_input_text"));

		chatMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendChat();
				}
				// Returning false leaves the action unconsumed, so the editor still runs its
				// default handling.
				return false;
			}

		});

		listAdapter = new ChatVoipChatAdapter(ctx, userId);

		messagesList.setAdapter(listAdapter);
		Log.d("xmpp", "Count " + messagesList.getCount());

		messagesList.setSelection(messagesList.getCount() - 1);

		// External chats show the call button and hide the input. Non-external chats with state
		// -1, 0 or 4 hide both. Any other state, for example 2, keeps the layout as set above.
		if (external) {
			showInteraction(true, false);
		} else if ((state == -1 || state == 0 || state == 4) && !external) {
			showInteraction(false, false);

		}
		sendIcon.setFocusableInTouchMode(false);
	}

	// Marks the unread messages of this chat as read and refreshes the list
	public void updateList() {
		// The db update runs on the calling thread, while view work is posted to the UI thread, so
		// the method works whichever thread calls it.
		try {
			ctx.db().exec("update chat set state=1 where uid = ? and state = 0", new String[] { userId });
			Log.d("xmpp", "updateList " + messagesList.getCount());

			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Re-fetched from the current view before the hint is reset.
						chatMessage = (EditText) getView().findViewById(R.id.chatMessage);
						chatMessage.setHint(ctx.getApp().tr("chatvoip_chat_text_hint_input_text"));
						listAdapter.refresh();
						messagesList.setSelection(messagesList.getCount() - 1);
					} catch (Exception e) {
						ctx.error(e);
					}
				}
			});

		} catch (Exception e) {
			ctx.error(e);
		}
	}

	/**
	 * The call button turns INVISIBLE and so keeps its header space. The bottom bar turns GONE,
	 * and the list margin drops from 96 to 0 so the list fills the freed area.
	 */
	public void showInteraction(boolean call, boolean sendmsg) {

		if (call)
			getView().findViewById(R.id.header_fragment_right_btn_container).setVisibility(View.VISIBLE);
		else
			getView().findViewById(R.id.header_fragment_right_btn_container).setVisibility(View.INVISIBLE);

		if (sendmsg) {
			getView().findViewById(R.id.bottomBarContainer).setVisibility(View.VISIBLE);
			ctx.setMargin(messagesList, 0, 0, 0, 96);
		} else {
			ctx.setMargin(messagesList, 0, 0, 0, 0);
			getView().findViewById(R.id.bottomBarContainer).setVisibility(View.GONE);
		}
	}

	protected void sendChat() {
		ctx.checkService(new ServiceStatusTask() {

			@Override
			public void run() {
				// Sending goes ahead only when the service status is ServiceOk or ServiceOffline;
				// any other status is passed to handleServiceStatus.
				if (getServiceStatus() == CostaApp.ServiceStatus.ServiceOk || getServiceStatus() == CostaApp.ServiceStatus.ServiceOffline) {
					Log.d("xmpp", "Send Chat");

					String message = chatMessage.getText().toString();

					// Input that is only whitespace is ignored, and the field keeps its text.
					if (!message.trim().equals("")) {

						chatMessage.setText("");

						Datetime dt = new Datetime();
						try {
							// Stores the message with type 1 and state 1 and a local timestamp.
							// rid is copied from the highest rid already stored for this uid.
							ctx.getApp()
									.getDb()
									.exec("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,1,1,(select max(rid) as maxrid from chat where uid = ?))",
											new Object[] { userId, dt.format("yyyy-MM-dd HH:mm:ss"), message, userId });
							// The highest rowid in the whole table is read right after the insert
							// and used as this message's UID.
							String messageId = ctx.getApp().getDb().query("select max(rowid) as value from chat").getJSONObject(0).getString("value");
							ctx.log("message Id: " + messageId);
							try {
								// A send failure is only logged; the row stays stored and the
								// broadcast below still fires.
								ctx.getApp().getXmppService().sendMessageWithUID(userId, message, messageId);
							} catch (Exception e) {
								Log.e("xmpp", "Error sending message" + e);
							}
							ctx.sendBroadcast(new Intent(UPDATE_CHAT_INTENT));

						} catch (Exception e) {
							ctx.error(e);
						}

					}
				} else {
					ctx.handleServiceStatus();
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(true);
		View view = inflater.inflate(R.layout.chatvoip_chat_fragment, null, false);
		return view;
	}

	@Override
	public void onStart() {
		ctx.log("onStart");
		super.onStart();
		// The view is re-fetched and the hint reapplied each time the fragment starts.
		chatMessage = (EditText) getView().findViewById(R.id.chatMessage);
		chatMessage.setHint(ctx.getApp().tr("chatvoip_chat_text_hint_input_text"));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this chat's unread rows as read and refreshes the list on every return to the
		// screen.
		updateList();
	}

	@Override
	public void onPause() {
		ctx.log("onPause");
		try {
			// Hides the keyboard and marks this chat as read, then broadcasts
			// REFRESH_CONVERSATION_LIST so the conversation list can update its counts. Errors are
			// only printed, so super.onPause always runs.
			imm.hideSoftInputFromWindow(chatMessage.getWindowToken(), 0);
			messagesList.setSelection(messagesList.getCount() - 1);
			ctx.db().exec("update chat set state=1 where uid = ? and state = 0", new String[] { userId });

			Intent filter = new Intent();
			filter.setAction("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST");
			ctx.sendBroadcast(filter);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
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

	}

	@Override
	public void onUpdateChatWarning() {
		Log.v(TAG, "onUpdateChatWarning");

	}

	private void updateChatWarning() {

	}

	@Override
	public void onIncomingMessage(String uid, String message, String messageUID, Date messageTimestamp) {
		Log.v(TAG, "onIncomingMessage uid" + uid + " mess=" + message);
		// Refreshes for every incoming message, whatever its uid; the refresh also marks this
		// chat's state-0 rows as read.
		updateList();
	}

	@Override
	public void onIncomingFriendshipRequest(String uid) {
		Log.v(TAG, "onIncomingFriendshipRequest uid" + uid);
		updateList();
	}

	@Override
	public void onUserCardChanged(String uid, JSONObject userCard) {
		Log.v(TAG, "onUserCardChanged uid" + uid);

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

	@Override
	public void updateFragmentUi() {

	}

	public enum MessageType {
		WithImage, WithAudio, WithVideo, TextOnly
	}

}
