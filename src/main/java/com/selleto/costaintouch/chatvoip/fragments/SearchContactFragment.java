/*
 * Provides a contact search screen in the chat/VoIP section: the user types part of a nickname,
 * presses the keyboard's search action, and the fragment asks the web service for matching public
 * contact cards. onActivityCreated sets up the header, list and search box, and wires the editor
 * action to initList. initList clears the previous results, runs a WsCallTask and, on success,
 * builds a new ChatVoipAddContactAdapter over the returned array. Tapping a result opens
 * AddContactConfirmDialog with that contact's Username and Nickname. The shared spinner is shown
 * before each request and hidden on success or error.
 */
package com.selleto.costaintouch.chatvoip.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selleto.costaintouch.AddContactConfirmDialog;
import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.costaintouch.WsCallTask;
import com.selleto.costaintouch.chatvoip.ChatVoipAddContactAdapter;
import com.selleto.gtap.utils.CallBack;
import com.selleto.indexer.IndexableListView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactFragment extends ChatVoipFragment{

	/**
	 * Adapter from the latest successful search; null until the first response arrives, and
	 * replaced by a new instance on every later response.
	 */
	private ChatVoipAddContactAdapter mContactsAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(true);
		View v=inflater.inflate(R.layout.chatvoip_search_contact_fragment, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bitmap backBtn = BitmapFactory.decodeResource(getResources(), R.drawable.ico_back_black);
		// The header's back button switches to AddContactListFragment.
		setupHeaderFragmentContentForTitleKey(backBtn, new CallBack(){
			@Override
			public boolean execute(Object... obj) throws RuntimeException {
				switchFragment(AddContactListFragment.class, null);
				return false;
			}}, "chatvoip_search_contact_list_title", AppLabel.AppLabelStyle.AppLabelChatVoipBlackNormal, null, -1, null);
		
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_search_contact_list_container), 0, 222,		640,		960);
		
		IndexableListView listView=((IndexableListView)getView().findViewById(R.id.chatvoip_search_contact_list));
		listView.setFastScrollEnabled(true);
		
			
		//*********** Search **************
	
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Starts with the spinner hidden; it is shown again only when a search request is sent.
		ctx.fadeOut(ctx.findViewById(R.id.spinner), 500);
		
		ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_search_contact_search_container), 	20, 	116,	600, 		96);		
		final EditText searchInput = ((EditText)getView().findViewById(R.id.chatvoip_search_contact_search));
		searchInput.setHint(ctx.getApp().tr("chatvoip_search_contact_hint"));
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the IME search action is consumed; any other action returns false so the
		        // default editor handling still applies.
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	
		        	String search = searchInput.getText().toString();
		        	// An empty query sends no request but still counts as handled, so the keyboard
		        	// closes with nothing else happening.
		        	if(!search.equals("")){
		        		String accountType = "";
		        		// If the account type cannot be read, the error is reported and the
		        		// request still goes out with an empty userType.
		        		try {
		        			accountType = ctx.getApp().getString_UserData_AccountType();
		        		} catch (JSONException e) {
		        			ctx.error(e);
		        		}
		        		
		        		ctx.fadeIn(ctx.findViewById(R.id.spinner), 500);
		        		// Only the typed text passes through ctx.encodeData; accountType is
		        		// inserted unchanged, so with account type X and input ann the path is
		        		// GetPublicContactsVCards?userType=X&partialNickname=<encoded
		        		// ann>&includePhoto=true.
		        		initList("GetPublicContactsVCards?userType="+accountType+"&partialNickname="+ctx.encodeData(search)+"&includePhoto=true");
		        	}		        	
		            handled = true;
		        }
		        return handled;
		    }
		});
	}
	
		
	private void initList(String url) {

		final IndexableListView listView=((IndexableListView)getView().findViewById(R.id.chatvoip_search_contact_list));
		ctx.fadeIn(listView, 500);
		
		// Empties the old results before the new request runs; on the first search there is no
		// adapter yet, so nothing is cleared.
		if(mContactsAdapter != null)
			mContactsAdapter.resetContacts();		
		
		ctx.getApp().exec(ctx, new WsCallTask(ctx, ctx.getApp().getUrl(url)) {
			@Override
			protected void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {					

				
				//**********spinner**********
				ctx.fadeOut(ctx.findViewById(R.id.spinner), 500);
				
				// Each response gets its own adapter over dataArrayJSON; the list view is also
				// handed to the adapter, besides being given the adapter below.
				mContactsAdapter = new ChatVoipAddContactAdapter(ctx, dataArrayJSON, new CallBack(){

					@Override
					public boolean execute(Object... obj)
							throws RuntimeException {
						// The adapter's callback must pass the tapped contact's JSONObject as its
						// first argument.
						JSONObject jso= (JSONObject)obj[0];
						
						String otherNickName="", otherUsername = null;
						// If a field is missing, the error is logged and the dialog still opens: a
						// missing Username leaves it null and Nickname empty, a missing Nickname
						// leaves only Nickname empty.
						try{
							otherUsername = jso.getString("Username");
							otherNickName = jso.getString("Nickname");
							
							ctx.log("request friendship to: " + otherUsername + " Nickname: "+otherNickName);
							
						} catch (Exception e) {
							ctx.error(e);
						}
						
						Intent intent = new Intent(ctx, AddContactConfirmDialog.class);
						intent.putExtra("Username", otherUsername)
						.putExtra("Nickname", otherNickName);
						startActivity(intent);						
						
						return false;
					}
	            	
	            }, listView);
				
				listView.setAdapter(mContactsAdapter);
		        
		        // With zero results the error container gets a visible frame and the no-results
		        // label; otherwise it is shrunk to 0 by 0, so a label from an earlier empty search
		        // disappears.
		        if(mContactsAdapter.getCount() == 0){
		        	ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_search_contact_error_container), 20, 400, 600, 160);
					AppLabel lblEmpty = (AppLabel) getView().findViewById(R.id.chatvoip_search_contact_error_label);
					lblEmpty.setLabelKey(ctx, "mycontacts_page_add_contacts_text_3", AppLabel.AppLabelStyle.AppLabelStyleAddContactSearchEmpty);
					lblEmpty.setup(ctx);
		        }else
		        	ctx.setSize((ViewGroup) getView().findViewById(R.id.chatvoip_search_contact_error_container), 0, 0);
			}

			@Override
			public void onError(Exception error) {
				ctx.error(error);
				// The spinner and error label are updated only while the activity still finds the
				// spinner view; a failure reuses the same label key as an empty result.
				if(ctx.findViewById(R.id.spinner)!=null){
					ctx.fadeOut(ctx.findViewById(R.id.spinner), 500);
					
					//Set error label
					ctx.setFrame((ViewGroup) getView().findViewById(R.id.chatvoip_search_contact_error_container), 20, 400, 600, 160);
					AppLabel lblEmpty = (AppLabel) getView().findViewById(R.id.chatvoip_search_contact_error_label);
					lblEmpty.setLabelKey(ctx, "mycontacts_page_add_contacts_text_3", AppLabel.AppLabelStyle.AppLabelStyleAddContactSearchEmpty);
					lblEmpty.setup(ctx);
					
				}					
			}
		});
	}
	
	
	/**
	 * Chat, presence, friendship, connection and call events need no handling while searching, so
	 * every override from here to the end is empty.
	 */
	@Override
	public void onUserCardChanged(String imUserName, JSONObject jsonCard) {
		// default do nothing
	}
	
	@Override
	public void onUserStatusChanged(String imUserName, boolean isOnline, String statusText) {
		// default do nothing
	}

	@Override
	public void onFriendshipRequestAccepted(String userScreenNameFriendshipAccepted) {
		// default do nothing
	}
	
	@Override
	public void onFriendshipRequestRejected(String userScreenNameFriendshipRejected) {
		// default do nothing
	}
	
	@Override
	public void updateFragmentUi() {
		// default do nothing
	}

	@Override
	public void onIncomingFriendshipRequest(String userScreenNameFriendshipRequest) {
		// default do nothing
	}

	@Override
	public void onIncomingMessage(String aScreenName, String aMsg, String aMsgUuid, Date aTimestamp) {	
		// default do nothing		
	}

	@Override
	public void onDisconnected() {
		// default do nothing	
	}

	@Override
	public void onConnected() {
		// default do nothing		
	}

	@Override
	public void onMissedCall() {
		// default do nothing	
	}

	@Override
	public void onUpdateChatWarning() {
		// default do nothing	
	}
	
	@Override
	public void onLoad() {
		// default do nothing	
	}
}
