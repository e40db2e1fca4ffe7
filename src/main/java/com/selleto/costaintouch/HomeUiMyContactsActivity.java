/*
 * Drives the home screen's contacts tab: a list of the user's personal contacts read from the
 * local contacts table, plus a list of service contacts taken from the app configuration. An
 * import asks a web service for the registered users and matches each one against the digits of
 * the device's phone numbers. It then updates table states, XMPP friendships and a pending list of
 * users whose card is still being fetched, and finally redraws the personal list. Both list
 * adapters keep at most one row expanded, and the personal list also has an edit mode, toggled by
 * header_btn1, in which rows can be picked and deleted. Broadcast receivers and XMPP callbacks
 * lead back into refreshPersonalContacts, which chooses between an empty-state panel and the list.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.chatvoip.fragments.AddContactListFragment;
import com.selleto.costaintouch.chatvoip.fragments.ChatFragment;
import com.selleto.costaintouch.xmpp.IXmppService;
import com.selleto.gtap.utils.image.SmartImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds contact handling on top of the conversations layer. Each lifecycle override calls its super
 * method so the inherited screens keep working, and selectedTab 1 is the tab whose header buttons
 * and back key this layer takes over.
 */
public abstract class HomeUiMyContactsActivity extends HomeUiConversationsActivity {

    /**
     * Created anew in each onResume and unregistered in onPause, so it is registered only while
     * the activity is in the foreground.
     */
    private UserItemReceiver userReceiver;
    /**
     * Null while the empty-state panel is shown, and created again by refreshPersonalContacts once
     * contacts appear; this is why most uses check it for null first.
     */
    private MyContactsListAdapter myContactsAdapter = null;
    private CostaContactsListAdapter costaContactsAdapter = null;
    private ListView myContactsList = null;
    private ListView costaContactsList = null;
    /**
     * Three minutes in milliseconds (3 × 60 × 1000 = 180000). A cached importContacts call returns
     * early while the last import is younger than this.
     */
    private final int MIN_TIME_IMPORT_CONTACT = 3 * 60 * 1000;
    /**
     * User ids whose card was requested from the server during an import.
     * MyContactsListAdapter.refresh appends each one as a loading row, and a non-empty list keeps
     * the empty-state panel from showing.
     */
    public ArrayList<String> pendingList = new ArrayList<String>();
    /**
     * Digit-only phone numbers read from the device address book by loadNumberFromContacts.
     * searchContact compares web-service ids against this list, so it has to be loaded before any
     * matching.
     */
    private ArrayList<String> aContacts;
    /**
     * Set from configuration on each searchContact call and read by phoneNumberMatch: maxLength is
     * how many trailing digits are compared, minLength the shortest web number accepted.
     */
    private int maxLength;
    private int minLength;

    /**
     * Builds the personal list (or its empty panel) first, then the service-contacts list. It also
     * registers the receiver that lets other parts of the app ask for the service list to be
     * rebuilt; that receiver is only unregistered in onDestroy.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        refreshPersonalContacts();
        costaContactsList = (ListView)findViewById(R.id.home_costa_contacts);
        costaContactsAdapter = new CostaContactsListAdapter(this);
        costaContactsList.setAdapter(costaContactsAdapter);
        registerReceiver(costaContactsRefreshReceiver, new IntentFilter("com.selleto.costaintouch.REFRESH_COSTA_CONTACTS_LABEL"));
        Log.d("contacts","Importing contacts from on load");
    }
    
    /**
     * Registers a fresh UserItemReceiver for GET_USER_DATA broadcasts and hands it the personal
     * adapter as it stands at this moment, which is null while the empty panel is shown.
     */
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selleto.costaintouch.GET_USER_DATA");
        userReceiver = new UserItemReceiver(myContactsAdapter, this, UserItemReceiver.HOME_MY_CONTACT);
        registerReceiver(userReceiver, filter);
        super.onResume();
    }

    /**
     * Pairs with onResume: each resume registers a new receiver object, and this unregisters that
     * same object.
     */
    protected void onPause() {
        unregisterReceiver(userReceiver);
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if onLoad never ran. The failure is therefore only reported, and
        // super.onDestroy still runs.
        try {
            unregisterReceiver(costaContactsRefreshReceiver);
        }
        catch(Exception e) {
            error(e);
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the service-contacts list from configuration on a REFRESH_COSTA_CONTACTS_LABEL
     * broadcast. Broadcasts that arrive before onLoad has created the adapter are ignored.
     */
    private BroadcastReceiver costaContactsRefreshReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, Intent intent)
        {
            if (costaContactsAdapter != null)
            {
                costaContactsAdapter.refresh();
            }
        }
    };

    /**
     * Animates one row open (handle false) or closed (handle true). The toolbar and body animate,
     * and over 500 ms the two icons swap while the description text fades in on open or out on
     * close. Before opening a new row, the adapters call this with true on the previously open
     * row.
     */
    public void listItemClicked(View v, final boolean handle) {
        View toolbar = v.findViewById(R.id.list_item_toolbar);
        toolbar.startAnimation(new ToggleAnimation(toolbar, handle));
        View bodyItem = v.findViewById(R.id.list_item_body);
        bodyItem.startAnimation(new OpenCloseContactItemAnimation(bodyItem, handle));
        if(!handle) {
            fadeIn(v.findViewById(R.id.conversation_icon_1), 500);
            fadeOut(v.findViewById(R.id.conversation_icon_2), 500);
            fadeIn(v.findViewById(R.id.conversation_messate_text), 500);
        } else {
            fadeOut(v.findViewById(R.id.conversation_icon_1), 500);
            fadeIn(v.findViewById(R.id.conversation_icon_2), 500);
            fadeOut(v.findViewById(R.id.conversation_messate_text), 500);
        }
    }

    /**
     * Full refresh. The overload that takes a user id updates only that row when the list already
     * exists.
     */
    public void refreshPersonalContacts() {
        refreshPersonalContacts(null);
    }
    /**
     * Counts rows in state 2 or 3 and picks a view. With no such rows and nothing pending it shows
     * the empty-state panel, otherwise the list. An existing adapter is refreshed in place, wholly
     * or for one user; a missing one is created, and its constructor already loads the data.
     */
    public void refreshPersonalContacts(String user) {
        try {
            Log.d("contacts", "Activity refreshPersonalContacts");
            JSONArray aContacts  
            = db().query("select count(*) as value from contacts where state == 2 or state == 3");
            int nContacts = aContacts.getJSONObject(0).getInt("value");
            LinearLayout noPersonalContacts = (LinearLayout)findViewById(R.id.home_no_personal_contacts);
            // Cleared on every call so that repeated refreshes do not stack a second empty-state
            // panel.
            noPersonalContacts.removeAllViews();
            // Both conditions matter: during an import, pendingList can hold users who have no
            // table row yet, and they still have to be shown as loading rows.
            if(nContacts == 0 && pendingList.size()==0) {
                ViewGroup view = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.app_no_contacts, null);
                noPersonalContacts.addView(view);
                setSize(R.id.no_contacts_image_container, 260, 180);
                setSize(R.id.no_contacts_line1_container, 520, 160);
                setSize(R.id.no_contacts_buttons_container, 520, 160);
                AppLabel label = (AppLabel)findViewById(R.id.no_contacts_line1);
                label.setLabelKey(this, "mycontacts_page_personal_contacts_text_1", AppLabel.AppLabelStyle.AppLabelStyleMessageTitle);
                label.setup(this);
                // The first button forces a new import that ignores the three-minute cache; the
                // second opens the add-contact screen. Their x positions of 30 and 290 place them
                // side by side in the 520-wide container.
                AppButton btn = UIUtils.addBtn(this, R.drawable.btn_blue, (ViewGroup)findViewById(R.id.no_contacts_buttons_container), "mycontacts_page_personal_contacts_btn_1", 30, 60, 200, 82);
                setSize((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 44, 44);
                setMargin((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 0, 0, 10, 0);
                ((ImageView)btn.getContainer().findViewById(R.id.app_btn_icon)).setBackgroundResource(R.drawable.btn_icon_refresh);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // User requests import
                        importContacts(false);
                    }
                });
                btn = UIUtils.addBtn(this, R.drawable.btn_blue, (ViewGroup)findViewById(R.id.no_contacts_buttons_container), "mycontacts_page_personal_contacts_btn_2", 290, 60, 200, 82);
                setSize((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 44, 44);
                setMargin((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 0, 0, 10, 0);
                ((ImageView)btn.getContainer().findViewById(R.id.app_btn_icon)).setBackgroundResource(R.drawable.btn_icon_search);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchAddContactsActivity();
                    }
                });
                fadeIn(findViewById(R.id.home_no_personal_contacts), 500);
                fadeOut(findViewById(R.id.home_personal_contacts), 500);
                // Dropping the adapter makes the next non-empty refresh build a new one. Turning
                // header_btn1 off leaves edit mode, since there are no rows to edit.
                myContactsAdapter = null;
                findViewById(R.id.header_btn1).setSelected(false);
            }
            else {
                myContactsList = (ListView)findViewById(R.id.home_personal_contacts);
                // The adapter is created and attached only when it is missing; otherwise the
                // attached one is reused and told to reload.
                if (myContactsAdapter == null) {
                    log("Initilize contactAdapter");
                    myContactsAdapter = new MyContactsListAdapter(this);
                    myContactsList.setAdapter(myContactsAdapter);
                }
                else {
                    Log.d("contacts", "Adapter refreshPersonalContacts");
                    // A user id comes from callers that know only one contact changed. refreshUser
                    // then rewrites that row's name and status without rereading the whole table.
                    if(user != null){
                    	Log.d("contacts", "Adapter refreshPersonalContacts on user " + user);
                        myContactsAdapter.refreshUser(user);
                    }
                    else{
                    	myContactsAdapter.refresh();
                    }
                }                    
                fadeOut(findViewById(R.id.home_no_personal_contacts), 500);
                fadeIn(findViewById(R.id.home_personal_contacts), 500);
            }
        } catch (Exception e) {
            error(e);
        }
    }
    
    /**
     * Marks local contacts as expired when the web service no longer lists them. Ids are built as
     * CountryCode followed by PhoneNumber, the same form as the table's uid. For example, a local
     * row with uid 391234 and state 2 is set to -1 if no web entry has CountryCode 39 and
     * PhoneNumber 1234. Rows already in state 0 or -1 are left alone.
     */
    protected void verifyExpiredUser(JSONArray contacts){
    	ArrayList<String> webUserId = new ArrayList<String>();
    	try{
    		// Costruisco lista che mi dice quali utenti ho ottenuto dal web service.
    		for(int i=0;i<contacts.length();i++){
    			webUserId.add(contacts.getJSONObject(i).getString("CountryCode") + contacts.getJSONObject(i).getString("PhoneNumber"));
    		}
    		
    		String query = "select * from contacts where state != 0 and state !=-1";
        	JSONArray aUser  = db().query(query);
        	// Each uid is checked by a linear search of the web list, so the cost grows with the
        	// product of the two list sizes.
        	for(int i=0;i<aUser.length();i++){
        		String uid = aUser.getJSONObject(i).getString("uid");
        		// La lista di tutti gli utenti dell'utente chiamante viene controllata
        		if(!webUserId.contains(uid)){
        			// Se non li ho più si mettono in uno stato di ExpiredUser
        			log("Expire user with id" + uid);
        			db().exec("update contacts set state = -1 where uid = ?", new Object[]{uid});
        		}
        		
        	}
    	}
    	catch(Exception e){
    		error(e);
    	}
    	
    }
    
    /**
     * Each XMPP connection triggers a cached import, which does nothing if the last one started
     * less than three minutes ago.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        importContacts();
    }

    // Import only if last time a import contact has done is before the MIN_TIME_IMPORT_CONTACT
    public void importContacts() {
        importContacts(true);
    }
    
    /**
     * Runs the contact import unless the cache check or the beeper check stops it. From the
     * condition: a stored time of -1 never stops the import at the cache check. With cache true,
     * any other stored time at or below zero returns early, as does a time newer than 180000 ms;
     * for example, 60000 ms ago returns, while 200000 ms ago goes on. With cache false, only the
     * beeper check can stop it.
     */
    public void importContacts(boolean cache) {
    	long lastImport = getApp().getLastImportContactsMillis();
    	Log.d("contacts",  "Importing contacts from on load");
        if(cache && lastImport != -1 &&
        		(lastImport <= 0 || System.currentTimeMillis() - lastImport < MIN_TIME_IMPORT_CONTACT)) {
        	Log.d("contacts",  "Using cached results");
        	return;
      	}
    	
      	Log.d("contacts",  "Time expired or cache is not enabled");
    	// When the app reports IsBeeper, the import stops here, before the time is stamped, so the
    	// cache state is not touched.
    	if(getApp().IsBeeper()) {
    		Log.w("contacts", "Contacts import disabled for beeper");
    		return;
    	}
    	
    	Log.d("contacts", "Import contacts");
        // Controllo i contatti del dispositivo e il loro stato rispetto al servizio
        getApp().setLastImportContactsMillis(System.currentTimeMillis()); // Set as soon as possible
        // The spinner is hidden again in both onValidJSON and onError.
        fadeIn(findViewById(R.id.spinner), 500);
        // The response data array is read as a list of users, each with a CountryCode and a
        // PhoneNumber field.
        getApp().exec(this, new WsCallTask(this, getApp().getUrl("GetRegisteredUsersList")) {

            @Override
            public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey,
                                    JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {
                long time = System.currentTimeMillis();
                // Only a Success code runs the import steps; any other code goes straight to
                // hiding the spinner.
                if (errorCode == RegistrationActivity.ErrorCodes.Success) {
                    JSONArray contacts = dataArrayJSON;
                    log("web server number retrieved=" + contacts.length());
                    // The device numbers are reloaded before the matching loop because
                    // searchContact reads aContacts. Expiry runs before matching, so the loop
                    // reads the states it has just set.
                    loadNumberFromContacts();
                    verifyExpiredUser(contacts);
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject contact = contacts.getJSONObject(i);
                        String userId = contact.getString("CountryCode") + contact.getString("PhoneNumber");
                        if (searchContact(userId))
                        {
                            // The user's own number is skipped so it never becomes a contact.
                            if (userId.equals(getApp().getMyUserId()) == false)
                            {
                                try {
                                    JSONObject dbContact = getApp().getDb().getContact(userId);
                                    // A matched user with no table row is added to pendingList and
                                    // its card is requested. The list then shows it as a loading
                                    // row until refreshUser fills in name and status.
                                    if (dbContact == null)  // Contact not found
                                    {
                                        log("searchContact found user" + userId + " send requestCard");
                                        pendingList.add(userId);
                                        getApp().requestVCardFromServer(HomeUiMyContactsActivity.this, userId);
                                    }
                                    else if (dbContact.getInt("state")==0 || dbContact.getInt("state")==3)  // not contacts or pending
                                    {
                                        log("searchContact found update contact state=2 user" + userId);
                                        getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{userId});
                                        getApp().getXmppService().requestFriendship(userId, true);
                                        sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
                                        // After the friendship request, the personal status
                                        // message stored in shared preferences is sent again, with
                                        // an empty string as the default.
                                        getApp().getXmppService().setStatusMessage( getApp().getSharedPreferences().getString("personal_status", "") );
                                    }
                                    else if (dbContact.getInt("state")==4)  // Friend requested
                                    {
                                        getApp().getXmppService().acceptFriendshipRequest(userId);
                                        getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{userId});
                                        sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
                                    }
                                }
                                catch(Exception e)
                                {
                                    error(e);
                                }
                            }
                        }
                    }

                    // Runs after the matching loop whatever was matched. importFriendList calls
                    // the app only while friendListImported reports false.
                    importFriendList();

                    Log.d("contacts", "Import contacts finished, now refreshing");
                    log("Time to import contacts=" + (System.currentTimeMillis() - time));

                    // Update the list now
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPersonalContacts();
                        }
                    });
                }
                // Reached on every valid response, successful or not.
                fadeOut(findViewById(R.id.spinner), 500);
                Log.d("contacts", "Import contacts ended");
            }

            @Override
            public void onError(Exception e) {
                error(e);
                fadeOut(findViewById(R.id.spinner), 500);
            }
        });
    }
    
    /**
     * Asks the app for the imported friend list only while friendListImported reports false.
     */
    public void importFriendList() {
        if (!getApp().friendListImported())
        {
            getApp().getImportedFriendList();
        }
    }

    /**
     * True before the first loadNumberFromContacts call (the list is null) and when the address
     * book gave no phone numbers or could not be read.
     */
    public boolean aContactsIsEmtpy(){
        return (aContacts == null || aContacts.size() == 0) ? true: false;
    }

    /**
     * Rebuilds aContacts from every phone number in the device address book; for example, "+39
     * (347) 123-4567" becomes "393471234567". A null cursor leaves the list empty, so
     * searchContact then matches nothing.
     */
    public void loadNumberFromContacts() {
        aContacts = new ArrayList<String>();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Uri contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor mobileCursor = getContentResolver().query(contacts, projection, null, null,
                null);

        // If the cursor returned is valid, keep only the digits of each phone number
        if (null != mobileCursor) {
            while (mobileCursor.moveToNext()) {
                String origPhoneNumber = mobileCursor.getString(mobileCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phoneNumber = "";
                for (int i = 0; i < origPhoneNumber.length(); i++) {
                    if (Character.isDigit(origPhoneNumber.charAt(i)))
                        phoneNumber = phoneNumber + origPhoneNumber.charAt(i);
                }
                // A number with no digits adds an empty string rather than being skipped.
                aContacts.add(phoneNumber);
            }
            mobileCursor.close();
        }
    }

    /**
     * Treats the numbers as equal when the device number ends with the last maxLength digits of
     * the web number, so device entries stored with or without a leading prefix can match. Example
     * with maxLength 9 and minLength 6: web 393471234567 has 12 digits, start is 3, and the tail
     * 471234567 is a suffix of device 3471234567, so it matches. Web 12345 is shorter than 6 and
     * never matches.
     */
    private boolean phoneNumberMatch(String Nwebservice, String Ndevice){
        // Calculate the matching of the numbers according to the length of the number and the different formatting
        if(Nwebservice.length()< minLength){
            // TODO: might we have the case in which both the phone number are short?
            return false;
        }
        int start = Nwebservice.length()-maxLength;
        // A web number shorter than maxLength is compared whole, so the entire number must be a
        // suffix of the device number.
        if(start<0) start = 0;
        String endingDigits = Nwebservice.substring(start);
        return Ndevice.endsWith(endingDigits);
    }

    /**
     * Returns true at the first device number that matches userId. The thresholds are reread from
     * configuration on each call; any exception, such as a missing threshold, is reported and
     * yields false.
     */
    public boolean searchContact(String userId) {
        boolean bFound = false;
        try {
            maxLength = getApp().getConfiguration().getInt("PhoneNumberMaxThreshold");
            minLength = getApp().getConfiguration().getInt("PhoneNumberMinThreshold");
            for (String Ndevice : aContacts) {
                if(phoneNumberMatch(userId, Ndevice)){
                    bFound = true;
                    break;
                }
            }
        } catch (Exception e) {
            error(e);
        }
        return bFound;
    }

    /**
     * Friendship answers arrive from the XMPP layer, and the list is rebuilt on the UI thread so
     * the contact's new state shows.
     */
    @Override
    public void onFriendshipRequestAccepted(String user) {
        Log.v("sipmylog", "HomeUiBaseActivity onFriendshipRequestAccepted");
        runOnUiThread(new Runnable() {
            public void run() {
                refreshPersonalContacts();
            }
        });
    }

    /**
     * A rejection rebuilds the list the same way as an acceptance.
     */
    @Override
    public void onFriendshipRequestRejected(String user) {
        Log.v("sipmylog", "HomeUiBaseActivity onFriendshipRequestAccepted");
        runOnUiThread(new Runnable() {
            public void run() {
                refreshPersonalContacts();
            }
        });
    }

    /**
     * Leaves edit mode when switching tabs. header_btn1 is deselected and shown only when
     * selectedContactTabs is 0. If minus buttons were showing they are hidden, which also clears
     * the picked uids, and only then does the inherited tab switch run.
     */
    public void selectTab1(View view) {
        View v = findViewById(R.id.header_btn1);
        v.setSelected(false);
        if(selectedContactTabs == 0) {
            v.setVisibility(View.VISIBLE);
        }
        else {
            v.setVisibility(View.GONE);
        }
        if(myContactsAdapter!=null && myContactsAdapter.getMinusBtnVisible() == 1) {
            v.setSelected(false);
            myContactsAdapter.setMinusBtnVisible(0);
            myContactsAdapter.notifyDataSetChanged();
        }
        super.selectTab1(view);
    }

    /**
     * On tab 1 the second header button opens the add-contact screen; on other tabs the inherited
     * handler keeps its meaning.
     */
    public void onHeaderBtn2(View view) {
        if(selectedTab==1) {
            launchAddContactsActivity();
        }
        else {
            super.onHeaderBtn2(view);
        }
    }

    /**
     * Opens the add-contact screen only when the service status is ServiceOk; otherwise
     * handleServiceStatus deals with the status. selectedContactTabs is reset to 0, which is the
     * value selectTab1 checks to show header_btn1.
     */
    private void launchAddContactsActivity(){
        checkService(new ServiceStatusTask() {
            @Override
            public void run() {
                if (getServiceStatus() != CostaApp.ServiceStatus.ServiceOk) {
                    handleServiceStatus();
                }
                else {
                    selectedContactTabs = 0;
                    // The add-contact screen is the chat screen's AddContactListFragment, under its contacts tab.
                    startActivity(new Intent(HomeUiMyContactsActivity.this, ChatVoipActivity.class).putExtra("tab", 2).putExtra("fragment", AddContactListFragment.class));
                }
            }
        }, true);
    }

    /**
     * Runs after onResume each time the activity comes back to the front, so the personal list is
     * reread every time.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshPersonalContacts();
    }

    /**
     * On tab 1 the first header button toggles edit mode; elsewhere the inherited handler runs.
     */
    public void onHeaderBtn1(View view) {
        if(selectedTab==1) {
            clickBtnSetting(view);
        }
        else {
            super.onHeaderBtn1(view);
        }
    }

    /**
     * Toggles edit mode. The button's selected state flips at once and is flipped back if the
     * service check fails. On success the adapter shows or hides the minus toggles to match, and
     * setMinusBtnVisible also empties the picked uids. Nothing happens while the empty-state panel
     * is up, since the adapter is null then.
     */
    private void clickBtnSetting(final View theView){
        if (myContactsAdapter != null) {
            theView.setSelected(!theView.isSelected());
            checkService(new ServiceStatusTask() {
                @Override
                public void run() {
                    if (getServiceStatus() != CostaApp.ServiceStatus.ServiceOk) {
                        theView.setSelected(theView.isSelected() ? false : true);
                        handleServiceStatus();
                    } else {
                        if (theView.isSelected()) {
                            myContactsAdapter.setMinusBtnVisible(1);
                        } else {
                            myContactsAdapter.setMinusBtnVisible(0);
                        }
                        myContactsAdapter.notifyDataSetChanged();
                    }
                }
            }, false);
        }
    }

    /**
     * In edit mode on tab 1, back leaves edit mode instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        View v = findViewById(R.id.header_btn1);
        if(selectedTab==1 && v.isSelected()) {
            clickBtnSetting(v);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Inflates a 312×80 button at x, y inside parent, with its label key. It links the button to
     * its inflated container so callers can reach the icon views through getContainer. Rows place
     * two of these at x 0 and 312.
     */
    public AppButton addBtn(int icon, ViewGroup parent, String label, int x, int y){
        ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.app_btn, null);
        parent.addView(viewGroup);
        setFrame(viewGroup, x, y, 312, 80);
        setFrame((ViewGroup)viewGroup.findViewById(R.id.app_btn_text_container), 0, 0, 312, 80);
        AppLabel btnLabel = (AppLabel)viewGroup.findViewById(R.id.app_btn_text);
        btnLabel.setLabelKey(this, label, AppLabel.AppLabelStyle.AppLabelStyleBtn);
        btnLabel.setup(this);
        AppButton btn = (AppButton)viewGroup.findViewById(R.id.app_btn);
        btn.setContainer(viewGroup);
        btn.setBackgroundResource(R.drawable.px);
        return btn;
    }
    
    /**
     * Stores the new card in the table, then refreshes whichever list is on screen: tab 2 through
     * the home_2_stage adapter, tab 1 through the personal adapter. Both branches need the
     * personal adapter to exist. The closing GET_USER_DATA broadcast carries the user id and
     * matches the filter of the UserItemReceiver registered in onResume.
     */
    @Override
	public void onUserCardChanged(String user, JSONObject userData) {
        Log.v("sipmylog", "HomeUiBaseActivity onUserCardChanged");
        db().updateUserCard(user, userData);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(selectedTab==2 && myContactsAdapter != null) {
                         ((CustomListAdapter)((ListView)findViewById(R.id.home_2_stage)).getAdapter()).refresh();
                     }
                     else if(selectedTab==1 && myContactsAdapter != null) {
                         myContactsAdapter.refresh();
                     }
                }
                catch(Exception e) {
                    error(e);
                }
            }
        });
        log("onUserCardChanged:" + user + "/" + userData + " sendBroadcast");
        Intent filter = new Intent();
        filter.setAction("com.selleto.costaintouch.GET_USER_DATA");
        filter.putExtra("userId", user);
        sendBroadcast(filter);
	}
    
    /**
     * Lists the service contacts defined by the serviceContacts array in the app configuration.
     * Tapping a row expands it to show a description in the app language and a call button. At
     * most one row is open, tracked by openItemPosition, where -1 means none.
     */
    class CostaContactsListAdapter extends ArrayAdapter<JSONObject> {

        private int openItemPosition;
        /**
         * The view of the open row, kept so it can be animated shut when another row is opened.
         */
        private View openedView;

        public CostaContactsListAdapter(Context context) {
            super(context, 0);
            refresh();
        }

        /**
         * Reloads every entry from configuration and closes any open row. A configuration error is
         * reported and leaves the list empty, since it was already cleared.
         */
        public void refresh() {
            try {
                clear();
                JSONArray contacts = getApp().getConfiguration().getJSONArray("serviceContacts");
                for(int i=0; i<contacts.length(); i++) {
                    add(contacts.getJSONObject(i));
                }
                openedView = null;
                openItemPosition = -1;
                notifyDataSetChanged();
            } catch (Exception e) {
                error(e);
            }
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject contact = getItem(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item, null);
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 600, 80);
                setMargin((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 0, 0, 0, -80);
                ViewGroup container = (ViewGroup)convertView.findViewById(R.id.list_item_body_container);
                setMargin(container, 10, 10, 10, 10);
                View bodyView = getLayoutInflater().inflate(R.layout.list_item_contact, null);
                setSize((ViewGroup)bodyView.findViewById(R.id.conversation_icon), 74, 74);
                container.addView(bodyView);
                AppLabel label = (AppLabel)bodyView.findViewById(R.id.conversation_contact_name);
                label.setLabelKey(HomeUiMyContactsActivity.this, "", AppLabel.AppLabelStyle.AppLabelStyleContactName);
                label.setup(HomeUiMyContactsActivity.this);
                label = (AppLabel)bodyView.findViewById(R.id.conversation_messate_text);
                setFrame((ViewGroup)bodyView.findViewById(R.id.conversation_contact_image_container), 14, 14, 72, 72);
                setMargin((ViewGroup)convertView.findViewById(R.id.conversation_contact_info_container), 10, 0, 10, 0);
            }
            // A new listener is set on each bind so it captures this row's position.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(openItemPosition == position) {
                        listItemClicked(v, true);
                        openItemPosition = -1;
                        openedView = null;
                    }
                    else {
                        // The previously open row is animated closed only while it is on screen.
                        // If it has scrolled away, its view may now belong to another row, and the
                        // size rules below restore it when it is bound again.
                        if(openItemPosition != -1 && (costaContactsList.getFirstVisiblePosition() <= openItemPosition) && (costaContactsList.getLastVisiblePosition() >= openItemPosition)) {
                            listItemClicked(openedView, true);
                        }
                        listItemClicked(v, false);
                        openedView = v;
                        openItemPosition = position;
                    }
                }
            });
            // The open state uses body height 144, a 100-wide image and a zero toolbar margin; the
            // closed state uses 116, 72 and a -80 margin that offsets the 80-high toolbar.
            if(openItemPosition == position) {
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_body), 600, 144);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 14, 14, 100, 100);
                setMargin((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 0, 0, 0, 0);
            }
            else {
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_body), 600, 116);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 14, 14, 72, 72);
                setMargin((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 0, 0, 0, -80);
            }

            // Icons are set with a zero duration so a bound row shows its state at once, without
            // the 500 ms fade used on taps.
            if(openItemPosition != position) {
                fadeOut(convertView.findViewById(R.id.conversation_icon_1), 0);
                fadeIn(convertView.findViewById(R.id.conversation_icon_2), 0);
            }
            else {
                fadeOut(convertView.findViewById(R.id.conversation_icon_2), 0);
                fadeIn(convertView.findViewById(R.id.conversation_icon_1), 0);
            }

            try {
                SmartImageView contactContainerImage = (SmartImageView)convertView.findViewById(R.id.contact_container_image);                
                // devUrl is applied to the configured imageUrl before loading. A missing imageUrl
                // is reported and the image is left unchanged.
                String url = getApp().devUrl(contact.getString("imageUrl"));
                contactContainerImage.setImageUrl(url);
            } catch(Exception e) {
                error(e);
            }

            AppLabel contactName = (AppLabel)convertView.findViewById(R.id.conversation_contact_name);
            AppLabel messageText = (AppLabel)convertView.findViewById(R.id.conversation_messate_text);
            try {
                // Takes the first Details entry whose Culture equals the app language and uses its
                // Name and Description. When none match, the labels are not set on this bind.
                JSONArray details = contact.getJSONArray("Details");
                for(int i=0; i<details.length(); i++) {
                    if(getApp().getLang().equals(details.getJSONObject(i).getString("Culture"))) {
                        contactName.setText(details.getJSONObject(i).getString("Name"));
                        messageText.setLabelKey(HomeUiMyContactsActivity.this, "mycontacts_page_costa_contacts_label_1", AppLabel.AppLabelStyle.AppLabelStyleContactDescription);
                        messageText.setVariableValue("\n" + details.getJSONObject(i).getString("Description"));
                        messageText.setup(HomeUiMyContactsActivity.this);
                        break;
                    }
                }
            } catch (Exception e) {
                error(e);
            }
            if(openItemPosition == position) {
                messageText.setVisibility(View.VISIBLE);
            }
            else {
                messageText.setVisibility(View.INVISIBLE);
            }

            // The first row gets 25 of top padding and the last row 25 of bottom padding, every
            // other edge 5. In a three-row list, row 0 gets 25/5, row 1 gets 5/5 and row 2 gets
            // 5/25.
            setPadding(convertView.findViewById(R.id.list_item_main_container), 20, position==0 ? 25 : 5, 20, position==this.getCount()-1 ? 25 : 5);

            ViewGroup toolbar = (ViewGroup)convertView.findViewById(R.id.list_item_toolbar);

            try {
                // The toolbar is emptied before the call button is added, so a recycled view does
                // not collect one more button per bind.
                toolbar.removeAllViews();
                AppButton btn = addBtn(0, toolbar, "mycontacts_page_personal_contacts_btn_3", 0, 0);
                setSize((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 44, 44);
                setMargin((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 0, 0, 10, 0);
                ((ImageView)btn.getContainer().findViewById(R.id.app_btn_icon)).setBackgroundResource(R.drawable.btn_icon_call);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The number dialled is the configured externalCallPrefix followed by
                            // the entry's phoneNumber, both read at tap time.
                            String prefix = getApp().getConfiguration().getString("externalCallPrefix");
                            makeCall(prefix + contact.getString("phoneNumber"));
                        }
                        catch(Exception e) {
                            error(e);
                        }
                    }
                });
                toolbar.setBackgroundResource(R.drawable.list_item_toolbar_bg);
            } catch(Exception e) {
                error(e);
            }

            return convertView;
        }
    }

    /**
     * Lists personal contacts from the table plus pending loading rows, with at most one
     * expandable row like the service list. It also has an edit mode (minusBtnVisible 1) in which
     * rows show a minus toggle and picked rows show a delete button.
     */
    class MyContactsListAdapter extends ArrayAdapter<JSONObject> {

        private int openItemPosition;
        private View openedView;
        /**
         * 0 hides the minus toggles and 1 shows them; it is changed only through
         * setMinusBtnVisible.
         */
        private int minusBtnVisible = 0;
        /**
         * Uids picked for deletion in edit mode. The list is replaced with an empty one on each
         * setMinusBtnVisible call and is null until the first such call.
         */
        public ArrayList<String> selectedUids;
        View tempView;
        /**
         * Assigned from getXmppService whenever a non-loading row is bound, and used by the delete
         * handler.
         */
        IXmppService service;
        ContactImage contactImage;
        AppLabel label;
        ViewGroup container;

        public MyContactsListAdapter(Context context) {
            super(context, 0);
            refresh();
        }

        /**
         * Updates one row in place after its card arrives. It reads the contact from the table,
         * copies name and status onto the first row with the same uid, and drops that row's
         * loading flag so getView draws it as a normal row. An error while comparing a row is
         * logged and the loop moves on.
         */
        public void refreshUser(String userId){
        	JSONObject oContact = null;
        	try{
        		oContact = db().getContact(userId);
        	}catch (Exception e1) {
                error(e1);
            }
        	for (int i = 0; i < getCount(); i++) {
				
		    	try { 
		    		
		            if(getItem(i).get("uid").equals(oContact.get("uid"))){
		            	  getItem(i).put("name", oContact.get("name"));
		            	  getItem(i).put("status", oContact.get("status"));
		            	  if (getItem(i).has("loading")) {
		            		  getItem(i).remove("loading");
		            	  }
		            	  break;
		              }
		          }
			 catch (Exception e) { 
				 Log.e("contacts","Error refreshing a user only");
				 e.printStackTrace();
			 }
				
			}
            
            notifyDataSetChanged();
        }
        
        /**
         * Changing the mode always starts with no picked uids, so entering or leaving edit mode
         * never keeps earlier picks.
         */
        public void setMinusBtnVisible(int _minusBtnVisible) {
            minusBtnVisible = _minusBtnVisible;
            selectedUids = new ArrayList<String>();
        }

        public int getMinusBtnVisible() {
            return minusBtnVisible;
        }

        /**
         * Rebuilds the rows. First come table contacts in state 2 or 3, ordered by lowercase name,
         * leaving out any row without a uid or with the user's own id. Then comes one loading row
         * per pendingList entry, holding only the uid and loading true. The open row is reset to
         * none.
         */
        public void refresh() {
            try {
                clear();
                JSONArray contacts  = db().query("select * from contacts where state == 2 or state == 3 order by lower(name)");
                log("refresh contact adapter nContacts=" + contacts.length() + " nPendingList=" + pendingList.size());
                String myId = getApp().getMyUserId();
                for(int i=0; i<contacts.length(); i++) 
                {
                    JSONObject item = contacts.getJSONObject(i);
                    if (item!=null && item.has("uid") && !item.getString("uid").equals(myId)) {
                        add(contacts.getJSONObject(i));
                    }
                }

                //Add pending contacts
                for(int j=0; j<pendingList.size(); j++) {
                    JSONObject obj = new JSONObject();
                    obj.put("uid", pendingList.get(j));
                    obj.put("loading", true);
                    add(obj);
                }

                openItemPosition = -1;
                notifyDataSetChanged();
            } catch (Exception e) {
                error(e);
            }
        }

        /**
         * Binds a row in three layers: one-time layout on inflate, then the open or closed size,
         * then either a loading row or a full row. A loading row shows only the loader with a
         * closed toolbar; a full row gets edit controls, photo, texts and a toolbar chosen by
         * state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject contact = getItem(position);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item, null);
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 600, 80);
                ViewGroup container = (ViewGroup)convertView.findViewById(R.id.list_item_body_container);
                setMargin(container, 10, 10, 10, 10);
                View bodyView = getLayoutInflater().inflate(R.layout.list_item_contact, null);
                setSize((ViewGroup)bodyView.findViewById(R.id.conversation_icon), 74, 74);
                container.addView(bodyView);
                AppLabel label = (AppLabel)bodyView.findViewById(R.id.conversation_contact_name);
                label.setLabelKey(HomeUiMyContactsActivity.this, "", AppLabel.AppLabelStyle.AppLabelStyleContactName);
                label.setup(HomeUiMyContactsActivity.this);
                label = (AppLabel)bodyView.findViewById(R.id.conversation_messate_text);
                label.setLabelKey(HomeUiMyContactsActivity.this, "", AppLabel.AppLabelStyle.AppLabelStyleContactDescription);
                label.setup(HomeUiMyContactsActivity.this);
                setFrame((ViewGroup)bodyView.findViewById(R.id.conversation_contact_image_container), 14, 14, 72, 72);
                setMargin((ViewGroup)convertView.findViewById(R.id.conversation_contact_info_container), 10, 0, 10, 0);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_btn_minus_container), 14, 0, 46, 116);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_btn_delete_container), 400, 8, 200, 100);
                // Each inflated row gets a delete button that starts hidden.
                AppButton btn = UIUtils.addBtn(HomeUiMyContactsActivity.this, R.drawable.btn_red, (ViewGroup)convertView.findViewById(R.id.conversation_btn_delete_container), "myconversation_page_list_btn_1", 0, 8, 150, 100);
                btn.setVisibility(View.GONE);
                ViewGroup btnTextContainer = (ViewGroup)convertView.findViewById(R.id.app_btn_text_container);
                btnTextContainer.setVisibility(View.GONE);

            }
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps on rows do nothing in edit mode, so picking and deleting does not also
                    // expand rows.
                    if (!findViewById(R.id.header_btn1).isSelected()) {
                        if(openItemPosition == position) {
                            listItemClicked(v, true);
                            openItemPosition = -1;
                            openedView = null;
                        }
                        else {
                            if(openItemPosition != -1 && (myContactsList.getFirstVisiblePosition() <= openItemPosition) && (myContactsList.getLastVisiblePosition() >= openItemPosition)) {
                                listItemClicked(openedView, true);
                            }
                            listItemClicked(v, false);
                            openedView = v;
                            openItemPosition = position;
                        }
                    }
                }
            });

            final ViewGroup loader = (ViewGroup)convertView.findViewById(R.id.pb_loader_container);
            setSize(loader, 600, 116);
            if(openItemPosition == position) {
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_body), 600, 144);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 14, 14, 100, 100);
                setMargin((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 0, 0, 0, 0);
            }
            else {
                setSize((ViewGroup)convertView.findViewById(R.id.list_item_body), 600, 116);
                setFrame((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 14, 14, 72, 72);
                setMargin((ViewGroup)convertView.findViewById(R.id.list_item_toolbar), 0, 0, 0, -80);
            }
            
            // Table rows have no loading key, so getBoolean throws and the default false stands;
            // only pending rows set it to true.
            boolean loadingBar = false;
            try {
				loadingBar = contact.getBoolean("loading");
			} catch (JSONException e1) {
			}
            
            if(loadingBar){
            	
            	loader.setVisibility(View.VISIBLE);
            	ViewGroup toolbar = (ViewGroup) convertView.findViewById(R.id.list_item_toolbar);
            	// Loading rows keep the toolbar closed whatever openItemPosition says, since they
            	// have no buttons to show.
            	setMargin(toolbar,0,0,0,-80);
                setPadding(convertView.findViewById(R.id.list_item_main_container), 20, position==0 ? 25 : 5, 20, position==this.getCount()-1 ? 25 : 5);
            	
            }
            else{
            	loader.setVisibility(View.GONE);
                final ViewGroup btnTextContainer = (ViewGroup)convertView.findViewById(R.id.app_btn_text_container);
                
                final View button = convertView.findViewById(R.id.app_btn); 
                // Deleting sets state -1 in the table and informs the friend-list and conversation
                // screens through broadcasts. It then drops the XMPP friendship, sends the peer
                // the fixed //friend reject: message, unpicks the uid and redraws the list.
                button.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        try {
                            log("delete contact " + contact.getString("uid"));
                            // state = -1 instead of 0, so that later contact queries do not find this contact
                            db().exec("update contacts set state = -1 where uid = ?", new Object[]{contact.getString("uid")});
                            sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
                            Intent filter = new Intent();
                            filter.setAction("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST");
                            sendBroadcast(filter);

                            // The table update and broadcasts come before the XMPP calls, so they
                            // stay in effect if those calls throw.
                            service.removeFriendship(contact.getString("uid"));
                            service.sendMessage(contact.getString("uid"), "//friend reject:");
                            selectedUids.remove(contact.getString("uid"));
                            // Refresh immediately
                            refreshPersonalContacts();
                        }
                        catch(Exception e) {
                            error(e);
                        }
                    }
                });

                tempView = convertView.findViewById(R.id.conversation_btn_minus);
                // Outside edit mode the toggle, the delete button and its label are hidden and the
                // image has a left margin of 14. In edit mode the margin grows to 70 to make room
                // for the toggle.
                if(minusBtnVisible == 0) {
                    tempView.setSelected(false);
                    tempView.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    btnTextContainer.setVisibility(View.GONE);
                    setMargin((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 14, 14, 0, 0);
                }
                else {
                    tempView.setVisibility(View.VISIBLE);
                    // selectedUids holds the chosen contacts, so a refresh that shifts the rows
                    // keeps the choice on them.
                    tempView.setSelected(selectedUids.contains(contact.optString("uid")));
                    if(tempView.isSelected()) {
                        button.setVisibility(View.VISIBLE);
                        btnTextContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        button.setVisibility(View.GONE);
                        btnTextContainer.setVisibility(View.GONE);
                    }
                    setMargin((ViewGroup)convertView.findViewById(R.id.conversation_contact_image_container), 70, 14, 0, 0);
                }
                // The toggle flips its own selected state and keeps selectedUids and the delete
                // button in step with it.
                tempView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());
                        if(v.isSelected()) {
                            selectedUids.add(contact.optString("uid"));
                            button.setVisibility(View.VISIBLE);
                            btnTextContainer.setVisibility(View.VISIBLE);
                        }
                        else {
                            button.setVisibility(View.GONE);
                            btnTextContainer.setVisibility(View.GONE);
                            selectedUids.remove(contact.optString("uid"));
                        }
                    }
                });
                if(openItemPosition != position) {
                    fadeOut(convertView.findViewById(R.id.conversation_icon_1), 0);
                    fadeIn(convertView.findViewById(R.id.conversation_icon_2), 0);
                }
                else {
                    fadeOut(convertView.findViewById(R.id.conversation_icon_2), 0);
                    fadeIn(convertView.findViewById(R.id.conversation_icon_1), 0);
                }
                
                // The photo is set only when the XMPP service exists and reports itself
                // initialized.
                final ContactImage contactImage = (ContactImage)convertView.findViewById(R.id.conversation_contact_image);
                try {
                	service = getApp().getXmppService();
                	if(service != null && service.isInitialized()){
                		contactImage.setImageBitmap(getApp().getUserPhoto(contact.getString("uid")));
                	}
                } catch(Exception e) {
                    error(e);
                }

                final AppLabel label = (AppLabel)convertView.findViewById(R.id.conversation_contact_name);
                final AppLabel messageText = (AppLabel)convertView.findViewById(R.id.conversation_messate_text);
                // name and status come from the table row, or from refreshUser for a row that was
                // pending.
                try {
                    label.setText(contact.getString("name"));
                    messageText.setText(contact.getString("status"));
                } catch (Exception e) {
                    error(e);
                }
                if(openItemPosition == position) {
                    messageText.setVisibility(View.VISIBLE);
                }
                else {
                    messageText.setVisibility(View.INVISIBLE);
                }
                
                setPadding(convertView.findViewById(R.id.list_item_main_container), 20, position==0? 25: 5, 20, position==this.getCount()-1 ? 25 : 5);

                ViewGroup toolbar = (ViewGroup)convertView.findViewById(R.id.list_item_toolbar);
                // A missing state is reported and the row is treated as state 2, so it gets the
                // call and chat buttons.
                int contactState = 2;
                try {
                    contactState = contact.getInt("state");
                } catch (JSONException e) {
                    error(e);
                    log("missing 'state' parameter, contact supposed friends");
                }

                toolbar.removeAllViews();
                // State 3 rows get a text label on the disabled toolbar background instead of
                // buttons. All other rows get call and chat buttons at x 0 and 312.
                if (contactState == 3)
                {
                    AppLabel label2 = new AppLabel(HomeUiMyContactsActivity.this, null);
                    label2.setLabelKey(HomeUiMyContactsActivity.this, "mycontacts_page_personal_contacts_label_1", AppLabel.AppLabelStyle.AppLabelStyleMessageBody);
                    label2.setup(HomeUiMyContactsActivity.this);
                    toolbar.addView(label2);
                    toolbar.setBackgroundResource(R.drawable.list_item_toolbar_bg_disabled);
                }
                else
                {
                    AppButton btn = addBtn(0, toolbar, "mycontacts_page_personal_contacts_btn_3", 0, 0 );
                    setSize((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 44, 44);
                    setMargin((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 0, 0, 10, 0);
                    ((ImageView)btn.getContainer().findViewById(R.id.app_btn_icon)).setBackgroundResource(R.drawable.btn_icon_call);
                    try {
                        final String uid = contact.getString("uid");
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The call and chat buttons both ignore taps in edit mode. Here
                                // the call goes to the uid directly, with no prefix, unlike the
                                // service list.
                                if(!findViewById(R.id.header_btn1).isSelected()) {
                                    try {
                                        makeCall(uid);
                                    }
                                    catch(Exception e) {
                                        error(e);
                                    }
                                }
                            }
                        });
                    }
                    catch(JSONException e) {
                        error(e);
                    }

                    btn = addBtn(0, toolbar, "mycontacts_page_personal_contacts_btn_4", 312, 0 );
                    setSize((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 44, 44);
                    setMargin((ViewGroup)btn.getContainer().findViewById(R.id.app_btn_icon_container), 0, 0, 10, 0);
                    ((ImageView)btn.getContainer().findViewById(R.id.app_btn_icon)).setBackgroundResource(R.drawable.btn_icon_chat);
                    try {
                        final String uid = contact.getString("uid");
                        final String name = contact.getString("name");
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!findViewById(R.id.header_btn1).isSelected()) {
                                    // Opens the chat screen's ChatFragment for this contact,
                                    // passing the uid and name read at bind time.
                                    startActivity(new Intent(HomeUiMyContactsActivity.this, ChatVoipActivity.class).putExtra("fragment", ChatFragment.class).putExtra("userId", uid).putExtra("name", name));
                                }
                            }
                        });
                    }
                    catch(JSONException e) {
                        error(e);
                    }
                    toolbar.setBackgroundResource(R.drawable.list_item_toolbar_bg);
                }
            }
            return convertView;
        }
    }

}
