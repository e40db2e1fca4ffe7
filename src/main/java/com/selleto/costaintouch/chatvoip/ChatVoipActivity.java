/*
 * Runs the chat and VoIP screen: a four-button tab bar switches between conversation,
 * personal-contact and Costa-contact fragments, all kept in one container under TAG_FRAGMENT,
 * while the third button opens PadActivity. Connection callbacks and broadcast receivers find
 * whichever fragment is showing and forward events to it only if it has the right type. On
 * connect, the activity imports registered users from the web service, matches them by trailing
 * digits against address-book numbers and moves contact states forward through the XMPP service.
 * It also polls the server for missed calls and stores them as chat rows.
 */
package com.selleto.costaintouch.chatvoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.AppLauncher;
import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.DialogActivity;
import com.selleto.costaintouch.PadActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.costaintouch.SettingsActivity;
import com.selleto.costaintouch.SipXmppActivity;
import com.selleto.costaintouch.WsCallTask;
import com.selleto.costaintouch.chatvoip.fragments.AddContactListFragment;
import com.selleto.costaintouch.chatvoip.fragments.ChatFragment;
import com.selleto.costaintouch.chatvoip.fragments.ChatVoipFragment;
import com.selleto.costaintouch.chatvoip.fragments.ConversationFragment;
import com.selleto.costaintouch.chatvoip.fragments.CostaContactListFragment;
import com.selleto.costaintouch.chatvoip.fragments.PersonalContactListFragment;
import com.selleto.costaintouch.chatvoip.fragments.SearchContactFragment;
import com.selleto.costaintouch.xmpp.XmppService;
import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.CallBack;
import com.normetix.costa.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatVoipActivity extends SipXmppActivity implements ChatVoipListener {

    public static final String REFRESH_CONVERSATION_LIST = "com.selleto.costaintouch.REFRESH_CONVERSATION_LIST";
    public static final String REFRESH_CONTACTS_RECEIVER = "com.selleto.costaintouch.MY_CONTACTS_RECEIVER";
    public static final String REFRESH_COSTA_CONTACTS_LABEL = "com.selleto.costaintouch.REFRESH_COSTA_CONTACTS_LABEL";

    /**
     * Minimum gap in milliseconds (three minutes) between two cached contact imports;
     * importContact(true) skips the import when the last one is newer than this.
     */
    private final int MIN_TIME_IMPORT_CONTACT = 180000;

    /**
     * Tab whose button is drawn highlighted. setupTabbar never stores 3 here, so opening the pad
     * leaves the previous tab marked.
     */
    protected int selectedTab = 0;

    @Override
    public void onLoad() {

    }

    /**
     * When isCosta() is true, the right header menu opens or closes with a 500 ms fade. Otherwise
     * the same button opens SettingsActivity.
     */
    @Override
    public void onHeaderBtn2(View view) {
        if (isCosta()) {
            super.onHeaderBtn2(view);
            isMenuOpen = !isMenuOpen;
            setMenuHeaderRightUiVisibility(500);
        } else {
            Intent act = new Intent(this, SettingsActivity.class);
            startActivity(act);
        }
    }

    /**
     * Called through initNetworkStatus at creation and by the connection layer. Work runs in this
     * order: cached contact import, status UI, XMPP display name, user photo, Wi-Fi sleep warning,
     * then the delayed missed-call check.
     */
    @Override
    public void onConnected() {
        Log.v("sipmylog", "ChatVoipActivity onConnected");
        importContact(true);
        updateNetworkStatusUI(true);
        // A failure while pushing the profile name is only logged, so the photo load and later
        // steps still run.
        try {
            getApp().getXmppService().updateName(getApp().getString_UserProfileData_name());
        } catch (Exception ex) {
            error(ex);
        }

        loadUserPhoto(true);
        // The Wi-Fi sleep dialog opens only when the app reports Wi-Fi will sleep and the warning
        // was not shown before.
        if (getApp().wifiWillSleep()) {
            // Show dialog only if it has not been already shown.
            if (!getApp().wifiWarningAlreadyShown()) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextWifiSleep);
                startActivity(intent);
            }
        }

        // Ask the server for missed calls at most once a minute
        AbstractTask task = new AbstractTask() {
            public void execute() throws Exception {
                // lastMissedCallRequest starts at 0, so the first connect always passes. For
                // example, a reconnect 40000 ms after a request is skipped, and one 70000 ms after
                // it queries again.
                if (System.currentTimeMillis() - lastMissedCallRequest > 60000) {
                    lastMissedCallRequest = System.currentTimeMillis();
                    checkMissingCall();
                }
            }
        };
        // The check is scheduled 1000 ms after connecting, not run inline.
        setTimeout(task, 1000);

    }

    /**
     * Time in milliseconds of the last missed-call query. It is shared by every task that
     * onConnected schedules and feeds the one-minute throttle.
     */
    private long lastMissedCallRequest = 0;

    /**
     * Asks the web service for incoming calls missed by this device, identified by auth token,
     * URL-encoded device name and MAC address. The reply is parsed asynchronously in onValidJSON.
     */
    private void checkMissingCall() {
        Log.d("sip", "Missing call from server");
        //check for missing calls.
        try {
            String url = getApp().getUrl("GetIncomingCallsList?authToken="
                    + getApp().getString_UserData_AuthToken() + "&model="
                    + getApp().encodeData(getApp().getDeviceName())
                    + "&deviceId="
                    + getApp().encodeData(getApp().getMacAddress()));
            getApp().exec(this, new WsCallTask(this, url) {

                @Override
                public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws Exception {
                    // Any error code other than Success leaves the chat table untouched.
                    if (errorCode == RegistrationActivity.ErrorCodes.Success) {
                        JSONArray missingCallList = dataArrayJSON;
                        Log.d("sip", "Missing call from server data");
                        for (int i = 0; i < missingCallList.length(); i++) {
                            JSONObject callItem = missingCallList.getJSONObject(i);
                            String caller = callItem.getString("Caller");
                            JSONObject user = db().getContact(caller);
                            String callTimestamp = callItem.getString("TimestampDateTimeString");
                            Log.d("sip", "Missed: " + callTimestamp);
                            String prefix = getApp().getConfiguration().getString("externalCallPrefix");
                            // A row is stored only for callers that are already local contacts or
                            // whose number starts with the configured external-call prefix. Other
                            // callers are skipped silently.
                            if (user != null || caller.startsWith(prefix)) {
                                // Bind values in order: uid and timestamp from the reply, the
                                // fixed message key "history_missed_call", and the caller again
                                // for the rid subquery.
                                String params[] = new String[]{caller, callTimestamp, "history_missed_call", callItem.getString("Caller")};
                                // Inserts a chat row of type 5 with state 0. Its rid copies the
                                // highest rid already stored for that caller's uid.
                                getApp().getDb().query("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,5,0,(select max(rid) as maxrid from chat where uid = ?))", params);
                                Intent filter = new Intent();
                                // Sent once per inserted row. refreshReceiver in this activity
                                // reloads the list if ConversationFragment is showing.
                                filter.setAction(REFRESH_CONVERSATION_LIST);
                                sendBroadcast(filter);
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception ex) {
                    error(ex);
                }
            });
        } catch (JSONException ex) {
            error(ex);
        }
    }

    /**
     * The {@link BroadcastReceiver} that refresh the UI when a new chat message
     * is received.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The lookup uses TAG_FRAGMENT, the tag every switchFragment call uses, so it always
            // returns the fragment currently in the container.
            ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f instanceof ConversationFragment) {
                ((ConversationFragment) f).refreshConversations();
            }
        }
    };

    /**
     * The {@link BroadcastReceiver} that refresh the costa contacts label when
     * a new request for a contact is received.
     */
    private BroadcastReceiver costaContactsRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is dropped unless CostaContactListFragment is showing.
            ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f instanceof CostaContactListFragment) {
                ((CostaContactListFragment) f).refreshCostaContacts();
            }
        }
    };


    /**
     * Address-book numbers with digits only, filled by importContact. userReceiver hands this list
     * to manageMyContact, so it stays null until an import succeeds.
     */
    private ArrayList<String> aContacts;
    /**
     * Handles GET_USER_DATA broadcasts whose "userId" extra names a user. It updates that
     * contact's state and refreshes the add-contact fragment if that fragment is showing.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String currentUser = intent.getStringExtra("userId");
            log("userReceiver=" + currentUser);
            // Keeps only the part before '@'. For example, "393471234567@host" becomes
            // "393471234567", the form used for contact uids.
            int separator_idx = currentUser.indexOf("@");
            if (separator_idx >= 0) {
                try {
                    currentUser = currentUser.substring(0, separator_idx);
                } catch (Exception ex) {
                    error(ex);
                }
            }
            manageMyContact(aContacts, currentUser);
            ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f instanceof AddContactListFragment) {
                ((AddContactListFragment) f).manageAddContactReceiver(currentUser);
            }
        }
    };

    /**
     * Fires on UPDATE_CHAT_INTENT and reloads the message list, but only while ChatFragment is in
     * the container.
     */
    private BroadcastReceiver updateChat = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (f instanceof ChatFragment) {
                ((ChatFragment) f).updateList();
            }
        }
    };
    public static final String UPDATE_CHAT_INTENT = "com.selleto.costaintouch.UPDATE_CHAT_INTENT";
    public static final String GET_USER_DATA = "com.selleto.costaintouch.GET_USER_DATA";
    public static final String TAG_FRAGMENT = "CHATVOIP_ACTIVITY";

    /**
     * The SIP service is bound through an action string and the XMPP service through its class.
     * The connection objects come from the superclass. BIND_AUTO_CREATE starts either service if
     * it is not already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent("com.normetix.costa.service.SipService"), sipConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, XmppService.class), xmppConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tells the visible fragment first, then switches the header to the disconnected look.
     */
    @Override
    public void onDisconnected() {
        Log.v("sipmylog", "ChatVoipActivity onDisconnected ");
        Log.d("xmpp", "onDisconnected in subclass");
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onDisconnected();
        }
        updateNetworkStatusUI(false);
        Log.d("xmpp", "onDisconnected after updatenetwork class");
    }

    // -----------------------------------------------------------------------------------------------
    //
    // On create: it will show a ChatVoipFragment
    //
    // -----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("sipmylog", "ChatVoipActivity onCreate");
        // Calls the superclass first so the app object is ready before sipPreferences is created
        // lazily, once for the whole app.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatvoip_activity);
        if (getApp().sipPreferences == null) {
            getApp().sipPreferences = new PreferencesProviderWrapper(this);
        }
        isChatWarningMenuEnabled = false;
        setHeader("MyCostaMobile_Dashboard_ChatAndVoip", 0, R.drawable.ico_menu, true);
        // Frames use a 640-pixel-wide layout. The 96-pixel header sits on top, the tab bar takes y
        // 96 to 192, and the fragment container fills the remaining 960 pixels.
        setFrame(R.id.chatvoipFragmentContainer, 0, 192, 640, 960);
        ViewGroup stage = (ViewGroup) findViewById(R.id.tabbarHeader);
        setFrame(stage, 0, 96, 640, 96);
        // The four buttons are each 160 pixels wide at x 0, 160, 320 and 480, which fills the
        // 640-pixel bar. Only the last one has no right separator.
        tabbar1 = addTabbarBtn(stage, "chatvoip_submenu_page1", 0, 0, 160, 96, false, true, new CallBack() {

            public boolean execute(Object... params) throws RuntimeException {
                setupTabbar(1);
                return false;
            }
        });
        tabbar2 = addTabbarBtn(stage, "chatvoip_submenu_page2", 160, 0, 160, 96, false, true, new CallBack() {

            public boolean execute(Object... params) throws RuntimeException {
                setupTabbar(2);
                return false;
            }
        });
        tabbar3 = addTabbarBtn(stage, "chatvoip_submenu_page3", 320, 0, 160, 96, false, true, new CallBack() {
            public boolean execute(Object... params) throws RuntimeException {
                setupTabbar(3);
                return false;
            }
        });
        tabbar4 = addTabbarBtn(stage, "chatvoip_submenu_page4", 480, 0, 160, 96, false, false, new CallBack() {
            public boolean execute(Object... params) throws RuntimeException {
                setupTabbar(4);
                return false;
            }
        });
        // Badge for pending messages on the tab bar, 38 pixels square, drawn over the first
        // button's icon area.
        setFrame(R.id.chat_warning_tabbar_content, 35, 106, 38, 38);
        AppLabel chatWarningLabel = (AppLabel) findViewById(R.id.chat_warning_tabbar);
        chatWarningLabel.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelChatWarningMenu);
        chatWarningLabel.setup(this);
        // The "tab" extra selects the starting tab and defaults to 1, conversations. A value of 3
        // would launch PadActivity straight away.
        setupTabbar(getIntent().getIntExtra("tab", 1));
        // A home screen may ask for one fragment, with its arguments (ChatFragment: "userId", "name").
        if (getIntent().hasExtra("fragment")) {
            // Runs after setupTabbar, so a requested fragment replaces the one the tab just
            // installed while the tab highlight stays. Only the five classes known to
            // switchFragment(Class, Bundle) take effect.
            switchFragment((Class) getIntent().getSerializableExtra("fragment"), getIntent().getExtras());
        }
        // Calls onConnected or onDisconnected at once, so contact import and the missed-call check
        // can start before the receivers below are registered.
        initNetworkStatus();

        //Broadcast manage
        registerReceiver(refreshReceiver, new IntentFilter(REFRESH_CONVERSATION_LIST));
        registerReceiver(costaContactsRefreshReceiver, new IntentFilter(REFRESH_COSTA_CONTACTS_LABEL));
        registerReceiver(userReceiver, new IntentFilter(GET_USER_DATA));
        registerReceiver(updateChat, new IntentFilter(UPDATE_CHAT_INTENT));
        // Incoming-message broadcasts can arrive off the UI thread, so the badge update is posted
        // with runOnUiThread.
        messageIncomingReceiverCP = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        onUpdateChatWarning();
                    }
                });
            }
        };
        registerReceiver(messageIncomingReceiverCP, new IntentFilter(MESSAGE_INCOMING_INTENT_CP));

    }

    /**
     * The right header menu is rebuilt every time the activity returns to the front.
     */
    public void onResume() {
        super.onResume();
        setupMenuHeaderRight();
    }

    protected void onDestroy() {
        // All five receivers share one try block. If one unregister call throws, those after it
        // are skipped, and super.onDestroy still runs.
        try {
            unregisterReceiver(refreshReceiver);
            unregisterReceiver(costaContactsRefreshReceiver);
            unregisterReceiver(userReceiver);
            unregisterReceiver(updateChat);
            unregisterReceiver(messageIncomingReceiverCP);
        } catch (Exception ex) {
            error(ex);
        }
        super.onDestroy();
    }

    // -----------------------------------------------------------------------------------------------
    //
    // Below the header there is a Tabbar with several buttons that
    // will handle the way to switch between different fragments or activities
    //
    // -----------------------------------------------------------------------------------------------
    private ViewGroup tabbar1;
    private ViewGroup tabbar2;
    private ViewGroup tabbar3;
    private ViewGroup tabbar4;

    /**
     * Recolors all four buttons, then runs the action for the pressed button. Tab 3 is an action
     * rather than a state, so selectedTab keeps its old value for it.
     */
    public void setupTabbar(int selectedTabbar) {
        if (selectedTabbar != 3) {
            selectedTab = selectedTabbar;
        }
        tabbar1.setBackgroundColor(getResources().getColor(selectedTab == 1 ? R.color.bg_header_yellow : R.color.bg_header_blue));
        tabbar2.setBackgroundColor(getResources().getColor(selectedTab == 2 ? R.color.bg_header_yellow : R.color.bg_header_blue));
        tabbar3.setBackgroundColor(getResources().getColor(selectedTab == 3 ? R.color.bg_header_yellow : R.color.bg_header_blue));
        tabbar4.setBackgroundColor(getResources().getColor(selectedTab == 4 ? R.color.bg_header_yellow : R.color.bg_header_blue));
        ((ImageView) tabbar1.findViewById(R.id.tabbar_btn_icon)).setImageResource(selectedTab == 1 ? R.drawable.tab_chat_on : R.drawable.tab_chat_off);
        ((ImageView) tabbar2.findViewById(R.id.tabbar_btn_icon)).setImageResource(selectedTab == 2 ? R.drawable.tab_contact_on : R.drawable.tab_contact_off);
        ((ImageView) tabbar3.findViewById(R.id.tabbar_btn_icon)).setImageResource(selectedTab == 3 ? R.drawable.tab_cabina_on : R.drawable.tab_cabina_off);
        ((ImageView) tabbar4.findViewById(R.id.tabbar_btn_icon)).setImageResource(selectedTab == 4 ? R.drawable.tab_costa_on : R.drawable.tab_costa_off);

        ((AppLabel) tabbar1.findViewById(R.id.tabbar_btn_text)).setAppLabelStyle(selectedTab == 1 ? AppLabel.AppLabelStyle.AppLabelTabbarOn : AppLabel.AppLabelStyle.AppLabelTabbarOff);
        ((AppLabel) tabbar1.findViewById(R.id.tabbar_btn_text)).setup(this);
        ((AppLabel) tabbar2.findViewById(R.id.tabbar_btn_text)).setAppLabelStyle(selectedTab == 2 ? AppLabel.AppLabelStyle.AppLabelTabbarOn : AppLabel.AppLabelStyle.AppLabelTabbarOff);
        ((AppLabel) tabbar2.findViewById(R.id.tabbar_btn_text)).setup(this);
        ((AppLabel) tabbar3.findViewById(R.id.tabbar_btn_text)).setAppLabelStyle(selectedTab == 3 ? AppLabel.AppLabelStyle.AppLabelTabbarOn : AppLabel.AppLabelStyle.AppLabelTabbarOff);
        ((AppLabel) tabbar3.findViewById(R.id.tabbar_btn_text)).setup(this);
        ((AppLabel) tabbar4.findViewById(R.id.tabbar_btn_text)).setAppLabelStyle(selectedTab == 4 ? AppLabel.AppLabelStyle.AppLabelTabbarOn : AppLabel.AppLabelStyle.AppLabelTabbarOff);
        ((AppLabel) tabbar4.findViewById(R.id.tabbar_btn_text)).setup(this);

        // The switch uses the argument, not selectedTab. Any value outside 1 to 4 only repaints
        // the buttons.
        switch (selectedTabbar) {
            case 1: {
                ConversationFragment f = new ConversationFragment();
                switchFragment(f);
                // Hide the warning message.
                fadeOut(findViewById(R.id.chat_warning_tabbar_content), 500);
            }
            break;
            case 2: {
                PersonalContactListFragment personalFragment = new PersonalContactListFragment();
                switchFragment(personalFragment);
                //Update the warning message if necessary;
                updatePendingMessageUI((AppLabel) findViewById(R.id.chat_warning_tabbar), findViewById(R.id.chat_warning_tabbar_content));
            }
            break;
            case 3: {

                // Users of the Beeper type get a popup instead of the pad.
                if (getApp().IsBeeper()) {
                    Log.w("BEEPER", "Pad activity disabled for Beeper usertype");
                    getApp().ShowPopupDisabledForBeeperUsers(this);
                } else {
                    Intent i = new Intent(this, PadActivity.class);
                    startActivity(i);
                }
            }
            break;
            case 4: {
                CostaContactListFragment costaFragment = new CostaContactListFragment();
                switchFragment(costaFragment);

                //Update the warning message if necessary;
                updatePendingMessageUI((AppLabel) findViewById(R.id.chat_warning_tabbar), findViewById(R.id.chat_warning_tabbar_content));
            }
            break;
        }
    }

    /**
     * replace() removes whatever fragment holds the container and tags the new one TAG_FRAGMENT,
     * so at most one fragment with this tag exists. Every lookup in the activity relies on this.
     */
    private void switchFragment(Fragment f) {
        Log.v("sipmylog", "ChatVoipActivity switchFragment");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chatvoipFragmentContainer, f, TAG_FRAGMENT)
                .commit();
    }

    /**
     * The Wi-Fi header container acts as a retry button while disconnected. The connection state
     * is read once here and passed both to the UI update and to the matching callback.
     */
    private void initNetworkStatus() {
        boolean isAppConnected = getApp().isConnected();
        updateNetworkStatusUI(isAppConnected);


        findViewById(R.id.header_btn_wifi_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                retryConnect();
            }
        });

        if (isAppConnected) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

     /*
     * Update UI icon and label for chat and Wifi based on connections status
     */

    private void updateNetworkStatusUI(final boolean isAppConnected) {
        // Posted to the UI thread because onConnected and onDisconnected may be called from
        // service threads.
        runOnUiThread(new Runnable() {

            public void run() {

                Log.d(TAG_FRAGMENT, "updateNetworkStatusUI wsstatus=" + getApp().getWSServiceStatus() + " connected=" + isAppConnected);
                TextView wifiText = ((TextView) findViewById(R.id.chatvoip_menu_wifi_text));
                String online = getApp().tr("chat_voip_online");
                String reconnect = getApp().tr("chat_voip_connect");
                // The Wi-Fi indicator shows only while the web-service status is WSOnBoard.
                // Connected shows a green "online" label and hides the retry button. Disconnected
                // shows a red "connect" label and the retry button. Any other status hides both.
                if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
                    //chat and wifi button are enabled
                    ((TextView) findViewById(R.id.wifi_reconnect_text)).setText
                            (getApp().tr("chat_voip_reconnect"));
                    if (isAppConnected) {
                        findViewById(R.id.header_btn_wifi_container).setVisibility(View.GONE);
                        wifiText.setText(online);
                        wifiText.setTextColor(getResources().getColor(R.color.bg_btn_green));
                        wifiText.setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.chatvoip_menu_wifi)).setImageResource(R.drawable.wifi_connect);
                    } else {
                        findViewById(R.id.header_btn_wifi_container).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.chatvoip_menu_wifi)).setImageResource(R.drawable.wifi_disconnect);
                        findViewById(R.id.chatvoip_menu_wifi_text).setVisibility(View.VISIBLE);
                        wifiText.setText(reconnect);
                        wifiText.setTextColor(getResources().getColor(R.color.bg_btn_red));
                        wifiText.setVisibility(View.VISIBLE);
                    }
                } else {
                    //WifiIcon and label disabled
                    findViewById(R.id.header_btn_wifi_container).setVisibility(View.GONE);
                    wifiText.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.chatvoip_menu_wifi)).setImageDrawable(null);
                }
            }
        });
    }

    /**
     * Inflates one tab button and places it in the given parent. The 60-pixel icon is centred
     * vertically: with h = 96 it sits at y = (96 - 60) / 2 = 18. The label takes the rest of the
     * width less 5 pixels, so w = 160 gives a 95-pixel label starting at x = 60.
     */
    @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
    public ViewGroup addTabbarBtn(ViewGroup parent, String labelKey, int x, int y, int w, int h, boolean leftSeparatorVisible, boolean rightSeparatorVisible, final CallBack onClick) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.tabbar_btn, null);
        parent.addView(viewGroup);
        setFrame((ViewGroup) viewGroup.findViewById(R.id.tabbar_btn_container), x, y, w, h);
        setFrame((ViewGroup) viewGroup.findViewById(R.id.tabbar_btn_icon_container), 0, (h - 60) / 2, 60, 60);
        setFrame((ViewGroup) viewGroup.findViewById(R.id.tabbar_btn_text_container), 60, 0, w - 60 - 5, h);

        AppLabel label = (AppLabel) viewGroup.findViewById(R.id.tabbar_btn_text);
        label.setLabelKey(this, labelKey, AppLabel.AppLabelStyle.AppLabelTabbarOff);
        label.setup(this);
        if (leftSeparatorVisible) {
            viewGroup.findViewById(R.id.tabbar_separator_left).setVisibility(View.VISIBLE);
        }
        if (rightSeparatorVisible) {
            viewGroup.findViewById(R.id.tabbar_separator_right).setVisibility(View.VISIBLE);
        }

        if (onClick != null) {
            viewGroup.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The callback's boolean result is ignored, since the click has nowhere to
                    // report it.
                    onClick.execute();
                }
            });
        }

        return viewGroup;
    }

    // -----------------------------------------------------------------------------------------------
    //
    // GUI callbacks
    //
    // -----------------------------------------------------------------------------------------------
    @Override
    public void onMissedCall() {
        // The GUI callbacks below all forward to the fragment in the container, and drop the event
        // when no fragment is attached yet.
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onMissedCall();
        }
    }

    @Override
    public void onUpdateChatWarning() {
        if (isMenuOpen) {
            updatePendingMessageUI((AppLabel) findViewById(R.id.chat_warning_menu_content_text), findViewById(R.id.chat_warning_menu_content));
        } else if (isChatWarningMenuEnabled) {
            updatePendingMessageUI((AppLabel) findViewById(R.id.header_chat_warning), findViewById(R.id.header_chat_warning_container));
        }
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // The tab-bar badge is refreshed on every fragment except conversations, matching the
        // fade-out in setupTabbar case 1.
        if (f != null && !(f instanceof ConversationFragment)) {
            updatePendingMessageUI((AppLabel) findViewById(R.id.chat_warning_tabbar), findViewById(R.id.chat_warning_tabbar_content));
        }
    }

    @Override
    public void onIncomingMessage(String userId, String message, String messageUID, Date messageTimestamp) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onIncomingMessage(userId, message, messageUID, messageTimestamp);
        }
    }

    @Override
    public void onIncomingFriendshipRequest(String userId) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onIncomingFriendshipRequest(userId);
        }
    }

    @Override
    public void onUserCardChanged(String userId, JSONObject data) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onUserCardChanged(userId, data);
        }
    }

    @Override
    public void onUserStatusChanged(String userId, boolean online, String status) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onUserStatusChanged(userId, online, status);
        }
    }

    @Override
    public void onFriendshipRequestAccepted(String userId) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onFriendshipRequestAccepted(userId);
        }
    }

    @Override
    public void onFriendshipRequestRejected(String userId) {
        ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (f != null) {
            f.onFriendshipRequestRejected(userId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed by returning true. All other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    //Import registered users from the web service and match them with the address book

    public void importContact(boolean cache) {
        long lastImport = getApp().getLastImportContactsMillis();
        Log.d("contacts", "Importing contacts from on load");
        if (cache
                && lastImport != -1
                && (lastImport <= 0 || ((System.currentTimeMillis() - lastImport) < MIN_TIME_IMPORT_CONTACT))) {
            Log.d("contacts", "Using cached results");
        } else {
            Log.d("contacts", "Time expired or cache is not enabled");
            if (getApp().IsBeeper()) {
                Log.w("contacts", "Contacts import disabled for beeper");
            } else {
                Log.d("contacts", "Import contacts");
                // The timestamp is stored before the request goes out, so a second call within
                // three minutes is skipped even while this one is still running.
                getApp().setLastImportContactsMillis(System.currentTimeMillis());
                fadeIn(findViewById(R.id.spinner), 500);
                getApp().exec(this, new WsCallTask(this, getApp().getUrl("GetRegisteredUsersList")) {

                    public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws Exception {
                        long time = System.currentTimeMillis();
                        if (errorCode == RegistrationActivity.ErrorCodes.Success) {
                            JSONArray contacts = dataArrayJSON;
                            log("web server number retrieved=" + contacts.length());
                            // Load the address book just once before the loop!
                            aContacts = loadNumberFromContacts();
                            //verify that user retrieved from ws not in local contacts are to update to expire state
                            verifyExpiredUser(contacts);
                            for (int i = 0; i < contacts.length(); i++) {
                                JSONObject contact = contacts.getJSONObject(i);
                                // Server ids are country code followed by number, for example "39"
                                // + "3471234567" = "393471234567". This is the same form as
                                // contact uids.
                                String user = contact.getString("CountryCode") + contact.getString("PhoneNumber");
                                //verify that a contact is present in app contacts
                                boolean trovato = searchContact(aContacts, user);

                                // Skips server users missing from the address book, and the
                                // device's own user id.
                                if (trovato && !user.equals(getApp().getMyUserId())) {

                                    try {
                                        //if not already sent a request card query and  not already exists
                                        JSONObject dbContact = getApp().getDb().getContact(user);
                                        if (dbContact == null) {
                                            //send request card contact item if not already exist
                                            log("searchContact found user" + user + " send requestCard");
                                            // Unknown users go into the pending list and a vCard
                                            // is requested. manageMyContact finishes their state
                                            // update later, when a GET_USER_DATA broadcast names
                                            // them.
                                            getApp().getPendingList().add(user);
                                            getApp().requestVCardFromServer(ChatVoipActivity.this, user);
                                        } else {
                                            // States 0 and 3 become 2 after a friendship request
                                            // is sent. State 4 becomes 2 after the incoming
                                            // request is accepted. Other states are left alone.
                                            if (dbContact.getInt("state") == 0 || dbContact.getInt("state") == 3) {
                                                log("searchContact found update contact state=2 user" + user);
                                                getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{user});
                                                getApp().getXmppService().requestFriendship(user, true);
                                                Intent intent = new Intent(
                                                        "com.selleto.costaintouch.FRIEND_LIST_INTENT");
                                                ChatVoipActivity.this.sendBroadcast(intent);
                                                getApp().getXmppService().setStatusMessage(getApp().getSharedPreferences().getString("personal_status", ""));
                                            } else if (dbContact.getInt("state") == 4) {
                                                getApp().getXmppService().acceptFriendshipRequest(user);
                                                getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{user});
                                                sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));

                                            }
                                        }
                                    } catch (Exception ex) {
                                        // The catch is inside the loop, so one bad contact does
                                        // not stop the rest of the import.
                                        error(ex);
                                    }

                                }
                            }
                            importFriendList();
                            Log.d("contacts", "Import contacts finished, now refreshing");
                            log("Time to import contacts=" + (System.currentTimeMillis() - time));
                            // The fragment refresh is posted to the UI thread because onValidJSON
                            // may not run there.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
                                    if (f instanceof PersonalContactListFragment) {
                                        ((PersonalContactListFragment) f).refreshPersonalContacts();
                                    }
                                }
                            });
                        }
                        // The spinner fades out on every reply, successful or not, and onError
                        // also hides it.
                        fadeOut(findViewById(R.id.spinner), 500);
                        Log.d("contacts", "Import contacts ended");
                    }

                    public void onError(Exception ex) {
                        error(ex);
                        fadeOut(findViewById(R.id.spinner), 500);
                    }
                });
            }
        }
    }

    /**
     * Reads every phone number in the device contacts and keeps only its digits: "+39 347-123 45"
     * becomes "3934712345". If the query returns a null cursor, the list comes back empty. Numbers
     * with no digits are added as empty strings.
     */
    public ArrayList<String> loadNumberFromContacts() {
        ArrayList<String> aContacts = new ArrayList<String>();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            String origPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String phoneNumber = "";
            //apply filter to phone number for digits only
            for (int i = 0; i < origPhoneNumber.length(); i++) {
                if (Character.isDigit(origPhoneNumber.charAt(i))) {
                    phoneNumber += origPhoneNumber.charAt(i);
                }
            }
            aContacts.add(phoneNumber);
        }
        if (cursor != null) {
            cursor.close();
        }
        return aContacts;
    }

    /**
     * Collects the server ids, then sets state -1 on every stored contact whose uid is missing
     * from them. Rows already at 0 or -1 are not checked. Any JSON or database error is logged and
     * ends the pass.
     */
    public void verifyExpiredUser(JSONArray contacts) {
        ArrayList<String> webUserId = new ArrayList<String>();
        try {
            for (int i = 0; i < contacts.length(); i++) {
                webUserId.add(contacts.getJSONObject(i).getString("CountryCode") + contacts.getJSONObject(i).getString("PhoneNumber"));
            }
            JSONArray aUser = db().query("select * from contacts where state != 0 and state !=-1");
            for (int i = 0; i < aUser.length(); i++) {
                String uid = aUser.getJSONObject(i).getString("uid");
                if (!webUserId.contains(uid)) {
                    log("Expire user with id" + uid);
                    db().exec("update contacts set state = -1 where uid = ?", new Object[]{uid});
                }
            }
        } catch (Exception ex) {
            error(ex);
        }
    }

    //@ return false if phone number is not present in contact book, true if found same number

    public boolean searchContact(ArrayList<String> aContacts, String user) {
        boolean trovato = false;
        try {
            int maxLength = getApp().getConfiguration().getInt("PhoneNumberMaxThreshold");
            int minLength = getApp().getConfiguration().getInt("PhoneNumberMinThreshold");
            for (String Ndevice : aContacts) {
                if (phoneNumberMatch(user, Ndevice, minLength, maxLength)) {
                    trovato = true;
                    break;
                }
            }
        } catch (Exception ex) {
            error(ex);
        }
        return trovato;
    }

    /**
     * Compares only the last maxLength digits of the server id. With minLength 6 and maxLength 9,
     * "393471234567" keeps "471234567" (start = 12 - 9 = 3), which matches a device "3471234567".
     * An id shorter than minLength never matches, and one shorter than maxLength is compared
     * whole.
     */
    public boolean phoneNumberMatch(String Nwebservice, String Ndevice, int minLength, int maxLength) {
        boolean trovato = false;
        if (Nwebservice.length() < minLength) {
            trovato = false; //if less than min_lenght number is different
        } else {
            //remove digit to end
            int start = Nwebservice.length() - maxLength;
            if (start < 0) {
                start = 0;
            }
            String endingDigits = Nwebservice.substring(start);
            //if number differ on last digit on maxLength long...is only a prefix
            trovato = Ndevice.endsWith(endingDigits);
        }
        return trovato;
    }

    /**
     * Asks the app for the friend list only while it reports the list as not yet imported.
     */
    public void importFriendList() {
        if (!getApp().friendListImported()) {
            getApp().getImportedFriendList();
        }
    }

    @Override
    public void switchFragment(Class fragment, Bundle extra) {
        ChatVoipFragment f = null;
        if (fragment.equals(ConversationFragment.class)) {
            f = new ConversationFragment();
        } else if (fragment.equals(PersonalContactListFragment.class)) {
            f = new PersonalContactListFragment();
        } else if (fragment.equals(AddContactListFragment.class)) {
            f = new AddContactListFragment();
        } else if (fragment.equals(ChatFragment.class)) {
            f = new ChatFragment();
        } else if (fragment.equals(SearchContactFragment.class)) {
            f = new SearchContactFragment();
        }
        // The extras become the fragment's arguments unchanged, so keys like "userId" and "name"
        // reach ChatFragment as given.
        if (f != null && extra != null) {
            f.setArguments(extra);
        }
        if (f != null) {
            switchFragment(f);
        }
    }

    /**
     * Runs for a user named by GET_USER_DATA. Only users in the pending list from importContact
     * are processed. They get the same state changes as in the import loop if their number is in
     * the address book, and then leave the pending list. The personal list refreshes for every
     * user.
     */
    public void manageMyContact(ArrayList<String> aContacts, String currentUser) {
        //update contact status if in pending list and present in address book
        int i = getApp().getPendingList().indexOf(currentUser);
        log("manageMyContact i=" + i + "user=" + currentUser);
        if (i > -1) {
            try {
                JSONObject dbContact = getApp().getDb().getContact(currentUser);
                if (dbContact != null) {
                    log("UserItemReciverBroadcast dbcontact=" + dbContact.toString());
                    // Load the address book just once!
                    if (aContacts == null || aContacts.size() == 0) {
                        aContacts = loadNumberFromContacts();
                    }
                    boolean trovato = searchContact(aContacts, currentUser);
                    if (trovato) {
                        if (dbContact.getInt("state") == 0 || dbContact.getInt("state") == 3) {
                            log("searchContact found update contact state=2 user" + currentUser);
                            getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{currentUser});
                            getApp().getXmppService().requestFriendship(currentUser, true);
                            Intent intent = new Intent(
                                    "com.selleto.costaintouch.FRIEND_LIST_INTENT");
                            ChatVoipActivity.this.sendBroadcast(intent);
                            getApp().getXmppService().setStatusMessage(getApp().getSharedPreferences().getString("personal_status", ""));
                        } else if (dbContact.getInt("state") == 4) {
                            getApp().getXmppService().acceptFriendshipRequest(currentUser);
                            getApp().getDb().query("update contacts set state=2 where uid=?", new String[]{currentUser});
                            sendBroadcast(new Intent("com.selleto.costaintouch.FRIEND_LIST_INTENT"));
                        }
                    }
                }
                // A second lookup, so nothing is removed when the user has left the pending list
                // during the work above.
                int idx_item = getApp().getPendingList().indexOf(currentUser);
                if (idx_item >= 0) {
                    log("UserItemReceiverBroadcast remove from pending user" + currentUser);
                    getApp().getPendingList().remove(i);
                }
            } catch (Exception ex) {
                error(ex);
            }
        }
        final String user = currentUser;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ChatVoipFragment f = (ChatVoipFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
                if (f instanceof PersonalContactListFragment) {
                    ((PersonalContactListFragment) f).refreshPersonalContacts(user);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isAida()) {
            super.onBackPressed();
            return;
        }
        Intent intent = new Intent(this, AppLauncher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

}
