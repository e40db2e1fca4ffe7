/*
 * Lists the service contacts given in the app configuration under serviceContacts, in their
 * configured order, with a localized name and description chosen by the app language. Each row
 * offers only a call button, which dials the external call prefix followed by the contact's phone
 * number through the fragment. Rows cannot be swiped, deleted or clicked.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.chatvoip.fragments.ChatVoipFragment;
import com.selleto.gtap.utils.CallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipCostaContactAdapter extends BaseAdapter {

	private CostaActivity ctx;
	private ChatVoipFragment fragment;
	ArrayList<JSONObject> aContacts;
	JSONArray conversations;
	boolean[] isSwipeActive;

	public ChatVoipCostaContactAdapter(Context context, ChatVoipFragment f) {
		super();
		ctx = (CostaActivity) context;
		fragment = f;
		refresh();
	}

	public void refresh() {
		try {
			if (aContacts == null) {
				aContacts = new ArrayList<JSONObject>();

			}
			aContacts.clear();

			// Rows are the configuration objects themselves, added in order; a missing
			// serviceContacts key throws, and the error handler runs with the list already cleared
			// and no change notified.
			JSONArray contacts = ctx.getApp().getConfiguration().getJSONArray("serviceContacts");
			for (int i = 0; i < contacts.length(); i++) {
				aContacts.add(contacts.getJSONObject(i));
			}
			notifyDataSetChanged();

		}

		catch (Exception e) {
			ctx.error(e);

		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final JSONObject item = getItem(position);

		boolean loadingBar = false;

		// init
		String title = null;
		String lblMess = null;

		try {
			JSONArray details = item.getJSONArray("Details");
			// Only the first Details entry whose Culture equals the app language is used; with no
			// match, title and lblMess stay null.
			for (int j = 0; j < details.length(); j++) {
				if (ctx.getApp().getLang().equals(details.getJSONObject(j).getString("Culture"))) {
					title = details.getJSONObject(j).getString("Name");
					lblMess = AppLabel.replaceVariableToKeyText(ctx, "mycontacts_page_costa_contacts_label_1", details.getJSONObject(j).getString("Description"));
					break;
				}
			}

		} catch (Exception e) {
			ctx.error(e);
		}

		int icoRight1 = -1;
		int icoRight2 = -1;

		CallBack icoRight1Click = null;
		CallBack icoRight2Click = null;

		icoRight1 = R.drawable.ico_call;
		icoRight1Click = new CallBack() {

			@Override
			public boolean execute(Object... args) throws RuntimeException {
				Log.v("mylog", "click call btn");
				try {
					String prefix=ctx.getApp().getConfiguration().getString("externalCallPrefix");
					// The dialed id is the prefix joined directly to the number, e.g. prefix "x"
					// and number "555" give "x555", the same form the conversation list treats as
					// external.
					fragment.makeCall(prefix+item.getString("phoneNumber"));

				} catch (Exception e) {
					ctx.error(e);
				}

				return false;
			}
		};

		String imageUrl = "";

		try{
			// A row without imageUrl reports the error and keeps an empty URL.
			imageUrl = "external:"+ctx.getApp().devUrl(item.getString("imageUrl"));
		}catch(JSONException e){
			ctx.error(e);
		}
		
		// No drag icon, no image callback and swipe disabled; only the call icon is set, and the
		// second icon stays -1 with no click handler.
		return ChatVoipUiUtils.getChatVoipListItem(ctx, (ViewGroup) convertView, 640, imageUrl, -1, null, // IMG
				title, // title
				lblMess, // chat mess
				-1, // len 0 no cif to hide
				icoRight1, // right_icon_1
				null, // lblRight_2
				icoRight1Click, // right_icon_1_click
				icoRight2, // right_icon_2
				null, // lblRight_2
				icoRight2Click, // right_icon_2_click
				false, // isSwipeAbleInit
				false, null, // swipeable

				null, // delete
				null, // onClick click
				loadingBar);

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
		return 0;
	}

}
