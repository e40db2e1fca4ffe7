/*
 * Reacts to a broadcast that names a user. It strips any part from "@" onward, then acts according
 * to the mode fixed at construction. In add-contact mode it updates or removes the matching row of
 * the adapter from the contact's stored state. In home mode, a user found in the activity's
 * pending list gets its stored state moved to 2 through the XMPP service and database, is removed
 * from pending, and the contact view is refreshed on the UI thread.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.BaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItemReceiver extends BroadcastReceiver
{

	private HomeUiMyContactsActivity.MyContactsListAdapter mHomeAdapter;

	private AddContactAdapter mAdapter;

	private CostaActivity mActivity;

	private int mType;

	public static final int ADD_CONTACT_ACTIVITY = 0;

	public static final int HOME_MY_CONTACT = 1;

	/**
	 * The adapter is cast according to type: 0 expects an AddContactAdapter and any other value a
	 * MyContactsListAdapter, so a mismatched pair throws ClassCastException here.
	 */
	public UserItemReceiver(BaseAdapter adapter, CostaActivity act, int type)
	{
		if (type == ADD_CONTACT_ACTIVITY)
			mAdapter = (AddContactAdapter) adapter;
		else
			mHomeAdapter = (HomeUiMyContactsActivity.MyContactsListAdapter) adapter;
		mActivity = act;
		mType = type;
	}

	/**
	 * Allows the adapter to be set or replaced later; while it is null, onReceive skips the
	 * add-contact handling.
	 */
	public void setAddContactAdapter(AddContactAdapter adp)
	{
		mAdapter = adp;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without a "userId" extra yields null, and the indexOf call below then
		// throws.
		String currentUser = intent.getStringExtra("userId");

		// Keeps only the part before "@", for example "abc@server" becomes "abc"; ids without "@"
		// pass unchanged.
		int separator_idx = currentUser.indexOf("@");
		if (separator_idx >= 0)
		{
			try
			{
				currentUser = currentUser.substring(0, separator_idx);
			}
			catch (Exception e)
			{
				mActivity.error(e);
			}
		}
		switch (mType)
		{
		case ADD_CONTACT_ACTIVITY:
			mActivity.log("UserItemReceiverBroadcast manageAddContact " + currentUser);
			if (mAdapter != null)
				manageAddContactReceiver(currentUser);
			break;

		case HOME_MY_CONTACT:
			mActivity.log("UserItemReceiverBroadcast manageHomeContact " + currentUser);
			manageMyContact(currentUser);
			break;

		default:
			mActivity.log("UserItemReceiverBroadcast default type=" + mType);
			break;
		}
	}

	/**
	 * Casts the stored activity, so home mode works only when the receiver was built with a
	 * HomeUiMyContactsActivity. The database work runs only for pending users, but the refresh at
	 * the end runs for every broadcast.
	 */
	private void manageMyContact(final String currentUser)
	{
		final HomeUiMyContactsActivity myActivity = (HomeUiMyContactsActivity) mActivity;
		int i = -1;
		i = myActivity.pendingList.indexOf(currentUser);
		if (i > -1)
		{
			try
			{
				JSONObject dbContact = myActivity.getApp().getDb().getContact(currentUser);
				if (dbContact != null)
				{
					mActivity.log("UserItemReciverBroadcast dbcontact=" + dbContact.toString());
					// Loads numbers first when the contact list is empty so that searchContact has
					// something to match.
					if (myActivity.aContactsIsEmtpy())
						myActivity.loadNumberFromContacts();
					if (myActivity.searchContact(currentUser))
						if (dbContact.getInt("state") == 0 || dbContact.getInt("state") == 3)
						{
							myActivity.log("searchContact found update contact state=2 user" + currentUser);
							myActivity.getApp().getDb().query("update contacts set state=2 where uid=?", new String[] { currentUser });
							myActivity.getApp().getXmppService().requestFriendship(currentUser, true);
							myActivity.sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
							myActivity.getApp().getXmppService().setStatusMessage(myActivity.getApp().getSharedPreferences().getString("personal_status", ""));
						}
						else if (dbContact.getInt("state") == 4)
						{
							myActivity.getApp().getXmppService().acceptFriendshipRequest(currentUser);
							myActivity.getApp().getDb().query("update contacts set state=2 where uid=?", new String[] { currentUser });
							myActivity.sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
						}
				}
				int idx_item = myActivity.pendingList.indexOf(currentUser);
				if (idx_item >= 0)
				{
					mActivity.log("UserItemReceiverBroadcast remove from pending user" + currentUser);
					// Removes by the position found at the start of the method.
					myActivity.pendingList.remove(i);
				}

			}
			catch (Exception e)
			{
				myActivity.error(e);
			}
		}
		final String user = currentUser;
		myActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				myActivity.refreshPersonalContacts(user);

			}
		});

	}

	/**
	 * Scans every adapter row for a "Username" equal to the user. A stored state of 0 or -1 only
	 * changes the row's status, while any other state or no stored contact deletes the row and
	 * notifies the list.
	 */
	private void manageAddContactReceiver(String currentUser)
	{

		for (int i = 0; i < mAdapter.getCount(); i++)
		{
			JSONObject item = (JSONObject) mAdapter.getItem(i);
			try
			{
				String userId = item.getString("Username");
				if (currentUser.equals(userId))
				{
					JSONObject dbContact = mActivity.getApp().getDb().getContact(userId);
					if (dbContact != null && (dbContact.getInt("state") == 0 || dbContact.getInt("state") == -1))
					{
						mAdapter.modifyContactStatus(i, false);
						Log.v("AddContactActivity", "UserItemReceiverBroadcast modifyList");
					}
					else
					{
						mAdapter.deleteContactToList(i);
						mAdapter.notifyDataSetChanged();
						Log.v("AddContactActivity", "UserItemReceiverBroadcast deleteItem");
					}

				}
			}
			catch (JSONException e)
			{
				mActivity.error(e);
			}
			catch (Exception e)
			{
				mActivity.error(e);
			}

		}
	}
}
