/*
 * Shows the user's contacts in states 2 and 3, read from the contacts table, followed by
 * placeholder rows for user ids still in the app's pending list. refresh rebuilds the row list and
 * the per-row swipe flags from scratch, while refreshUser patches one row in place from the
 * database. getView turns each JSONObject row into a list item through ChatVoipUiUtils. It wires
 * call and chat buttons to the fragment, plus a delete action that marks the contact removed,
 * notifies other screens and the XMPP service, then reloads.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.fragments.ChatVoipFragment;
import com.selleto.costaintouch.xmpp.IXmppService;
import com.selleto.gtap.utils.CallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipContactAdapter extends BaseAdapter {

	private CostaActivity ctx;
	private ChatVoipFragment fragment;
	/**
	 * Row data for the list; database rows and pending placeholders share this list, and getCount
	 * and getItem read it directly.
	 */
	ArrayList<JSONObject> aContacts;
	JSONArray conversations;
	/**
	 * One swipe flag per row, indexed by position; it must be as long as aContacts, so refresh
	 * reallocates it after the list is rebuilt.
	 */
	boolean[] isSwipeActive;

	public ChatVoipContactAdapter(Context context, ChatVoipFragment f) {
		super();
		ctx = (CostaActivity) context;
		fragment = f;
		refresh();
	}

	public void refresh() {
		Log.v("mylog", "ChatVoipContactAdapter refresh");
		try {
			if (aContacts == null) {
				aContacts = new ArrayList<JSONObject>();

			}
			aContacts.clear();

			// Only states 2 and 3 are listed; the delete action sets state -1, which drops that
			// contact from this query on the next refresh.
			JSONArray contacts = ctx.db().query("select * from contacts where state == 2 or state == 3 order by lower(name)");
			ctx.log("refresh contact adapter nContacts="+contacts.length() + " nPendingList="+ctx.getApp().getPendingList().size());
			 String myId=ctx.getApp().getMyUserId();
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject item = contacts.getJSONObject(i);
				// Rows without a uid and the signed-in user's own row are skipped.
				if(item != null && item.has("uid") && !item.getString("uid").equals(myId) )
					aContacts.add(contacts.getJSONObject(i));
			}
			
			// contacts still in the pending list are appended with a loading flag
			for (int j = 0; j < ctx.getApp().getPendingList().size(); j++) {

				JSONObject obj = new JSONObject();
				obj.put("uid", ctx.getApp().getPendingList().get(j));
				obj.put("loading", true);
				aContacts.add(obj);
			}
			

			// Sized from getCount after both loops, so every row, including pending ones, has a
			// flag; all swipe states reset to false on each refresh.
			isSwipeActive = new boolean[getCount()];

			notifyDataSetChanged();

		}

		catch (Exception e) {
			ctx.error(e);
		}

	}

	// in case you need to refresh only one row...
	public void refreshUser(String user) {
		Log.v("mylog", "ChatVoipContactAdapter refreshUser");

		JSONObject dbContact = null;
		try  {
			dbContact = ctx.db().getContact(user);

		} catch (Exception e1) {
			ctx.error(e1);
		}

		// Linear scan for the first row whose uid matches the database contact; only name, status
		// and state are copied, and dropping the loading key turns a pending placeholder into a
		// normal row.
		for (int i = 0; i < getCount(); i++) {
			try {
				if (getItem(i).get("uid").equals(dbContact.get("uid"))) {
					getItem(i).put("name", dbContact.get("name"));
					getItem(i).put("status", dbContact.get("status"));
					getItem(i).put("state", dbContact.get("state"));
					if (getItem(i).has("loading")) {
						getItem(i).remove("loading");
					}
					break;
				}
			} catch (Exception e) {
				Log.e("contacts", "Error refreshing a user only", e);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final JSONObject item = getItem(position);

		boolean loadingBar = false;
		try {
			// Database rows carry no loading key, so getBoolean throws for them and loadingBar
			// stays false after ctx.error.
			loadingBar = item.getBoolean("loading");
		} catch (JSONException e) {
			ctx.error(e);
		}

		// init
		String title = null;
		String lblMess = null;

		int icoRight1 = -1;
		int icoRight2 = -1;

		CallBack icoRight1Click = null;
		CallBack icoRight2Click = null;

		// Defaults to 2 so that, if reading state fails, the row still gets call and chat buttons.
		int state=2;
		
		if (loadingBar) {
			try {
				if (item.has("name")) {
					title = item.getString("name");
				} else {
					title = item.getString("uid");
				}

				lblMess = ctx.getApp().tr("chatvoip_contact_list_pending");

			} catch (Exception e) {
				ctx.error(e);
			}

		} else {
			try {
				title = item.getString("name");
			      state=item.getInt("state");
				// State 3 rows show a fixed translated label instead of the status text, and get
				// no buttons because only state 2 sets them.
				if (state ==3) {
					lblMess = ctx.getApp().tr("mycontacts_page_personal_contacts_label_1");
				} else {
				lblMess = item.getString("status");
				}
				

			} catch (Exception e) {
				ctx.error(e);
			}

			if (state==2) {
			icoRight1 = R.drawable.ico_call;
			icoRight1Click = new CallBack() {

				@Override
				public boolean execute(Object... args) throws RuntimeException {
					Log.v("mylog", "click call btn");
					try {
						fragment.makeCall(item.getString("uid"));
					} catch (JSONException e) {
						ctx.error(e);
					}

					return false;
				}
			};

			icoRight2 = R.drawable.ico_chat;
			icoRight2Click = new CallBack() {

				@Override
				public boolean execute(Object... args) throws RuntimeException {
					Log.v("mylog", "click chat btn");
					try {
						
						
							fragment.startChat(item.getString("uid"), item.getString("name"));
						
						
					} catch (JSONException e) {
						ctx.error(e);
					}

					return false;
				}
			};
			} 

		}

		// For an external row the URL becomes "external:" plus the devUrl of imageUrl, or just
		// "external:" when imageUrl is absent; otherwise it is the bare uid, e.g. uid "u1" gives
		// "u1".
		String imageUrl = "";

		try {
			if (item.has("external") && item.getBoolean("external")) {
				imageUrl += "external:";
				if (item.has("imageUrl"))
					imageUrl += ctx.getApp().devUrl(item.getString("imageUrl"));
			} else {
				imageUrl += item.getString("uid");
			}

		} catch (JSONException e) {
			ctx.error(e);
		}

		return ChatVoipUiUtils.getChatVoipListItem(ctx, (ViewGroup) convertView,
				640, imageUrl, R.drawable.ico_drag, new CallBack() { // IMG
					@Override
					public boolean execute(Object... args) throws RuntimeException {
						// Tapping the image flips this row's swipe flag; the swipeable callback
						// below sets it back to false.
						isSwipeActive[position] = !isSwipeActive[position];

						return false;
					}
				}, title, // title
				lblMess, // chat mess
				-1, // len 0 no cif to hide
				icoRight1, // right_icon_1
				null, // lblRight_2
				icoRight1Click, // right_icon_1_click
				icoRight2, // right_icon_2
				null, // lblRight_2
				icoRight2Click, // right_icon_2_click
				true, // isSwipeAbleInit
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

							ctx.log("delete contact " + item.getString("uid"));

							// The state change is written before the broadcasts and the final
							// refresh, so listeners and this adapter reread the contact already
							// removed.
							ctx.db().exec("update contacts set state = -1 where uid = ?", new Object[] { item.getString("uid") });

							ctx.sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
							

							Intent filter = new Intent();
							filter.setAction("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST");
							ctx.sendBroadcast(filter);
							IXmppService service = ctx.getApp().getXmppService();

							service.removeFriendship(item.getString("uid"));
							service.sendMessage(item.getString("uid"), "//friend reject:");
							refresh();

						} catch (Exception e) {
							ctx.error(e);
						}

						return false;
					}
				}, null, loadingBar); // onClick click

	}

	@Override
	public int getCount() {
		return aContacts.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return aContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

}
