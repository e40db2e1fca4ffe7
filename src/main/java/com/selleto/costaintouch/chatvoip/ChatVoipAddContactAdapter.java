/*
 * Backs a ListView of public contacts that can be added. The constructor filters the incoming
 * array, then builds a sorted alphabetical section index from nickname initials. getView turns
 * each row into a list item through ChatVoipUiUtils, and both the row and its add button pass that
 * row's JSON object to the shared click callback. modifyContactStatus replaces a row's loading
 * flag and redraws the row's visible view. The section index is built only in the constructor, so
 * later changes to contacts leave it as it was.
 */
package com.selleto.costaintouch.chatvoip;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.gtap.utils.CallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipAddContactAdapter extends BaseAdapter implements SectionIndexer {

	private ListView listView;
	/**
	 * Maps the upper-cased first letter of a nickname to the position in contacts of the first
	 * nickname that starts with it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted keys of alphaIndexer; a section number is an index into this array.
	 */
	private String[] sections;

	/**
	 * Empties the rows but keeps the section index and sends no change notification to the list.
	 */
	public void resetContacts() {
		contacts = new JSONArray();
	}

	public ChatVoipAddContactAdapter(CostaActivity activity, JSONArray theContacts, final CallBack executeOnClick, ListView lv)
			throws JSONException {
		this.executeOnClick = executeOnClick;
		this.activity = activity;
		contacts = new JSONArray();
		String myUserId = activity.getApp().getMyUserId();
		for (int i = 0; i < theContacts.length(); i++) {
			JSONObject contact = theContacts.getJSONObject(i);
			try {
				// skip the own user and stored contacts in states 2, 3 and 4
				String userId = contact.getString("Username");
				JSONObject dbContact = activity.getApp().getDb().getContact(userId);
				if (!myUserId.equals(userId)
						&& (dbContact == null || (dbContact.getInt("state") != 2 && dbContact.getInt("state") != 3 && dbContact
								.getInt("state") != 4))) {
					contacts.put(contact);
				}
			} catch (Exception e) {
				// A contact whose lookup fails, for example one with no Username or a stored
				// contact with no state, is reported and left out.
				activity.error(e);
			}
		}

		alphaIndexer = new HashMap<String, Integer>();
		int size = contacts.length();
		for (int x = 0; x < size; x++) {
			// A row with an empty or missing nickname gets no section.
			String ch = contacts.getJSONObject(x).optString("Nickname");
			if (ch.isEmpty())
				continue;
			ch = ch.substring(0, 1);
			ch = ch.toUpperCase();
			// Each letter maps to the first position starting with it. For example, nicknames
			// "Anna", "Alex", "Bea" give A to 0 and B to 2.
			if (!alphaIndexer.containsKey(ch))
				alphaIndexer.put(ch, x);
		}

		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// The sort puts the letters in alphabetical order, so keys B and A become sections [A, B].
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);

		activity.log(contacts.length() + " contatti pubblici");

		listView = lv;
	}

	public void modifyContactStatus(int position, boolean flag) {
		try {
			activity.log("AddContactAdapter:modifyContactStatus pos=" + position + "flag=" + flag);
			// Only rows that already carry a loading key get the new value; a row without the key
			// gains no flag.
			if (contacts.getJSONObject(position).has("loading")) {
				activity.log("AddContactAdapter:modifyContactStatus remove loading");
				contacts.getJSONObject(position).remove("loading");
				contacts.getJSONObject(position).put("loading", flag);
			}
			// Turns the adapter position into a child index of the visible rows, so position 12
			// with first visible position 10 is child 2.
			View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
			// the row has no view while it is scrolled out of sight
			if (v != null) {
				// Rebinds the row by passing its current view as convertView; the view that
				// getView returns is discarded.
				getView(position, v, listView);
			}
		} catch (JSONException e) {
			activity.error(e);
		}
	}

	/**
	 * Copies every element except the one at position into a new array, so an out-of-range
	 * position keeps all rows; the list is not notified.
	 */
	public void deleteContactToList(int position) {
		JSONArray list = new JSONArray();

		for (int i = 0; i < contacts.length(); i++) {
			if (i != position)
				try {
					list.put(contacts.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		contacts = list;
	}

	private CostaActivity activity;
	private JSONArray contacts;
	private CallBack executeOnClick;

	@Override
	public int getCount() {
		return contacts.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the position is out of range or does not hold a JSON object.
		JSONObject object = null;
		try {
			object = contacts.getJSONObject(position);
		} catch (JSONException e) {
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids shift whenever a row is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject item = (JSONObject) getItem(position);
		String userId = null;
		String nickname = "";
		try {
			userId = item.getString("Username");
			nickname = item.getString("Nickname");
			// The photo string goes to saveContactImage each time a row is drawn; the log below is
			// skipped when the value is the literal text "null".
			String imageBase64 = item.getString("StringBinaryPhoto");
			activity.getApp().saveContactImage(userId, imageBase64, true);
			if (imageBase64 != null && !imageBase64.equals("null")) {
				Log.e("AddContactAdapter", "UserId: " + userId + " Image length: " + imageBase64.length());
			}
		} catch (JSONException e) {
			activity.error(e);
		} catch (Exception e) {
			activity.error(e);
		}

		// A row with no loading key is drawn as not loading.
		boolean loading = false;

		try {
			if (item.has("loading"))
				loading = item.getBoolean("loading");
		} catch (JSONException e) {
			activity.error(e);
		}
		// Both callbacks pass this row's JSON object to executeOnClick and return false.
		return ChatVoipUiUtils.getChatVoipListItem(activity, (ViewGroup) convertView, 580, userId, -1, null,
				nickname, null, -1, R.drawable.ico_add, null, new CallBack() {
					@Override
					public boolean execute(Object... objects) throws RuntimeException {
						executeOnClick.execute(item);
						return false;
					}
				}, -1, activity.getApp().tr("chatvoip_add_btn_text"), new CallBack() {
					@Override
					public boolean execute(Object... objects) throws RuntimeException {
						executeOnClick.execute(item);
						return false;
					}
				}, false, false, null, null, null, loading);
	}

	/**
	 * Binds a row layout that already holds the contact container views, then returns that same
	 * view; unlike getView it builds no new item.
	 */
	public View setupView(int position, View convertView) {

		final JSONObject object = (JSONObject) getItem(position);
		String userId = null;
		String nickname = "";
		try {
			userId = object.getString("Username");
			nickname = object.getString("Nickname");
			String imageBase64 = object.getString("StringBinaryPhoto");
			activity.getApp().saveContactImage(userId, imageBase64, true);
			if (imageBase64 != null) {
				Log.e("AddContactAdapter", "UserId: " + userId + " Image length: " + imageBase64.length());
			}
		} catch (JSONException e) {
			activity.error(e);
		} catch (Exception e) {
			activity.error(e);
		}

		// icon
		final ViewGroup icon = (ViewGroup) convertView.findViewById(R.id.contact_container_icon_container);
		// Only a tap on the icon container runs the click callback with this contact.
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				executeOnClick.execute(object);
			}
		});
		activity.setFrame(icon, 5, 5, 74, 74);

		// text
		AppLabel text = (AppLabel) convertView.findViewById(R.id.contact_container_text);
		text.setLabelKey(activity, "", AppLabel.AppLabelStyle.AppLabelStyleContactName);
		text.setup(activity);

		// Any failure while sizing the loader or setting the name and photo is printed, and the
		// partly bound view is still returned.
		try {
			// pb loader Container
			ViewGroup loader = (ViewGroup) convertView.findViewById(R.id.pb_loader_container);
			activity.setSize(loader, 570, 124);

			activity.log("AddContactAdapter:getView pos=" + position + " has loading" + object.has("loading"));
			activity.log("AddContactAdapter:getView pos=" + position + "  visibility.visible");
			text.setText(nickname);
			ImageView image = (ImageView) convertView.findViewById(R.id.contact_container_image);
			image.setImageBitmap(activity.getApp().getUserPhoto(userId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first row for the section's letter; with sections [A, B] and first rows A=0,
		// B=2, section 1 gives 2. A section number outside the array throws.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0, whatever its nickname.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
}
