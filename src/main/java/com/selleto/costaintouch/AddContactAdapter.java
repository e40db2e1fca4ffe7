/*
 * Backs an indexed list of public contacts. The constructor copies the given JSON array, keeping
 * only entries that are not the current user and whose local database record is missing or has a
 * state other than 2, 3 or 4. It then builds a sorted letter index from the first character of
 * each kept Nickname. getView inflates and sizes a row only when no recycled view is passed, and
 * setupView binds the name and photo on every call. Tapping a row's icon hands that row's JSON
 * object to the CallBack given at construction.
 */
package com.selleto.costaintouch;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.selleto.gtap.utils.CallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactAdapter extends BaseAdapter implements SectionIndexer{

	private CostaActivity activity;
	private JSONArray contacts;
	private CallBack executeOnClick;
	/**
	 * Maps an upper-case initial to the index of the first kept contact starting with it; sections
	 * holds the same keys, sorted.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	public AddContactAdapter(CostaActivity activity, JSONArray theContacts, CallBack executeOnClick) throws JSONException {
		this.executeOnClick = executeOnClick;
		this.activity = activity;
		contacts = new JSONArray();
		String myUserId = activity.getApp().getMyUserId();
		for(int i = 0; i < theContacts.length(); i++){
			JSONObject contact = theContacts.getJSONObject(i);

			try{
				String userId = contact.getString("Username");
				// A null result means there is no local record, which keeps the contact. Any
				// exception here, such as a missing Username, is reported and drops only that
				// contact.
				JSONObject dbContact = activity.getApp().getDb().getContact(userId);
				// salta se stesso e i contatti con stato 2, 3 o 4
				if(!myUserId.equals(userId)&&(dbContact==null||!(dbContact.getInt("state")==2||dbContact.getInt("state")==3||dbContact.getInt("state")==4))){
					contacts.put(contact);
				}
			} catch(Exception e){
				activity.error(e);
			}

		}
		alphaIndexer = new HashMap<String, Integer>();
		int size = contacts.length();
		// inserisce le iniziali presenti nella lista
		for ( int x = 0; x < size; x++ ) {
			// A contact with an empty or missing Nickname gets no section.
			String ch = contacts.getJSONObject(x).optString("Nickname");
			if (ch.isEmpty())
				continue;
			ch = ch.substring(0, 1);


			// mette le iniziali di ogni contatto in upper case
			ch = ch.toUpperCase();
			// Each letter maps to the first position with that initial.
			if (!alphaIndexer.containsKey(ch))
				alphaIndexer.put(ch, x);
		}


		Set<String> sectionLetters = alphaIndexer.keySet();
		// crea un array list dai set
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// Sorting the keys gives the section order. For nicknames starting B, a and B, the map
		// holds {B=0, A=1} and sections becomes [A, B].
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		activity.log(contacts.length() + " contatti pubblici");
	}
	public void resetContacts(){
		contacts=new JSONArray();
	}

	public void modifyContactStatus(int pos,boolean flag) {
		try {
			activity.log("AddContactAdapter:modifyContactStatus pos="+pos+"flag="+flag);
			// Only entries that already carry a loading key are changed; for others the call does
			// nothing. An out-of-range pos is reported through activity.error.
			if(contacts.getJSONObject(pos).has("loading")){
				activity.log("AddContactAdapter:modifyContactStatus remove loading");
				contacts.getJSONObject(pos).remove("loading");
				contacts.getJSONObject(pos).put("loading",flag);
			}
		} catch (JSONException e) {
			activity.error(e);
		}
	}
	public void deleteContactToList(int position){
		// Rebuilds the array without the entry at position, so later entries shift down by one. A
		// position outside the range leaves the contents unchanged.
		JSONArray list = new JSONArray();
		for (int i = 0; i < contacts.length(); i++) {
			if(i!=position) {
				try {
					list.put(contacts.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		contacts=list;
		
	}
	@Override
	public int getCount() {
		return contacts.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject contact = null;
		try {
			// An out-of-range position makes getJSONObject throw; the exception is swallowed and
			// null is returned.
			contact = contacts.getJSONObject(position);
		} catch (JSONException e) {
		}
		return contact;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Sizing runs only when a new row is inflated, since a recycled convertView already has
		// it; setupView rebinds the data on every call.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.public_contact, null);

			activity.setSize((ViewGroup) convertView.findViewById(R.id.contact_main_container), 570, 124);
			activity.setFrame((ViewGroup) convertView.findViewById(R.id.contact_container), 8, 4, 564, 116);
			activity.setPadding(convertView.findViewById(R.id.contact_container_body), 16, 16, 16, 16);
			activity.setSize((ViewGroup) convertView.findViewById(R.id.contact_container_image_container), 84, 84);
			activity.setSize((ViewGroup) convertView.findViewById(R.id.contact_container_image_margin_right), 16, 16);
		}

		return setupView(position, convertView);
	}
	public View setupView(int position, View convertView) {
		final JSONObject object = (JSONObject) getItem(position);
		String userId = null;
		String nickname = "";
		try {
			// If a key is missing, the later reads are skipped, leaving userId null or nickname
			// empty for the binding below.
			userId = object.getString("Username");
			nickname = object.getString("Nickname");
			String imageBase64 = object.getString("StringBinaryPhoto");
			// The photo string is passed on before getUserPhoto is asked for the same userId
			// further down.
			activity.getApp().saveContactImage(userId,imageBase64, true);
			if(imageBase64!=null)
				Log.e("AddContactAdapter","UserId: "+userId + " Image length: "+imageBase64.length());
		} catch (JSONException e) {
			activity.error(e);

		} catch (Exception e) {

			activity.error(e);
		}



		ViewGroup i = (ViewGroup) convertView.findViewById(R.id.contact_container_icon_container);

		i.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// object is final, so the listener sends the contact bound in this call of
				// setupView.
				executeOnClick.execute(object);

			}
		});

		activity.setFrame(i, 5, 5, 74, 74);
		final AppLabel text = (AppLabel) convertView.findViewById(R.id.contact_container_text);
		text.setLabelKey(activity, "", AppLabel.AppLabelStyle.AppLabelStyleContactName);
		text.setup(activity);
		try {
			ViewGroup g = (ViewGroup) convertView.findViewById(R.id.pb_loader_container);

			activity.setSize(g, 570, 124);
			activity.log("AddContactAdapter:getView pos="+position+" has loading"+object.has("loading"));
			activity.log("AddContactAdapter:getView pos="+position+"  visibility.visible");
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
		// A section index past the array throws.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int arg0) {
		// Always reports section 0, whatever the position.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}




}
