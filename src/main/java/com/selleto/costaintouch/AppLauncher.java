/*
 * Shows the launcher menu, whose buttons open the chat/VoIP screen, the cruise info screen and,
 * when enabled, the find-your-way screen. When isAida is true, it opens the chat screen instead of
 * building the menu. On create it opens the database, binds to the beacon service and, at most
 * once a day, asks the service status whether to show the privacy reminder. XMPP callbacks from
 * the bound service refresh the pending-message badge and rebroadcast user card changes. Beacon
 * monitoring starts ranging on region entry, and each ranging pass reports the closest beacon
 * within range to the ProximityNotification web call once.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.findyourway.FindYourWayActivity;
import com.selleto.costaintouch.infocruise.InfoCruiseActivity;
import com.selleto.costaintouch.xmpp.XmppService;
import com.normetix.costa.utils.PreferencesProviderWrapper;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLauncher extends SipXmppActivity implements IBeaconConsumer {

	/**
	 * The ranging region is built with this identifier and no UUID, major or minor, and the same
	 * values are used when starting and when stopping ranging.
	 */
	private static final String BEACON_REGION_IDENTIFIER = "costa-region";
	/**
	 * Largest getAccuracy value accepted from a beacon; larger or negative estimates are skipped.
	 */
	private static final double BEACON_MAXIMUM_DISTANCE = 5;
	/**
	 * The 3500 ms scan and the 3500 ms pause apply to both foreground and background, so ranging
	 * results arrive about every 7 seconds.
	 */
	private static final long BEACON_SCAN_PERIOD = 3500;
	private static final long BEACON_PAUSE_INTERVAL = 3500;
	/**
	 * After the last in-range sighting, lastSentBeacon is kept for 50,000 ms, so an empty pass
	 * during a short dropout does not let the same beacon be reported again.
	 */
	private static final long BEACON_RANGING_PERSISTENCE = 50000;
	static final String IBEACON_TAG = "iBeacon";
	public static final String VIEW_PRIVACY_SETTINGS_RECEIVER = "com.selleto.costaintouch.VIEW_PRIVACY_SETTINGS_RECEIVER";
	/**
	 * 86,400,000 ms equals 24 hours between privacy reminder checks.
	 */
	private static final long LAST_VIEW_PRIVACY = 86400000; // 1 DAY

	/**
	 * Taken from the "offline" extra of the starting intent; stays false when the extra is absent.
	 */
	private boolean isOffline;

	/**
	 * Registered in onCreate and unregistered in onDestroy; any VIEW_PRIVACY_SETTINGS_RECEIVER
	 * broadcast opens settings at the privacy item.
	 */
	public BroadcastReceiver goToPrivacySettings = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent act = new Intent(context, SettingsActivity.class);
			act.putExtra("goToItem",
					ProfileItem.ProfileItemType.ProfileItemTypePrivacy);
			startActivity(act);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_launcher_layout);

		try {
			// A failure while creating the database is passed to error, and onCreate continues
			// with beacon and preference setup.
			getApp().setDb(new DBManager(getApp(), this));
		} catch (Exception e) {
			error(e);
		}

		// Binding leads to onIBeaconServiceConnect once the beacon service is connected, and that
		// is where scan timing and notifiers are set.
		initBeaconLibrary();

		// Created only when no earlier screen has already set the shared SIP preferences.
		if (getApp().sipPreferences == null) {
			getApp().sipPreferences = new PreferencesProviderWrapper(this);
		}

		if (this.getIntent() != null && this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().containsKey("offline")) {
			this.isOffline = this.getIntent().getExtras().getBoolean("offline");
		}
		
		this.registerReceiver(goToPrivacySettings, new IntentFilter(VIEW_PRIVACY_SETTINGS_RECEIVER));
		
		checkPrivacySettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so returning to this screen in the isAida case opens the chat
		// screen again.
		if (isAida()) {
			Intent i = new Intent(getApplicationContext(),
					ChatVoipActivity.class);
			startActivity(i);
		} else {
			setupUi();
		}
	}

	@Override
	protected void performUpdateOnWSStatusChanged() {
		// Rebuilds the menu after a status change, except in the isAida case, where the menu is
		// never shown.
		super.performUpdateOnWSStatusChanged();
		if (!isAida()) {
			setupUi();
		}
	}

	/**
	 * Each setFrame call gets four numbers on a 640-wide canvas. With find-your-way, buttons 1 and
	 * 2 sit side by side and button 3 is placed at 160, centering a 320 block (160+320+160=640).
	 * The icon offset of 75 and size of 170 center it in its 320 button (75+170+75). Without
	 * find-your-way, buttons 1 and 2 drop by 100, and the icons use 60 and 200 (60+200+60=320).
	 */
	private void setupUi() {

		setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_subheader_container),
				0, 0, 640, 150);
		setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_logo_container), 270,
				25, 100, 100);
		setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_settings_container),
				540, 25, 100, 100);
		findViewById(R.id.chatvoip_menu_settings_container)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent act = new Intent(AppLauncher.this,
								SettingsActivity.class);
						startActivity(act);
					}
				});

		setFrame(
				(ViewGroup) findViewById(R.id.chatvoip_menu_content_container), 0, 0,
				640, 1130);

		findViewById(R.id.chatvoip_menu_content_container)
				.setBackgroundResource(R.drawable.app_launcher_bg);

		// Read once, so the layout, the click listener and the label of button 3 all follow the
		// same answer.
		boolean findYourWayEnabled = FindYourWayActivity.isEnable(this);

		if (findYourWayEnabled) {

			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_container),
					0, 0, 320, 300);
			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_container),
					320, 0, 320, 300);

			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn3_container),
					160, 250, 320, 300);
			findViewById(R.id.chatvoip_menu_content_btn3_container)
					.setVisibility(View.VISIBLE);

			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_icon_container),
					75, 20, 170, 170);
			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_icon_container),
					75, 20, 170, 170);

			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn3_icon_container),
					75, 20, 170, 170);
			findViewById(R.id.chatvoip_menu_content_btn3_icon_container)
					.setVisibility(View.VISIBLE);
		} else {
			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_container),
					0, 100, 320, 300);
			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_container),
					320, 100, 320, 300);

			findViewById(R.id.chatvoip_menu_content_btn3_container).setVisibility(
					View.GONE);

			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_icon_container),
					60, 20, 200, 200);
			setFrame(
					(ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_icon_container),
					60, 20, 200, 200);

			findViewById(R.id.chatvoip_menu_content_btn3_icon_container)
					.setVisibility(View.GONE);
		}

		findViewById(R.id.chatvoip_menu_content_btn1_container)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent act = new Intent(AppLauncher.this,
								ChatVoipActivity.class);

						startActivity(act);
					}
				});
		findViewById(R.id.chatvoip_menu_content_btn2_container)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent act = new Intent(AppLauncher.this,
								InfoCruiseActivity.class);
						startActivity(act);
					}
				});

		// Button 3 gets a click listener only when find-your-way is enabled; otherwise its
		// container is GONE.
		if (findYourWayEnabled) {

			findViewById(R.id.chatvoip_menu_content_btn3_container)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent act = new Intent(AppLauncher.this,
									FindYourWayActivity.class);
							startActivity(act);
						}
					});
		}

		AppLabel lbl;

		// Each label gets its text from a translation key and a style, and setup applies them.
		lbl = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn1_text);
		lbl.setLabelKey(this, "app_launcher_btn_chat_e_voip",
				AppLabel.AppLabelStyle.AppLabelStyleAppLaucherBtnText);
		lbl.setup(this);

		lbl = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn2_text);
		lbl.setLabelKey(this, "app_launcher_btn_info_cruise",
				AppLabel.AppLabelStyle.AppLabelStyleAppLaucherBtnText);
		lbl.setup(this);

		if (findYourWayEnabled) {

			lbl = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn3_text);
			lbl.setLabelKey(this, "app_launcher_btn_find_your_way",
					AppLabel.AppLabelStyle.AppLabelStyleAppLaucherBtnText);
			findViewById(R.id.chatvoip_menu_content_btn3_text).setVisibility(
					View.VISIBLE);
			lbl.setup(this);

		} else {
			findViewById(R.id.chatvoip_menu_content_btn3_text).setVisibility(
					View.GONE);
		}

		setFrame(
				(ViewGroup) findViewById(R.id.chat_warning_menu_content),
				60, 20, 48, 48);

	}
	
	/**
	 * Runs only when more than a day has passed since the stored time. The time is saved after a
	 * successful parse, whether or not the reminder was shown. A JSONException returns before
	 * saving, so the check runs again on the next create.
	 */
	private void checkPrivacySettings() {
		long lastPrivacyCheck = getApp().getLastViewPrivacyMillis();
		if (System.currentTimeMillis() - lastPrivacyCheck > LAST_VIEW_PRIVACY) {

			ServiceStatusTask checkPrivacyRunnable = new ServiceStatusTask() {
				
				@Override
				public void run() {
					try {
						// Reads d.Data.ShowPrivacyReminder from the service status JSON; any
						// missing level throws JSONException.
						if (getApp().getCheckWs().getJSONObject("d").getJSONObject("Data").getBoolean("ShowPrivacyReminder"))	{
							Intent intent = new Intent(AppLauncher.this, DialogActivity.class);
							intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextShowPrivacyReminder);
							startActivity(intent);
						}
					} catch (JSONException e) {
						error(e);
						return;
					}
					
					getApp().setLastViewPrivacyMillis(System.currentTimeMillis());
				}
			};

			checkService(checkPrivacyRunnable, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Mirrors onCreate: the receiver is unregistered and the beacon binding released before
		// the superclass teardown.
		this.unregisterReceiver(goToPrivacySettings);
		destroyBeaconLibrary();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("xmpp", "Bind service XMPP on AppLauncher"); 
		// Binds to the XMPP service on every start, with BIND_AUTO_CREATE creating the service if
		// it is not running.
		bindService(new Intent(this, XmppService.class), xmppConnection, Context.BIND_AUTO_CREATE);
		
		if (!isAida()) {

			AppLabel lbl = (AppLabel) findViewById(R.id.chat_warning_menu_content_text);
			// The empty key leaves the badge text to updatePendingMessageUI.
			lbl.setLabelKey(this, "",
					AppLabel.AppLabelStyle.AppLabelChatVoipWhiteBold);
			lbl.setup(this);
			
			updatePendingMessageUI(lbl, findViewById(R.id.chat_warning_menu_content));
			
			fadeOut(findViewById(R.id.spinner), 500);
		}
	}
	
	@Override
	public void onConnected() {
		Log.v("xmpp", "AppLauncher XMPP onConnected"); 
	}

	@Override
	public void onDisconnected() {
		Log.v("xmpp", "AppLauncher XMPP onDisconnected"); 
	}

	@Override
	public void onMissedCall() {
		Log.v("xmpp", "AppLauncher onMissedCall"); 
		onUpdateChatWarning();
	}

	@Override
	public void onUpdateChatWarning() {
		Log.v("xmpp", "AppLauncher onUpdateChatWarning");
		
		// Views may only be touched on the UI thread, so the badge refresh is posted there. The
		// broadcast below is sent at once and may go out before the refresh runs.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updatePendingMessageUI((AppLabel) findViewById(R.id.chat_warning_menu_content_text),findViewById(R.id.chat_warning_menu_content));
			}
		});
		this.sendBroadcast(new Intent(MESSAGE_INCOMING_INTENT_CP));
	}

	@Override
	public void onIncomingMessage(String userId, String message,
			String messageUID, Date messageTimestamp) {
		Log.v("xmpp", "AppLauncher XMPP onIncomingMessage:"+userId+"/"+message);
		onUpdateChatWarning();		
	}
	
	@Override
	public void onIncomingFriendshipRequest(String userId) {
		Log.v("xmpp", "AppLauncher XMPP onIncomingFriendshipRequest");
		onUpdateChatWarning();
	}
	
	@Override
	public void onUserCardChanged(String userId, JSONObject data) {
		Log.v("xmpp", "AppLauncher XMPP onUserCardChanged");
		
		// update data!
		db().updateUserCard(userId, data);
		log("onUserCardChanged:"+userId+"/"+data+" sendBroadcast");
		Intent filter = new Intent();
		filter.setAction("com.selleto.costaintouch.GET_USER_DATA");
		filter.putExtra("userId", userId);
		this.sendBroadcast(filter);
		
		Log.v("sipmylog", "AppLauncher onUserCardChanged end");

	}
	
	@Override
	public void onUserStatusChanged(String userId, boolean online, String status) {
		Log.v("xmpp", "AppLauncher XMPP onUserStatusChanged");
		log("onUserStatusChanged:"+userId+"/"+online+"/"+status);
		try {
			
			// Asks the XMPP service for the user's card; a RemoteException is only printed.
			getApp().getXmppService().requestCardForUser(userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFriendshipRequestAccepted(String userId) {
		Log.v("xmpp", "AppLauncher XMPP onFriendshipRequestAccepted");
		
	}


	@Override
	public void onFriendshipRequestRejected(String userId) {
		Log.v("xmpp", "AppLauncher XMPP onFriendshipRequestRejected");
	}
	
	@Override
	public void onLoad() {
		Log.v("xmpp", "AppLauncher onLoad");
	}

	private void initBeaconLibrary() {
		Log.d("ibeacon", "verifyBluetooth");
		verifyBluetooth(); // check
		// Bluetooth
		// is
		// available
		Log.d("ibeacon", "verified, try to bound");
		// Binding this activity makes it the consumer that gets onIBeaconServiceConnect.
		iBeaconManager.bind(this);
		Log.d("ibeacon", "bound");
	}

	private void destroyBeaconLibrary() {
		iBeaconManager.unBind(this);
	}

	/**
	 * The last beacon the server confirmed; handleBeacon compares against it to avoid sending the
	 * same beacon twice.
	 */
	IBeacon lastSentBeacon = null;
	/**
	 * Time of the last ranging pass that found a beacon within range; used to measure the
	 * persistence window.
	 */
	long lastSeenBeaconTimestamp = 0;
	private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);

	private void verifyBluetooth() {

		try {
			IBeaconManager.getInstanceForApplication(this).checkAvailability();
		} catch (RuntimeException e) {
		}

	}

	/**
	 * Sets scan timing, pushes it with updateScanPeriods, installs the monitor notifier, starts
	 * monitoring each configured region, and then installs the range notifier. Ranging itself
	 * begins only from didEnterRegion.
	 */
	@Override
	public void onIBeaconServiceConnect() {
		if (iBeaconManager == null) {
			String err_mex = "beacon service NOT available";
			Log.w(IBEACON_TAG, err_mex);
			return;
		} else {
			Log.d(IBEACON_TAG, "beacon service available");
		}

		iBeaconManager.setForegroundScanPeriod(BEACON_SCAN_PERIOD);
		iBeaconManager.setForegroundBetweenScanPeriod(BEACON_PAUSE_INTERVAL);
		iBeaconManager.setBackgroundScanPeriod(BEACON_SCAN_PERIOD);
		iBeaconManager.setBackgroundBetweenScanPeriod(BEACON_PAUSE_INTERVAL);

		try {
			iBeaconManager.updateScanPeriods();
		} catch (RemoteException e) {
			Log.e(IBEACON_TAG, "error in updateScanPeriods", e);
		}

		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {

			// Counts regions currently entered, so overlapping regions share one ranging session.
			// For example, enter A (0 to 1, start), enter B (1 to 2), exit A (2 to 1), exit B (1
			// to 0, stop).
			private long rangingCounter = 0;

			@Override
			public void didEnterRegion(Region region) {

				Log.d(IBEACON_TAG, "Entered region: " + region.getUniqueId() + " " + region.getProximityUuid()
						+ " RangingCounterWas: " + rangingCounter);
				if (rangingCounter == 0) {
					try {
						Log.d(IBEACON_TAG, "Starting ranging");
						// The all-null region matches any beacon, not only those of the entered
						// region.
						iBeaconManager.startRangingBeaconsInRegion(new Region(BEACON_REGION_IDENTIFIER, null, null, null));
					} catch (RemoteException e) {
						Log.e(IBEACON_TAG, "error starting ranging", e);
					}
				}
				rangingCounter += 1;
			}

			@Override
			public void didExitRegion(Region region) {
				Log.d(IBEACON_TAG, "Exiting region: " + region.getUniqueId() + " RangingCounterWas: " + rangingCounter);
				if (rangingCounter == 1) {
					try {
						Log.d(IBEACON_TAG, "Stopping ranging");
						iBeaconManager.stopRangingBeaconsInRegion(new Region(BEACON_REGION_IDENTIFIER, null, null, null));
					} catch (RemoteException e) {
						Log.e(IBEACON_TAG, "error stopping ranging", e);
					}
				}
				rangingCounter -= 1;
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
			}

		});

		for (Region region : getApp().getMonitoredRegions()) {

			// A failure on one region is logged and the loop goes on with the rest.
			try {
				iBeaconManager.startMonitoringBeaconsInRegion(region);
				Log.d(IBEACON_TAG, "monitoring started on " + region.toString());
			} catch (RemoteException e) {
				Log.e(IBEACON_TAG, "error starting monitoring", e);
			}
		}

		iBeaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				Log.d(IBEACON_TAG, "Ranging found " + iBeacons.size() + " beacons in region:" + region.toString());

				// Keeps the beacon with the smallest accuracy in the range 0 to 5. For estimates
				// 7.2, -1, 3.1 and 2.4, it picks 2.4. On a tie, the strict comparison keeps the
				// earlier beacon.
				IBeacon currentBeacon = null;
				for (IBeacon selectedBeacon : iBeacons) {
					if (selectedBeacon.getAccuracy() < 0 || selectedBeacon.getAccuracy() > BEACON_MAXIMUM_DISTANCE) {
						// unknown distance or too far away, ignore this beacon
						continue;
					}
					if (currentBeacon == null) {
						currentBeacon = selectedBeacon;
						continue;
					}
					if (currentBeacon.getAccuracy() > selectedBeacon.getAccuracy()) {
						currentBeacon = selectedBeacon;
						continue;
					}

				}

				long now = System.currentTimeMillis();

				if (currentBeacon != null) {
					Log.d(IBEACON_TAG, "Found Maj:" + currentBeacon.getMajor() + " Min:" + currentBeacon.getMinor()
							+ " ProxUid: " + currentBeacon.getProximityUuid());
					// Refreshed only when a beacon passes the filter, so empty passes let the
					// elapsed time grow.
					lastSeenBeaconTimestamp = now;
					handleBeacon(currentBeacon);
				} else {
					if (lastSentBeacon != null) {
						// If the last sighting was at t, an empty pass at t+30 s keeps
						// lastSentBeacon. At t+50 s or later it is cleared, and the next sighting
						// of that beacon is reported again.
						long elapsedSinceLastRangedBeacon = now - lastSeenBeaconTimestamp;
						Log.d(IBEACON_TAG, "No beacon nearby, last beacon seen "
								+ elapsedSinceLastRangedBeacon + " ms ago");
						if (elapsedSinceLastRangedBeacon < BEACON_RANGING_PERSISTENCE) {
							Log.d(IBEACON_TAG, "No beacon nearby, waiting some more time");
						} else {
							Log.d(IBEACON_TAG, "No beacon nearby, resetting last sent beacon");
							lastSentBeacon = null;
						}
					}

				}

			}
		});

		Log.d(IBEACON_TAG, "setup finished");

	}

	/**
	 * A beacon counts as a repeat when its UUID, major and minor all equal lastSentBeacon's.
	 */
	private void handleBeacon(IBeacon iBeacon) {
		if (iBeacon.getAccuracy() > BEACON_MAXIMUM_DISTANCE) {
			Log.d(IBEACON_TAG, "Ignoring beacon beacuse is too far away: " + iBeacon.getAccuracy());
		} else {
			if (lastSentBeacon != null && lastSentBeacon.getProximityUuid().equals(iBeacon.getProximityUuid())
					&& lastSentBeacon.getMajor() == iBeacon.getMajor()
					&& lastSentBeacon.getMinor() == iBeacon.getMinor()) {
				Log.d(IBEACON_TAG, "Don't send it twice");
			} else {
				Log.d(IBEACON_TAG, "about to notify beacon");
				notifyBeacon(iBeacon);
			}
		}
	}

	/**
	 * Beacon whose notification is in flight; while it is set, new beacons are dropped. It is
	 * cleared on success or error.
	 */
	private IBeacon inTransmissionBeacon;

	private void notifyBeacon(final IBeacon iBeacon) {

		if (inTransmissionBeacon != null) {
			Log.w(IBEACON_TAG, "Skipping submission of beacon, another one is being sent");
		} else {
			try {

				String methodParams = "authToken=" + getApp().getString_UserData_AuthToken();
				// Only the UUID passes through encodeData; major and minor are appended as
				// numbers.
				methodParams += "&regionId=" + getApp().encodeData(iBeacon.getProximityUuid());
				methodParams += "&major=" + iBeacon.getMajor();
				methodParams += "&minor=" + iBeacon.getMinor();
				final String wsUrl = getApp().getUrl("ProximityNotification?" + methodParams);

				// Set only after the URL is built, so a JSONException while building leaves
				// nothing marked as in flight.
				inTransmissionBeacon = iBeacon;

				getApp().exec(this, new WsCallTask(this, wsUrl) {

					@Override
					public void onError(Exception e) {
						Log.e(IBEACON_TAG, "Error notifying beacon to the server", e);
						inTransmissionBeacon = null;
					}

					@Override
					protected void onValidJSON(JSONObject json, RegistrationActivity.ErrorCodes errorCode, String errorMessage, JSONObject dataJson,
							JSONArray dataArray) throws JSONException {
						Log.d(IBEACON_TAG, "Beacon notified to the server");
						// Updated only on a valid response. After an error, lastSentBeacon keeps
						// its old value, so the same beacon is tried again on a later pass.
						lastSentBeacon = iBeacon;
						inTransmissionBeacon = null;
					}

				});
			} catch (JSONException e) {
				Log.d(IBEACON_TAG, "Error notifying beacon to the server", e);
			}

		}

	}

}
