/*
 * Abstract home screen built on SipXmppActivity: it lays out four home buttons, two top-level
 * tabs, a sliding bottom menu and a network status panel, and reacts to connection changes.
 * onCreate inflates the layout, creates the buttons before setupHomeBtns colours them, builds the
 * menu and then the status panel, which ends by calling onConnected or onDisconnected for the
 * current state. onConnected refreshes the indicator, pushes the profile name to XMPP, loads the
 * photo and schedules a missed-call fetch, throttled to once a minute, that writes rows into the
 * chat table and broadcasts a refresh. selectedTab and selectedContactTabs let onResume restore
 * the contact sub-tab.
 */
package com.selleto.costaintouch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selleto.costaintouch.AppLabel.AppLabelStyle;
import com.selleto.costaintouch.xmpp.XmppService;
import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.Datetime;
import com.normetix.costa.utils.PreferencesProviderWrapper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeUiBaseActivity extends SipXmppActivity {

	/**
	 * Top-level tab last passed to setupTabs (1 or 2 from the callers here); starts at 0, so
	 * onResume restores nothing until a tab has been chosen.
	 */
	protected int selectedTab = 0;
	/**
	 * Time in ms of the last missed-call request; 0 makes the first check pass, since the current
	 * time minus 0 is far above 60000.
	 */
	private long lastMissedCallRequest = 0;
	/**
	 * 0 when the personal contacts list is shown, 1 for the second list; written by
	 * clicktab1MyContacts and clicktab2MyContacts and read back in onResume.
	 */
	protected int selectedContactTabs = 0;

	@Override
	public void onLoad() {
	}

	@Override
	public void onConnected() {
		Log.v("sipmylog", "HomeUiBaseActivity onConnected");

		// connectionStatusButton is assigned in initNetworkStatus, so this method relies on that
		// setup having run before it.
		ImageView networkIndicator = (ImageView) findViewById(R.id.network_indicator);
		networkIndicator.setBackgroundResource(R.drawable.network_indicator_on);
		updateNetworkStatus(this.connectionStatusButton.getContainer(), true);
		this.fadeOut(findViewById(R.id.spinner), 500);

		// A failure to push the name is only passed to error(); the photo load, Wi-Fi check and
		// missed-call scheduling below still run.
		try {
			getApp().getXmppService().updateName(
					getApp().getString_UserProfileData_name());
		} catch (Exception e) {
			error(e);
		}

		loadUserPhoto(true);

		log("onLoad load user photo");

		// The dialog opens only when Wi-Fi is set to sleep and the warning flag is still unset.
		if (getApp().wifiWillSleep() && !getApp().wifiWarningAlreadyShown()) {
			Intent i = new Intent(this, DialogActivity.class);
			i.putExtra("activityContext",
					DialogActivity.DialogType.DialogMessageContextWifiSleep);
			startActivity(i);
		}

		// Check for missed calls from server, at most once a minute
		AbstractTask task = new AbstractTask() {
			@Override
			public void execute() throws Exception {
				// The throttle is checked when the task runs, not when onConnected is called.
				// Example: last request at 100000 ms, task runs at 130000, difference 30000 is not
				// over 60000 so nothing is fetched; at 160001 it fetches and stores the new time.
				if ((System.currentTimeMillis() - lastMissedCallRequest) > (60000)) {
					lastMissedCallRequest = System.currentTimeMillis();
					checkMissingCall();
				}
			}
		};
		// The check is handed to setTimeout with 1000 rather than run inline, so the rest of
		// onConnected is not held up by the network request.
		this.setTimeout(task, 1000);

	}

	/**
	 * Builds the GetIncomingCallsList URL from the auth token plus the encoded device name and MAC
	 * address, then runs it through getApp().exec; the reply is handled in onValidJSON and
	 * transport errors in onError.
	 */
	private void checkMissingCall() {
		Log.d("sip", "Missing call from server");
		try {
			String url = getApp()
					.getUrl("GetIncomingCallsList?authToken="
							+ getApp().getString_UserData_AuthToken()
							+ "&model="
							+ getApp().encodeData(getApp().getDeviceName())
							+ "&deviceId="
							+ getApp().encodeData(getApp().getMacAddress()));
			getApp().exec(this, new WsCallTask(this, url) {
				@Override
				public void onValidJSON(JSONObject responseJSON,
						RegistrationActivity.ErrorCodes errorCode,
						String errorMessageKey, JSONObject dataJSON,
						JSONArray dataArrayJSON) throws Exception {
					// Any error code other than Success is ignored without a message.
					if (errorCode == RegistrationActivity.ErrorCodes.Success) {
						JSONArray missingCallList = dataArrayJSON;
						// insert into chat table with uid = caller
						Log.d("sip", "Missing call from server data");
						for (int i = 0; i < missingCallList.length(); i++) {
							JSONObject _call = missingCallList.getJSONObject(i);
							String caller = _call.getString("Caller");

							// The contact lookup decides below whether the call is stored at all.
							JSONObject contact = HomeUiBaseActivity.this.db().getContact(caller);
							// " +0000" is appended so the server timestamp is parsed as UTC with
							// the Z pattern.
							Datetime dt = Datetime.parseDate(_call
									.getString("TimestampDateTimeString")
									+ " +0000", "yyyy-MM-dd HH:mm:ss Z", "en");
							Log.d("sip", "Missed: "
									+ _call.getString("TimestampDateTimeString"));

							String ECPrefix = HomeUiBaseActivity.this.getApp().getConfiguration()
									.getString("externalCallPrefix");

							// A missed call is stored only if the caller is a known contact or the
							// number starts with the configured external call prefix; all other
							// entries are dropped.
							if (contact != null || caller.startsWith(ECPrefix)) {
								// type is fixed to 5 and state to 0; rid comes from a subquery
								// taking the largest rid already stored for the same uid, which
								// SQL gives as NULL when that uid has no rows yet. The four ?
								// slots are uid, timestamp, message key and uid again for the
								// subquery.
								String query = "insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,5,0,(select max(rid) as maxrid from chat where uid = ?))";
								String[] queryarg = { caller,
										dt.format("yyyy-MM-dd HH:mm:ss"),
										"history_missed_call",
										_call.getString("Caller") };
								HomeUiBaseActivity.this.getApp().getDb().query(query, queryarg);

								// A broadcast is sent for every inserted row, so three stored
								// calls send three refresh broadcasts.
								Intent intent = new Intent();
								intent.setAction("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST");
								HomeUiBaseActivity.this.sendBroadcast(intent);
							}
						}
					}
				}

				@Override
				public void onError(Exception e) {
					HomeUiBaseActivity.this.error(e);
				}
			});

		} catch (JSONException e1) {
			error(e1);
		}
	}

	@Override
	protected void onStart() {
		// Each onStart binds both services again with BIND_AUTO_CREATE, using the sipConnection
		// and xmppConnection callbacks inherited from the parent class.
		super.onStart();
		// pre bind SIP
		Intent bindIntent = new Intent(
				"com.normetix.costa.service.SipService");
		this.bindService(bindIntent, sipConnection, Context.BIND_AUTO_CREATE);

		// pre bind xmpp
		this.bindService(new Intent(this, XmppService.class), xmppConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDisconnected() {
		Log.v("sipmylog", "HomeUiBaseActivity onDisconnected");
		Log.d("xmpp", "onDisconnected in subclass");
		// View updates are posted to the UI thread so this callback also works when it arrives
		// from a service thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView networkIndicator = (ImageView) findViewById(R.id.network_indicator);
				networkIndicator
						.setBackgroundResource(R.drawable.network_indicator_off);
				updateNetworkStatus(connectionStatusButton.getContainer(),
						false);
			};
		});
		Log.d("xmpp", "onDisconnected after updatenetwork class");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("sipmylog", "HomeUiBaseActivity onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home);

		// The shared preferences wrapper is created once on the application object and reused by
		// later activities.
		if (getApp().sipPreferences == null) {
			getApp().sipPreferences = new PreferencesProviderWrapper(this);
		}
		ViewGroup stage1 = (ViewGroup) findViewById(R.id.toolbar_1_container);

		// All four buttons are added at 0,0; their placement comes from the stage1 container.
		// homeTab4 gets no click listener here.
		this.homeTab1 = addHomeBtn(stage1, "mycontacts_page_menu_1", 0, 0);
		this.homeTab2 = addHomeBtn(stage1, "mycontacts_page_menu_2", 0, 0);
		this.homeTab3 = addHomeBtn(stage1, "mycontacts_page_menu_3", 0, 0);
		this.homeTab4 = addHomeBtn(stage1, "mycontacts_page_menu_4", 0, 0);
		// personalContactTab aliases homeTab1 so selectTab1WithPersonalContacts can trigger the
		// same click.
		this.personalContactTab = homeTab1;

		this.homeTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicktab1MyContacts();
			}
		});

		this.homeTab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicktab2MyContacts();
			}
		});

		this.homeTab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Devo andare a keypad solo se non sono beeper
				if (!getApp().IsBeeper()) {
					Intent i = new Intent(HomeUiBaseActivity.this,
							PadActivity.class);
					startActivity(i);
				} else {
					Log.w("BEEPER", "Dialing pad disabled for Beeper users");
					getApp().ShowPopupDisabledForBeeperUsers(
							HomeUiBaseActivity.this);
				}
			}
		});

		// Needs all four homeTab fields set above, since setupHomeBtns colours each of them.
		setupHomeBtns(1);

		// Sizes and frames here use the same 640-wide units that OpenCloseContactItemAnimation
		// converts into before calling setFrame.
		setSize(R.id.home_1_stage_header, 640, 122);

		setFrame(R.id.home_sep_container, 168 -8, 25, 320, 100);

		setFrame(R.id.toolbar_1_main_container, 0, 72, 640, 150);

		setupMenuBottom();

		// onCreate already runs on the UI thread, so runOnUiThread runs initNetworkStatus at once,
		// before onCreate returns.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initNetworkStatus();
			}
		});

	}

	private AppButton homeTab1;
	private AppButton homeTab2;
	private AppButton homeTab3;
	private AppButton homeTab4;
	private AppButton personalContactTab;

	/**
	 * True after openMenuAnimation, false after closeMenuAnimation; the flap click reads it to
	 * pick the direction.
	 */
	private boolean isMenuOpen;
	private AppButton connectionStatusButton;
	private AppLabel lastCheckValue;
	private AppButton retryButton;

	/**
	 * Inflates one home button, places its container at x,y with size 214 by 150 and its text area
	 * at 20,50 with size 174 by 100, styles the label, appends it to container, and links the
	 * AppButton to its inflated root through setContainer so callers can reach the whole item.
	 */
	public AppButton addHomeBtn(ViewGroup container, String labelKey, int x, int y) {
		ViewGroup c = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.home_btn, null);

		this.setFrame((ViewGroup) c.findViewById(R.id.home_btn_container), x, y,
				214, 150);

		this.setFrame((ViewGroup) c.findViewById(R.id.home_btn_text_container),
				20, 50, 174, 100);
		AppLabel l = ((AppLabel) c.findViewById(R.id.home_btn_text));
		l.setLabelKey(this, labelKey, AppLabelStyle.AppLabelStyleBtnTitle);
		l.setup(this);
		container.addView(c);
		AppButton b = (AppButton) c.findViewById(R.id.home_btn);
		b.setContainer(c);
		return b;
	}

	private void setupMenuBottom() {
		AppLabel warningFlap = (AppLabel) findViewById(R.id.chat_warning_flap_text);
		warningFlap.setLabelKey(this, "", AppLabelStyle.AppLabelStyleWhite);
		warningFlap.setup(this);
		AppLabel warningMenu = (AppLabel) findViewById(R.id.chat_warning_menu_content_text);
		warningMenu.setLabelKey(this, "", AppLabelStyle.AppLabelStyleWhite);
		warningMenu.setup(this);
		FrameLayout tabHomeContainer = (FrameLayout) findViewById(R.id.tab_1_home_container);
		// Tab 1 is selected first, so selectedTab is 1 from the start.
		selectTab1(tabHomeContainer);

		// A zero duration snaps the menu to its closed offset and sets isMenuOpen false before the
		// flap listener is attached.
		closeMenuAnimation(0);

		findViewById(R.id.menu_flap).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMenuOpen)
					closeMenuAnimation(500);
				else
					openMenuAnimation(500);
			}
		});
		setupMenuMeProfile();
	}

	private void setupMenuMeProfile() {
		AppLabel menuName = (AppLabel) findViewById(R.id.menu_me_name);
		menuName.setLabelKey(this, "", AppLabelStyle.AppLabelStyleContactName);
		menuName.setup(this);

		AppLabel menuStatus = (AppLabel) findViewById(R.id.menu_me_message_text);
		menuStatus.setLabelKey(this, "",
				AppLabelStyle.AppLabelStyleContactDescription);
		menuStatus.setup(this);

		View menuMe = findViewById(R.id.menu_me_item_container);
		menuMe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(HomeUiBaseActivity.this,
						SettingsActivity.class);
				startActivity(i);
			}
		});
		// Any exception while reading the profile name leaves an empty name instead of stopping
		// the menu setup.
		try {
			menuName.setText(getApp().getString_UserProfileData_name());
		} catch (Exception e) {
			menuName.setText("");
		}
		menuStatus.setText(getApp().getSharedPreferences().getString(
				"personal_status", ""));
		Bitmap bm = getApp().getMyPhoto();
		// With no stored photo the image from the layout is kept.
		if (bm != null) {
			ImageView menuImage = (ImageView) findViewById(R.id.menu_me_image);
			menuImage.setImageBitmap(bm);
		}
	}

	protected void openMenuAnimation(long duration) {
		DisplayMetrics m = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(m);

		FrameLayout menu = (FrameLayout) this.findViewById(R.id.menu_container);
		// translationY 0 brings the menu back to its laid-out position; only the flap icon changes
		// in the listener.
		ObjectAnimator o = ObjectAnimator.ofFloat(menu, "translationY", 0)
				.setDuration(duration);
		o.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				ImageView flap = (ImageView) HomeUiBaseActivity.this
						.findViewById(R.id.menu_flap_icon);
				flap.setImageResource(R.drawable.btn_menu_down);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {

			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		o.start();
		// The flag flips as soon as the animation starts, so a flap click during the animation
		// starts the opposite one.
		isMenuOpen = true;
	}

	protected void closeMenuAnimation(long duration) {
		FrameLayout menu = (FrameLayout) this.findViewById(R.id.menu_container);
		// Closing slides the menu down by bottom_menu_height, which getDimension returns in
		// pixels, as translationY expects.
		ObjectAnimator o = ObjectAnimator
				.ofFloat(
						menu,
						"translationY",
						this.getResources().getDimension(
								R.dimen.bottom_menu_height)).setDuration(
						duration);
		o.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				ImageView flap = (ImageView) HomeUiBaseActivity.this
						.findViewById(R.id.menu_flap_icon);
				flap.setImageResource(R.drawable.btn_menu_up);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {

			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		o.start();
		isMenuOpen = false;
	}

	/**
	 * Highlights button 1, fades in the personal contacts list, shows header_btn1 and records
	 * sub-tab 0 for onResume.
	 */
	protected void clicktab1MyContacts() {
		setupHomeBtns(1);

		View v = findViewById(R.id.header_btn1);
		v.setVisibility(View.VISIBLE);
		this.selectedContactTabs = 0;
	}

	protected void clicktab2MyContacts() {
		setupHomeBtns(2);

		View v = findViewById(R.id.header_btn1);
		v.setVisibility(View.GONE);
		this.selectedContactTabs = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The contact sub-tab is restored only while top-level tab 1 is selected; this repeats the
		// fades and header visibility.
		if (this.selectedTab == 1) {
			if (this.selectedContactTabs == 0) {
				clicktab1MyContacts();
			} else if (this.selectedContactTabs == 1) {
				clicktab2MyContacts();
			}
		}
	}

	/**
	 * Creates the status and retry buttons that updateNetworkStatus and onConnected use, wires the
	 * panel clicks, then calls onConnected or onDisconnected for the state read on entry.
	 */
	private void initNetworkStatus() {

		boolean isAppConnected = getApp().isConnected();
		Log.d("xmpp", "initNetworkStatus " + Thread.currentThread().getName());
		AppLabel l1 = ((AppLabel) findViewById(R.id.connection_status_label));
		l1.setLabelKey(this, "network_status_label",
				AppLabelStyle.AppLabelStyleFormLabel);
		l1.setup(this);

		AppLabel l2 = ((AppLabel) findViewById(R.id.last_check_label));
		l2.setLabelKey(this, "network_check_label",
				AppLabelStyle.AppLabelStyleFormLabel);
		l2.setup(this);
		lastCheckValue = ((AppLabel) findViewById(R.id.last_check_value));
		// A null date writes the current time into the last-check label.
		updateLastCheckValue(null);

		// Both buttons go into network_status; the status button is later recoloured red or green
		// by updateNetworkStatus.
		connectionStatusButton = UIUtils.addBtn(this, R.drawable.btn_green_big,
				(ViewGroup) findViewById(R.id.network_status),
				"network_err_label", 320, 180, 300, 70);
		retryButton = UIUtils.addBtn(this, R.drawable.btn_blue_big,
				(ViewGroup) findViewById(R.id.network_status),
				"network_err_btn", 170, 260, 300, 70);

		updateNetworkStatus(connectionStatusButton.getContainer(),
				isAppConnected);
		// Retry toggles the panel's selected state, collapses it to the same frame the header
		// click uses when deselecting, then calls retryConnect.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View v = findViewById(R.id.network_status);
				v.setSelected(!v.isSelected());
				setFrame(R.id.network_status, 0, -260, 640, 400);
				retryConnect();
			}
		});
		View networkStatus = findViewById(R.id.network_status);
		networkStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View v = findViewById(R.id.network_status);
				v.setSelected(!v.isSelected());
				setFrame(R.id.network_status, 0, -260, 640, 400);
			}
		});
		// A header tap stamps the current time, toggles the panel and, when opening, lays it out
		// by connectivity: disconnected puts the panel at y 0 with rows at 110 and 180 and shows
		// retry; connected puts the panel at -70, moves the rows 70 lower to 180 and 250 and hides
		// retry.
		findViewById(R.id.header).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						lastCheckValue.setText(new Datetime()
								.format("yyyy-MM-dd HH:mm"));
						View v1 = findViewById(R.id.network_status);
						v1.setSelected(!v1.isSelected());
						if (v1.isSelected()) {
							if (!getApp().isConnected()) {
								setFrame(R.id.network_status, 0, 0, 640, 400);
								setFrame(
										(ViewGroup) findViewById(R.id.connection_status_label_container),
										20, 110, 320, 70);
								setFrame(
										(ViewGroup) findViewById(R.id.last_check_label_container),
										20, 180, 320, 70);
								setFrame(
										(ViewGroup) findViewById(R.id.last_check_value_container),
										320, 180, 300, 70);
								setFrame(
										(ViewGroup) connectionStatusButton
												.getParent(), 320, 110, 300, 70);
								((ViewGroup) retryButton.getParent())
										.setVisibility(View.VISIBLE);
							} else {
								setFrame(R.id.network_status, 0, -70, 640, 400);
								setFrame(
										(ViewGroup) findViewById(R.id.connection_status_label_container),
										20, 180, 320, 70);
								setFrame(
										(ViewGroup) findViewById(R.id.last_check_label_container),
										20, 250, 320, 70);
								setFrame(
										(ViewGroup) findViewById(R.id.last_check_value_container),
										320, 250, 300, 70);
								setFrame(
										(ViewGroup) connectionStatusButton
												.getParent(), 320, 180, 300, 70);
								((ViewGroup) retryButton.getParent())
										.setVisibility(View.GONE);
							}
						} else {
							setFrame(R.id.network_status, 0, -260, 640, 400);
						}
					}
				});
		// The branch uses the state captured at the top of the method, not a fresh query.
		if (isAppConnected == true) {
			onConnected();
		}
		else {
			onDisconnected();
		}
	}

	/**
	 * Looks the label up again and resets its style with an empty key before writing the time.
	 */
	private void updateLastCheckValue(String date) {
		lastCheckValue = ((AppLabel) findViewById(R.id.last_check_value));
		lastCheckValue.setLabelKey(this, "",
				AppLabelStyle.AppLabelStyleFormLabelCenter);
		if (date == null) {
			lastCheckValue.setText(new Datetime().format("yyyy-MM-dd HH:mm"));
		}
	}

	private void updateNetworkStatus(View container, boolean connected) {
		Log.d("xmpp", "updateNetworkStatus "
				+ Thread.currentThread().getName());
		Log.d("xmpp", "onDisconnected updateNetworkStatus");
		AppLabel l = null;
		try {
			// The label is found inside network_status, while the background below is set on the
			// app_btn inside container.
			l = ((AppLabel) findViewById(R.id.network_status)
					.findViewById(R.id.app_btn_text));
			// Red is the default; only a connected state switches to the green background and the
			// ok text.
			int res = R.drawable.btn_red_big;
			if (connected) {
				l.setLabelKey(this, "network_ok_label",
						AppLabelStyle.AppLabelStyleBtn);
				res = R.drawable.btn_green_big;
			} else {
				l.setLabelKey(this, "network_err_label",
						AppLabelStyle.AppLabelStyleBtn);
			}

			Log.d("xmpp", "onDisconnected after set label");
			((AppButton) container.findViewById(R.id.app_btn))
					.setBackgroundResource(res);
			l.setup(this);
		} catch (Exception e) {
			Log.e("xmpp", "Error updating status");
		}
		Log.d("xmpp", "status " + connected + " " + l.getText());
	}

	public void selectTab1(View container) {
		setupTabs((FrameLayout) container,
				(FrameLayout) findViewById(R.id.tab_2_home_container), 1);
	}

	public void selectTab2(View container) {
		setupTabs((FrameLayout) findViewById(R.id.tab_1_home_container),
				(FrameLayout) container, 2);
	}

	/**
	 * performClick on personalContactTab runs homeTab1's listener, so this also selects the
	 * personal contacts list.
	 */
	public void selectTab1WithPersonalContacts(View container) {
		setupTabs((FrameLayout) container,
				(FrameLayout) findViewById(R.id.tab_2_home_container), 1);
		personalContactTab.performClick();
	}

	/**
	 * Stores the tab, paints the chosen tab yellow and the other gray, and fades the stages; a
	 * value other than 1 or 2 paints both gray and changes no visibility.
	 */
	public void setupTabs(FrameLayout tab1, FrameLayout tab2, int selectedTab) {
		this.selectedTab = selectedTab;
		tab1.setBackgroundColor(selectedTab == 1 ? getResources().getColor(
				R.color.yellow_menu) : getResources().getColor(
				R.color.gray_menu));
		tab2.setBackgroundColor(selectedTab == 2 ? getResources().getColor(
				R.color.yellow_menu) : getResources().getColor(
				R.color.gray_menu));

		switch (selectedTab) {
		case 1:
			fadeIn(findViewById(R.id.toolbar_1_main_container),
					500);
			fadeIn(findViewById(R.id.home_1_stage_container),
					500);
			fadeOut(findViewById(R.id.home_2_stage_container),
					500);
			break;
		case 2:
			fadeOut(findViewById(R.id.toolbar_1_main_container),
					500);
			fadeOut(findViewById(R.id.home_1_stage_container),
					500);
			fadeIn(findViewById(R.id.home_2_stage_container),
					500);
			break;
		default:
			break;
		}
	}

	/**
	 * Paints the matching button yellow and the rest blue; only 1 and 2 switch the contact lists,
	 * so 3 or 4 just recolour.
	 */
	public void setupHomeBtns(int selectedButton) {
		homeTab1
				.setBackgroundColor(getResources().getColor(
						selectedButton == 1 ? R.color.bg_header_yellow
								: R.color.bg_header_blue));
		homeTab2
				.setBackgroundColor(getResources().getColor(
						selectedButton == 2 ? R.color.bg_header_yellow
								: R.color.bg_header_blue));
		homeTab3.setBackgroundColor(getResources().getColor(
				selectedButton == 3 ? R.color.bg_header_yellow
						: R.color.bg_header_blue));
		homeTab4.setBackgroundColor(getResources().getColor(
				selectedButton == 4 ? R.color.bg_header_yellow
						: R.color.bg_header_blue));
		switch (selectedButton) {
		case 1:
			fadeIn(findViewById(R.id.home_personal_contacts_container),
					500);
			fadeOut(findViewById(R.id.home_costa_contacts_container),
					500);
			break;
		case 2:
			fadeOut(findViewById(R.id.home_personal_contacts_container),
					500);
			fadeIn(findViewById(R.id.home_costa_contacts_container),
					500);
			break;
		default:
			break;
		}
	}

	/**
	 * Animates a view's bottom margin by delta over 500 ms. The view must have
	 * RelativeLayout.LayoutParams, or the constructor cast fails, and must be a ViewGroup for
	 * setMargin.
	 */
	public class TranslateYAnimation extends Animation {
		private View view;

		private int marginStart;
		private int delta;

		public TranslateYAnimation(View view, int delta) {
			setDuration(500);
			this.view = view;
			marginStart = (((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
			this.delta = delta;
			Log.v("tansalteYAnimation", "marginStart=" + marginStart
					+ " marginEnd=" + this.delta);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			Log.v("tansalteYAnimation", "interpolatedTime=" + interpolatedTime);
			// Example: marginStart 20, delta -80, time 0.5 gives 20 + (int)(-40) = -20; at time 1
			// or more the margin is exactly 20 - 80 = -60.
			if (interpolatedTime > 0 && interpolatedTime < 1) {
				int margin = marginStart + (int) (this.delta * interpolatedTime);
				Log.v("tansalteYAnimation", "margin=" + margin);
				setMargin((ViewGroup) view, 0, 0, 0, margin);
			} else if (interpolatedTime >= 1) {
				setMargin((ViewGroup) view, 0, 0, 0, marginStart + delta);
				Log.v("tansalteYAnimation", "marginend=" + (marginStart + delta));
			} else if (interpolatedTime <= 0f) {
				setMargin((ViewGroup) view, 0, 0, 0, marginStart);
				Log.v("tansalteYAnimation", "marginStart=" + marginStart);
			}
		}

	}

	/**
	 * Animates a bottom margin from its current value to -80 when opening or 0 when closing; the
	 * view needs LinearLayout.LayoutParams.
	 */
	public class ToggleAnimation extends Animation {
		private View view;
		private boolean open;
		private int marginStart;
		private int marginEnd;

		public ToggleAnimation(View view, boolean open) {
			super();
			setDuration(500);
			this.view = view;
			this.open = open;
			marginStart = (((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
			marginEnd = open ? -80 : 0;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Example: start 0, opening, time 0.25 gives 0 + (int)(-80 * 0.25) = -20; the last
			// frame sets exactly -80.
			if (interpolatedTime < 1) {
				setMargin((ViewGroup) this.view, 0, 0, 0, marginStart
						+ (int) ((marginEnd - marginStart) * interpolatedTime));
			} else {
				setMargin((ViewGroup) this.view, 0, 0, 0, marginEnd);
			}
		}
	}

	/**
	 * Resizes a conversation item's image to 72 when opening or 100 when closing, in 640-wide
	 * units, and changes the item's height by the same amount.
	 */
	public class OpenCloseContactItemAnimation extends Animation {

		private DisplayMetrics metrics;

		private View view;
		private int widthContainer;
		private int heightContainer;
		private int startSizeImage;
		private int endSizeImage;
		boolean open;

		public OpenCloseContactItemAnimation(View view, boolean open) {
			super();
			setDuration(500);
			this.view = view;
			this.open = open;
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			startSizeImage = getConversationRealPixelTo640(((LinearLayout.LayoutParams) view
					.findViewById(R.id.conversation_contact_image_container)
					.getLayoutParams()).height);
			endSizeImage = open ? 72 : 100;
			heightContainer = getConversationRealPixelTo640(view
					.getLayoutParams().height);
			widthContainer = getConversationRealPixelTo640(view
					.getLayoutParams().width);

		}

		/**
		 * Converts pixels to 640-wide units by screen width. Example: widthPixels 1080 and 540 px
		 * gives 540 / 1080 * 640 = 320; the cast drops any fraction.
		 */
		private int getConversationRealPixelTo640(int screenWeightPx) {
			return (int) (((float) screenWeightPx)
					/ (metrics.widthPixels)
					* 640);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			if (interpolatedTime < 1) {
				int sizeImage = startSizeImage
						+ ((int) ((endSizeImage - startSizeImage) * interpolatedTime));

				// This local shadows the field, so each frame adds the image delta to the starting
				// height: start 100, end 72, time 0.5 makes both the image and container 14 units
				// smaller.
				int heightContainer = this.heightContainer
						+ ((int) ((endSizeImage - startSizeImage) * interpolatedTime));
				setFrame((ViewGroup) this.view
						.findViewById(R.id.conversation_contact_image_container),
						14, 14, sizeImage, sizeImage);
				setSize((ViewGroup) this.view, widthContainer, heightContainer);
			} else {
				setFrame((ViewGroup) this.view
						.findViewById(R.id.conversation_contact_image_container),
						14, 14, endSizeImage, endSizeImage);
			}
		}
	}
}
