package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.chatvoip.ChatVoipUiUtils;
import com.selleto.gtap.utils.CallBack;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversations stage (tab 2, home_2_stage) of the home screen, and the chat events that only
 * it reacts to. onLoad runs here once the layout is set, so subclasses build their lists in it.
 */
public abstract class HomeUiConversationsActivity extends HomeUiBaseActivity {

	/**
	 * Created in onLoad, and null until onLoad runs.
	 */
	private CustomListAdapter conversationsAdapter;

	/**
	 * Any REFRESH_CONVERSATION_LIST broadcast reloads the list and the unread counts.
	 */
	private BroadcastReceiver refreshConversationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onUpdateChatWarning();
		}
	};

	public abstract void refreshPersonalContacts(String user);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate, so findViewById in onLoad can find the views of the layout.
		onLoad();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		conversationsAdapter = new CustomListAdapter(this);
		((ListView) findViewById(R.id.home_2_stage)).setAdapter(conversationsAdapter);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(refreshConversationsReceiver, new IntentFilter("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, while this context still holds the registration.
		unregisterReceiver(refreshConversationsReceiver);
		super.onDestroy();
	}

	/**
	 * Reloads the conversations and the unread counts of the bottom menu; may be called off the UI
	 * thread.
	 */
	@Override
	public void onUpdateChatWarning() {
		// The adapter and the labels are only touched on the UI thread, whatever thread calls
		// this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				conversationsAdapter.refresh();
				AppLabel flap = (AppLabel) findViewById(R.id.chat_warning_flap_text);
				updatePendingMessageUI(flap, flap);
				AppLabel menu = (AppLabel) findViewById(R.id.chat_warning_menu_content_text);
				updatePendingMessageUI(menu, menu);
			}
		});
	}

	// The service has already stored the call, request or message in the chat table.
	@Override
	public void onMissedCall() {
		onUpdateChatWarning();
	}

	@Override
	public void onIncomingFriendshipRequest(String jid) {
		onUpdateChatWarning();
	}

	@Override
	public void onIncomingMessage(String from, String message, String messageUID, Date sentDate) {
		onUpdateChatWarning();
	}

	@Override
	public void onUserStatusChanged(final String jid, boolean isAvailable, String status) {
		// Posted to the UI thread, as in onUpdateChatWarning.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshPersonalContacts(jid);
			}
		});
	}

	/**
	 * One row per chat uid, newest first, with its name, unread count and last message, as in
	 * ChatVoipConversationAdapter. A row opens the chat screen.
	 */
	class CustomListAdapter extends ArrayAdapter<JSONObject> {

		public CustomListAdapter(Context context) {
			// Resource 0: getView builds every row itself, so no layout id is needed.
			super(context, 0);
			refresh();
		}

		public void refresh() {
			clear();
			try {
				// Gives one row per uid.
				JSONArray uids = db().query("select uid from chat group by uid order by timestamp desc");
				for (int i = 0; i < uids.length(); i++) {
					// A failing conversation is logged and skipped, and the others are still
					// listed.
					try {
						String uid = uids.getJSONObject(i).getString("uid");
						// The newest entry is picked by rid, then timestamp, then id. If the uid
						// has no entry, getJSONObject(0) throws and the row is skipped.
						JSONObject last = db().query("select * from chat where uid = ? order by rid desc, timestamp desc, id desc limit 1", new String[] { uid }).getJSONObject(0);
						JSONObject obj = new JSONObject();
						obj.put("uid", uid);
						obj.put("name", getName(uid));
						obj.put("desc", getPreview(last.getInt("type"), last.getString("message")));
						// Unread counts entries of types 2 to 5 that are still in state 0.
						obj.put("unread", db().query("select count(*) as value from chat where (type=2 or type=3 or type=4 or type=5) and state=0 and uid = ?", new String[] { uid }).getJSONObject(0).getInt("value"));
						add(obj);
					} catch (Exception e) {
						error(e);
					}
				}
			} catch (Exception e) {
				// A failing outer query leaves the list empty, because it was cleared above.
				error(e);
			}
			// Also runs after an error, so the view shows the cleared or partial list.
			notifyDataSetChanged();
		}

		// A service contact (uid = external call prefix + its phone number) is named in the
		// current language, or by its number; anyone else by the contact table.
		private String getName(String uid) throws Exception {
			JSONObject config = getApp().getConfiguration();
			String prefix = config.getString("externalCallPrefix");
			if (!uid.startsWith(prefix)) {
				return db().getContact(uid).getString("name");
			}
			// Example: with prefix "9", the uid "9555" gives the number "555".
			String phoneNumber = uid.replace(prefix, "");
			JSONArray contacts = config.getJSONArray("serviceContacts");
			for (int i = 0; i < contacts.length(); i++) {
				if (contacts.getJSONObject(i).getString("phoneNumber").equals(phoneNumber)) {
					JSONArray details = contacts.getJSONObject(i).getJSONArray("Details");
					for (int j = 0; j < details.length(); j++) {
						// Only a Details entry whose Culture equals the app language supplies the
						// name. Otherwise the loop falls through to the number.
						if (getApp().getLang().equals(details.getJSONObject(j).getString("Culture"))) {
							return details.getJSONObject(j).getString("Name");
						}
					}
				}
			}
			// Reached when no service contact matches, or when the match has no entry for the
			// current language.
			return phoneNumber;
		}

		// Types 4 and 5 are call history, 3 a friendship request, the rest chat text.
		private String getPreview(int type, String message) throws Exception {
			if (type == 4 || type == 5) {
				// A history_ key is translated. Any other text is put into the
				// myconversation_page_list_label_1 text.
				return message.contains("history_") ? getApp().tr(message) : AppLabel.replaceVariableToKeyText(HomeUiConversationsActivity.this, "myconversation_page_list_label_1", message);
			}
			if (type == 3) {
				// The preview of a request ignores message.
				return AppLabel.replaceVariableToKeyText(HomeUiConversationsActivity.this, "mycontacts_page_add_contacts_text_4", getApp().getString_UserProfileData_name());
			}
			if (message.equalsIgnoreCase("friend_accepted")) {
				return getApp().tr("friend_accepted");
			}
			if (message.startsWith("//mmsg")) {
				// substring(7) drops "//mmsg" (6 characters) and one character after it. The rest
				// must be a JSON object with a text field.
				message = new JSONObject(message.substring(7)).getString("text");
			}
			// Empty text shows the multimedia label.
			return message.equals("") ? getApp().tr("multimedia_messagge") : message;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = getItem(position);
			// One callback serves both click slots of the row.
			CallBack openChat = new CallBack() {
				@Override
				public boolean execute(Object... params) throws RuntimeException {
					startActivity(new Intent(HomeUiConversationsActivity.this, ChatVoipActivity.class));
					return false;
				}
			};
			// convertView is passed on so that an existing row can be reused.
			ViewGroup row = ChatVoipUiUtils.getChatVoipListItem(HomeUiConversationsActivity.this, (ViewGroup) convertView, 640, -1, -1, null,
					item.optString("name"), item.optString("desc"), item.optInt("unread"), -1, null, null, R.drawable.ico_arrow, null, openChat,
					false, false, null, null, openChat, false);
			((ImageView) row.findViewById(R.id.chatvoip_list_item_image)).setImageBitmap(ChatVoipUiUtils.getUserBitmap(HomeUiConversationsActivity.this, item.optString("uid")));
			return row;
		}
	}
}
