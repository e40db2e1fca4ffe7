/*
 * Lists one row per chat partner found in the chat table, newest conversation first, with the
 * partner's name, unread count and a preview of the latest message. refresh rebuilds all rows.
 * Uids that start with the configured external call prefix are matched against the configured
 * service contacts for a localized name and picture, while other uids take their name from the
 * contacts database. getView turns the stored last message into preview text by message type and
 * wires opening the chat and deleting the conversation. Deleting first undoes any pending friend
 * request for that partner, then removes its chat rows and refreshes.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.fragments.ConversationFragment;
import com.selleto.costaintouch.xmpp.IXmppService;
import com.selleto.gtap.utils.CallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipConversationAdapter extends ArrayAdapter<JSONObject> {

	private CostaActivity ctx;
	private ConversationFragment fragment;
	/**
	 * Result of the last successful uid query; starts empty so refresh can loop over it even when
	 * the first query fails.
	 */
	JSONArray conversations = new JSONArray();
	/**
	 * Per-row swipe flags, reallocated by refresh to match the row count.
	 */
	boolean[] isSwipeActive;

	public ChatVoipConversationAdapter(Context context, ConversationFragment f) {

		super(context, 0);
		ctx = (CostaActivity) context;
		fragment = f;
		refresh();

	}

	public void refresh() {
		Log.d("contacts", "Refresh conversation");
		// Empties the ArrayAdapter's own list; rows are re-added one by one below.
		clear();
		try {
			// If this query fails, conversations keeps its earlier value, or stays empty on the
			// first call.
			conversations = ctx.db().query("select uid from chat group by uid order by timestamp desc");
		} catch (Exception e1) {
			ctx.error(e1);
		}

		for (int i = 0; i < conversations.length(); i++) {
			JSONObject obj = new JSONObject();
			// A failure on one conversation is reported and that row is skipped; the rest are
			// still added.
			try {
				String name="";
				String uid = conversations.getJSONObject(i).getString("uid");
				obj.put("uid", uid);

				
				
				String prefix=ctx.getApp().getConfiguration().getString("externalCallPrefix");
				if(uid.startsWith(prefix)){
					obj.put("external", true);

					// Removes the prefix text to get the number, e.g. with prefix "x" the uid
					// "x555" gives "555".
					String phoneNumber=uid.replace(prefix, "");
					
					JSONArray contacts=ctx.getApp().getConfiguration().getJSONArray("serviceContacts");
					int j=0;
					for(j=0;j<contacts.length();j++) {
						String currPhone=contacts.getJSONObject(j).getString("phoneNumber");
						if(currPhone.equals(phoneNumber)) {
							break;
						}
					}
					// j reaches contacts.length() only when no phoneNumber matched, so a smaller j
					// points at the match.
					if(j<contacts.length()) {
						JSONObject objSelected=contacts.getJSONObject(j);
						obj.put("imageUrl", objSelected.getString("imageUrl"));
						JSONArray details=objSelected.getJSONArray("Details");
						String lang=ctx.getApp().getLang();
						// The name comes from the first Details entry whose Culture equals the app
						// language; if none matches, name stays empty.
						for(int l=0;l<details.length();l++ ){
							if(lang.equals(details.getJSONObject(l).getString("Culture"))){
								name=details.getJSONObject(l).getString("Name");
								break;
							}
						}
					}else {
						// unknown service contact: show the bare number
						name=phoneNumber;
					}
					
				}else {
					obj.put("external", false);
					// If the contact has no name, getString throws and this conversation row is
					// skipped.
					JSONObject contact = ctx.db().getContact(conversations.getJSONObject(i).getString("uid"));
					name=contact.getString("name");
				}
				obj.put("name", name);
				// Unread means messages of type 2 to 5 still in state 0; goToChat sets these to 1.
				int value = ctx.db().query("select count(*) as value from chat where (type=2 or type=3 or type=4 or type=5) and state=0 and uid = ?", new String[] { conversations.getJSONObject(i).getString("uid") }).getJSONObject(0).getInt("value");
				// Takes the single newest row by rid, then timestamp, then id; a uid with no chat
				// rows makes getJSONObject(0) throw, skipping the row.
				JSONObject lastMessage = ctx.db().query("select * from chat where uid = ? order by rid desc, timestamp desc, id desc limit 1", new String[] { conversations.getJSONObject(i).getString("uid") }).getJSONObject(0);
				
							obj.put("unread", value);
				obj.put("last_message_type", lastMessage.get("type"));
				obj.put("message", lastMessage.getString("message"));
				obj.put("timestamp", lastMessage.getString("timestamp"));
				add(obj);
			} catch (Exception e) {
				ctx.error(e);
			}

		}
		
		isSwipeActive = new boolean[getCount()];
		notifyDataSetChanged();
	}

	private void goToChat(JSONObject currentItem) {
		try {
			// Marked read before updateChatWarning runs, so the warning is computed without this
			// conversation's unread messages.
			ctx.db().exec("update chat set state=1 where uid = ? and state = 0", new String[] { currentItem.getString("uid") });
			Log.d("contacts", "selected " + currentItem);

			fragment.updateChatWarning();
			fragment.startChat(currentItem.getString("uid"), currentItem.getString("name"));
		} catch (Exception e) {
			ctx.error(e);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final JSONObject currentItem = getItem(position);

		// init
		String title = null;
		String lblMess = null;
		try {
			String lastMessage = currentItem.getString("message");
			int lastMessageType = currentItem.getInt("last_message_type");
			title = currentItem.getString("name");
				// Types 4 and 5 either fill a label template with the message or, when the message
				// contains "history_", use the message itself as a translation key.
				if (lastMessageType == 4 || lastMessageType == 5) {
					if (!lastMessage.contains("history_"))
						lblMess = AppLabel.replaceVariableToKeyText(ctx, "myconversation_page_list_label_1", lastMessage);
					else
						lblMess = ctx.getApp().tr(lastMessage);
				} else {
					if(lastMessageType == 3) {
						// Type 3 rows show a fixed label filled with the signed-in user's profile
						// name, ignoring the message.
						lblMess = AppLabel.replaceVariableToKeyText(ctx, "mycontacts_page_add_contacts_text_4", ctx.getApp().getString_UserProfileData_name());
					}else {
						if(lastMessage.equalsIgnoreCase("friend_accepted") || lastMessage.equalsIgnoreCase("friend_blocked"))
							lblMess = ctx.getApp().tr(lastMessage);
						else {
							String msg=lastMessage;
							if(msg.startsWith("//mmsg")) {
								// Skips the six characters of "//mmsg" plus one more, then reads
								// the text field, e.g. "//mmsg:{"text":"hi"}" gives "hi".
								msg=msg.substring(7);
								JSONObject obj=new JSONObject(msg);
								msg=obj.getString("text");
								
							}
							// An empty text, plain or from a multimedia message, is shown as a
							// translated multimedia label.
							if(msg.equals(""))
								msg=ctx.getApp().tr("multimedia_messagge");
							lblMess =msg;
							
						}
					}
				}
		} catch (Exception e) {
			ctx.error(e);
		}

		int value = 0;
		try {
			value = currentItem.getInt("unread");
		} catch (JSONException e) {
			ctx.error(e);
		}

		String imageUrl = "";

		
		try {
			if (currentItem.getBoolean("external")) {
				imageUrl += "external:";
				if (currentItem.has("imageUrl"))
					imageUrl += ctx.getApp().devUrl(currentItem.getString("imageUrl"));
			} else {
				imageUrl += currentItem.getString("uid");
			}

		} catch (JSONException e) {
			ctx.error(e);
		}
		

		return ChatVoipUiUtils.getChatVoipListItem(ctx, (ViewGroup) convertView, 640, imageUrl, R.drawable.ico_drag, new CallBack() { // IMG
			@Override
			public boolean execute(Object... args) throws RuntimeException {

				// Unlike the contact list, tapping the image only sets the flag; the swipeable
				// callback clears it.
				isSwipeActive[position] = true;

				return false;
			}
		}, title, // title
				lblMess, // lblMess
				value, // lblRight
				-1, // right_icon_1
				null, // lblRight_2
				null, // right_icon_1_click
				R.drawable.ico_arrow, // right_icon_2
				null, // lblRight_2
				new CallBack() { // right_icon_2_click

					@Override
					public boolean execute(Object... arg0) throws RuntimeException {

						goToChat(currentItem);

						return false;
					}
				}, true, // isSwipeAbleInit
				isSwipeActive[position], new CallBack() { // swipeable

					@Override
					public boolean execute(Object... arg0) throws RuntimeException {

						isSwipeActive[position] = false;

						return false;
					}
				}, new CallBack() { // delete

					@Override
					public boolean execute(Object... arg0) throws RuntimeException {

						try {

							Log.e("contacts", "removing conversation");

							String userId = currentItem.getString("uid");
							
							try{
								// An empty result makes getJSONObject(0) throw, which lands in the
								// inner catch, so the request undo runs only when a type-3 row
								// exists.
								JSONObject requestInfo = ctx.db().query("select * from chat where uid = ? and type=3", new String[] { userId }).getJSONObject(0);
								if(requestInfo != null ){
									Log.d("xmpp", "A previous request is found");
									// Resets the contact to state 0, tells the partner the request
									// is rejected and rejects it on the XMPP side before
									// broadcasting the friend list change.
									ctx.db().exec("update contacts set state=0 where uid=?", new Object[] {userId});
									
									IXmppService xmppService = ctx.getApp().getXmppService();
									xmppService.sendMessage(userId, "//friend reject:");
									xmppService.rejectFriendshipRequest(userId);
									
									ctx.sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
									
								}
							}catch(Exception e){
								Log.e("xmpp", "No request found");
							}
							
							// Runs whether or not a request was found, removing every message of
							// this partner before the list is rebuilt.
							ctx.db().exec("delete from chat where uid = ?", new Object[] { currentItem.getString("uid") });

							refresh();

						} catch (Exception e) {
							ctx.error(e);
						}

						return false;
					}
				}, new CallBack() { // onClick

					@Override
					public boolean execute(Object... arg0) throws RuntimeException {

						goToChat(currentItem); // open the chat fragment

						return false;
					}
				}, false); // onClick click

	}

}
