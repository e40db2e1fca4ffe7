package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.selleto.costaintouch.sip.CallProximityManager;
import com.selleto.costaintouch.sip.ScreenLocker;
import com.selleto.gtap.utils.Datetime;
import com.selleto.gtap.utils.image.WebImageCache;
import com.normetix.costa.api.ISipService;
import com.normetix.costa.api.SipCallSession;
import com.normetix.costa.service.SipService;
import com.normetix.costa.utils.keyguard.KeyguardWrapper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallActivity extends CostaActivity implements CallProximityManager.ProximityDirector {

	private ISipService sipService;
	private SipCallSession call = null;
	private boolean mute = false;
	private CallProximityManager proximityManager;
	private KeyguardWrapper keyguardManager;
	boolean callAdded = false;
	boolean callAccepted = false;
	boolean callIncoming = false;
	private Timer quitTimer;
	private SipCallSession.MediaState lastMediaState;
	private AppLabel callStatus;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private long callDuration = 0;
	private DBManager db = null;
	private JSONObject contactInfo;
	private String userId = null;
	private Chronometer chronometer;
	
	private ServiceConnection sipConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				sipService = ISipService.Stub.asInterface(binder);
				call = getIntent().getParcelableExtra("call_info");
				if (call.isIncoming()) {
					Log.d("sip", "is incoming");
					callIncoming = true;
				}
				log(call.toString());
			} catch (Exception e) {
				error(e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};
	
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (sipService != null) {
				if (action.equals("com.normetix.costa.service.CALL_CHANGED")) {
					log(action);
					try {
						SipCallSession theCall = intent.getParcelableExtra("call_info");
						log(theCall.getRemoteContact());
						if (call == null) call = theCall;
						if (call.getCallId() == theCall.getCallId()) {
							call = theCall;
							if (callStatus != null) {
							switch (call.getCallState()) {
							case SipCallSession.InvState.CALLING:
								if (call.isIncoming()) {
									Log.d("sip", "is incoming");
									callIncoming = true;
								}
								Log.d("sip", "calling...");
								callStatus.setLabelKey(CallActivity.this, "call_page_label_3", AppLabel.AppLabelStyle.AppLabelCallStatus);
								callStatus.setup(CallActivity.this);
								break;
							case SipCallSession.InvState.INCOMING:
								Log.d("sip", "Want to acquire");
								if (wakeLock != null && !wakeLock.isHeld()) {
									Log.d("sip", "Acquiring");
									wakeLock.acquire();
								}
								callStatus.setLabelKey(CallActivity.this, "call_page_label_3", AppLabel.AppLabelStyle.AppLabelCallStatus);
								callStatus.setup(CallActivity.this);
								if (call.isIncoming()) {
									Log.d("sip", "is incoming");
									callIncoming = true;
								}
								Log.d("sip", "calling...");
								break;
							case SipCallSession.InvState.CONNECTING:
								if (call.isIncoming()) {
									Log.d("sip", "CONNECTING is incoming");
									callIncoming = true;
								}
								Log.d("sip", "Want to acquire");
								if (wakeLock != null && !wakeLock.isHeld()) {
									Log.d("sip", "Acquiring");
									wakeLock.acquire();
								}
								if (!call.isIncoming()) {
									callStatus.setLabelKey(CallActivity.this, "call_page_label_3", AppLabel.AppLabelStyle.AppLabelCallStatus);
									callStatus.setup(CallActivity.this);
								}
								break;
							case SipCallSession.InvState.CONFIRMED:
								if (!call.isIncoming()) {
									onCallAccepted();
								}
								break;
							case SipCallSession.InvState.DISCONNECTED:
								chronometer.stop();
								callDuration = SystemClock.elapsedRealtime() - chronometer.getBase();
								if (callIncoming) {
									Log.d("sip", "Incoming Call Status Code: " + call.getLastStatusCode() + "/"
											+ call.getLastStatusComment());
								} else {
									Log.d("sip", "Outgoing Call Status Code: " + call.getLastStatusCode() + "/"
											+ call.getLastStatusComment());
								}
								if (wakeLock != null && wakeLock.isHeld()) {
									Log.d("sip", "Releasing wake up lock");
									wakeLock.release();
								}
								delayedQuit();
								break;
							case SipCallSession.InvState.EARLY:
								Log.d("sip", "Want to acquire");
								if (wakeLock != null && !wakeLock.isHeld()) {
									Log.d("sip", "Acquiring");
									wakeLock.acquire();
								}
								if (call.isIncoming()) {
									Log.d("sip", "EARLY is incoming");
									callIncoming = true;
								}
								break;
							default:
								break;
							}
							if (call.getCallState() == SipCallSession.InvState.DISCONNECTED) {
								addCallToHistory();
								call = null;
							}
						}
					} else if (call.isOngoing()) {
							Log.d("sip", "BUSY");
							sipService.hangup(theCall.getCallId(),486);
							String uid = theCall.getRemoteContact().substring(theCall.getRemoteContact().indexOf("sip:")+4,theCall.getRemoteContact().indexOf("@"));
							String[] params = {uid,new Datetime().format("yyyy-MM-dd HH:mm:ss"),"history_missed_call",uid};
							db.query("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,5,0,(select max(rid) as maxrid from chat where uid = ?))",params);
							sendBroadcast(new Intent("com.selleto.costaintouch.MISSED_CALL_INTENT"));
						}
					} catch (Exception e) {
						error(e);
					}
				}
			}
		}
	};

	private class QuitTimerTask extends TimerTask{
		@Override
		public void run() {
			Log.d("sip","Run quit timer");
			finish();
		}
	}

	private void addCallToHistory() {
		Log.d("sip", "Status code: " + call.getLastStatusCode());
		Log.d("sip", "OtherNumber: " + userId);
		if (proximityManager != null) {
			Log.d("sip", "Stopping proximityManager");
			proximityManager.stopTracking();
			proximityManager.release(0);
		}
		try {
				if (callIncoming) {
					Log.d("sip", "addCallToHistory " + call.getLastStatusCode() + "/"
							+ call.getLastStatusComment());
				} else {
					Log.d("sip", "addCallToHistory " + call.getLastStatusCode() + "/"
							+ call.getLastStatusComment());
				}
					callAdded = true;
					String text = "";
					if (callIncoming) {
						if (call.getLastStatusCode()==487) text = "history_missed_call";
						else 
							if (call.getLastStatusCode()==603) text = "history_refused_call";
							else 
								if (call.getLastStatusCode()==200) text = chronometer.getText().toString();
								
						String[] params = {userId,new Datetime().format("yyyy-MM-dd HH:mm:ss"),text,userId};
						if (call.getLastStatusCode()==487){
							db.query("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,5,0,(select max(rid) as maxrid from chat where uid = ?))",params);
							sendBroadcast(new Intent("com.selleto.costaintouch.MISSED_CALL_INTENT"));
						} else {
							db.query("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,5,1,(select max(rid) as maxrid from chat where uid = ?))",params);
						}
					} else {
						if (call.getLastStatusCode()==480 || 
							call.getLastStatusCode()==408) text = "history_contact_not_available";
						else if (call.getLastStatusCode()==603) text = "history_rejected_call";
						else if (call.getLastStatusCode()==200) text = chronometer.getText().toString();
						else if (call.getLastStatusCode()==487) text = "history_cancelled_call";
						else if (call.getLastStatusCode()==486) text = "history_contact_busy";
						else {
							text = "history_contact_" + call.getLastStatusCode();
						}
						String[] params = {userId,new Datetime().format("yyyy-MM-dd HH:mm:ss"),text,userId};
						db.query("insert into chat (uid,timestamp,message,type,state,rid) values (?,?,?,4,1,(select max(rid) as maxrid from chat where uid = ?))",params);
					}
					sendBroadcast(new Intent("com.selleto.costaintouch.UPDATE_CHAT_INTENT"));
					sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
		} catch (Exception e) {
			error(e);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call);
		setSize(R.id.call_bg_container, 640, 854);
		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}
		final ViewGroup stage = (ViewGroup) findViewById(R.id.call_bg_container);
		this.takeKeyEvents(true);
		SipCallSession currentCall = getIntent().getParcelableExtra("call_info");
		boolean isCabineNumber = false;
		
		//Contact Info
		ContactImage contactImage = (ContactImage)findViewById(R.id.call_contact_image);
		try{
			db = new DBManager(getApp(),this);
		}catch(Exception e){
			error(e);
		}
		
		try {
			
			Bitmap bm;
			userId = currentCall.getRemoteContact().substring(currentCall.getRemoteContact().indexOf("sip:")+4,currentCall.getRemoteContact().indexOf("@"));
			SharedPreferences sharedPreferences = getApp().getSharedPreferences();
			JSONObject conf = new JSONObject(sharedPreferences.getString("configuration", null));
			String prefix = conf.getString("externalCallPrefix");
			
			
			if(userId.startsWith(prefix)){
				String phoneNumber = userId.replace(prefix, "");
				JSONArray contacts = conf.getJSONArray("serviceContacts");
				int i = 0 ;
				while(i<contacts.length() && !contacts.getJSONObject(i).getString("phoneNumber").equals(phoneNumber)) i++;
				contactInfo = new JSONObject();
				if(i<contacts.length()){
					JSONObject objSelected = contacts.getJSONObject(i);
					JSONArray details = objSelected.getJSONArray("Details");
					String lang = getApp().getLang();
					for(int j = 0 ; j < details.length() ; j++){
						if(lang.equals(details.getJSONObject(j).getString("Culture"))){
							contactInfo.put("name", details.getJSONObject(j).getString("Name"));
							contactInfo.put("status", details.getJSONObject(j).getString("Description"));
							break;
						}
					}
					WebImageCache cache = new WebImageCache(this);
					bm = cache.get(getApp().devUrl(objSelected.getString("imageUrl")));
				}
				else{
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.call_default_user);
					contactInfo.put("name",phoneNumber);
					isCabineNumber = true;
				}
			}
			else{
				contactInfo = db.query("select * from contacts where uid = ?", new String[]{userId}).getJSONObject(0);
				File f = new File(getFilesDir(),userId+".jpg");
				if(f.exists()){
					bm = BitmapFactory.decodeFile(f.getAbsolutePath());
					if(bm==null)
						bm = BitmapFactory.decodeResource(getResources(), R.drawable.call_default_user);
				}
				else
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.call_default_user);
			}
				
			contactImage.setImageBitmap(bm);
			
			//And his name
			setFrame(R.id.call_contact_name_container, 0, 600, 640, 100);
			AppLabel label = (AppLabel)findViewById(R.id.call_contact_name);
			Log.d("Call", "Called Contact info : "+contactInfo);
			if(isCabineNumber){
				label.setLabelKey(CallActivity.this,"call_page_label_2", AppLabel.AppLabelStyle.AppLabelCallName);
				label.setup(CallActivity.this);
				label.setLabelKey(CallActivity.this,"", AppLabel.AppLabelStyle.AppLabelStyleContactName);
				try{
					label.setText(contactInfo.getString("name"));
				}
				catch(Exception e){
					error(e);
				}
			}
			else{
				label.setLabelKey(CallActivity.this,"", AppLabel.AppLabelStyle.AppLabelCallName);
				label.setup(CallActivity.this);
				try{
					label.setText(contactInfo.getString("name"));
				}
				catch(Exception e){
					error(e);
				}
			}
		} catch (Exception e) {
			error(e);
		}
	
		//Call Status
		callStatus = (AppLabel)findViewById(R.id.call_status);
		setFrame(R.id.call_status_container, 0, 450, 640, 150);
		callStatus.setLabelKey(CallActivity.this, "call_page_label_3", AppLabel.AppLabelStyle.AppLabelCallStatus);
		callStatus.setup(CallActivity.this);
		
		//Buttons
		if (!currentCall.isIncoming()) { 
			addCallButtons(stage);
		} else {
			
			int wBtn = 115;
			int wBtnPad = (640 - (wBtn * 2))/3;
			final ViewGroup answerButton = UIUtils.addPadBtn(CallActivity.this, R.drawable.dial_answer, 
					stage, "call_page_btn_6", AppLabel.AppLabelStyle.AppLabelChatVoipGreenNormal, wBtnPad, 700, wBtn, wBtn);
			final ViewGroup declineButton = UIUtils.addPadBtn(CallActivity.this, R.drawable.dial_hangout, 
					stage, "call_page_btn_7", AppLabel.AppLabelStyle.AppLabelChatVoipRedNormal, 387, 700, wBtn, wBtn);
			
			answerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						onCallAccepted();
						sipService.answer(call.getCallId(), 200);
						fadeOut(answerButton, 500);
						fadeOut(declineButton, 500);
						addCallButtons(stage);
					} catch (Exception e) {
						error(e);
					}
				}
			});
			declineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Log.d("sip", "Decline...");
						sipService.hangup(call.getCallId(), 603);
						delayedQuit();
					} catch (Exception e) {
						error(e);
					}
				}
			});
		}
		
		registerReceiver(callStateReceiver, new IntentFilter("com.normetix.costa.service.CALL_CHANGED"), SipXmppActivity.BROADCAST_PERMISSION, null);
		bindService(new Intent(this, SipService.class), sipConnection, Context.BIND_AUTO_CREATE);
		chronometer = (Chronometer)findViewById(R.id.chronometer);
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer ch) {
				callStatus.replaceVariable(chronometer.getText().toString());
				callStatus.setup(CallActivity.this);
			}
		});
		
		ScreenLocker lockOverlay = (ScreenLocker) findViewById(R.id.lockerOverlay);
		lockOverlay.setActivity(this);
		proximityManager = new CallProximityManager(this, this, lockOverlay);
		keyguardManager = KeyguardWrapper.getKeyguardManager(this);
		proximityManager.startTracking();
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.normetix.costa.onIncomingCall");
		wakeLock.setReferenceCounted(false);
		Log.d("sip", "Want to acquire");
		if (wakeLock != null && !wakeLock.isHeld()) {
			Log.d("sip", "Acquiring");
			wakeLock.acquire();
		}
	}

	protected void onCallAccepted() {
		if (!callAccepted) {
			callAccepted = true;
			callStatus.setLabelKey(CallActivity.this,"call_page_label_4", AppLabel.AppLabelStyle.AppLabelCallStatus);
			callStatus.setup(CallActivity.this);
			callStatus.replaceVariable("00:00");
			chronometer.setBase(SystemClock.elapsedRealtime()+callDuration);
			chronometer.start();
		}
	}

	private void addCallButtons(final ViewGroup stage) {
		int wBtn = 115;
		int wBtnPad = (640 - (wBtn * 2))/3;
		final ViewGroup muteButton = UIUtils.addPadBtn(CallActivity.this, R.drawable.dial_mute_off, 
				stage, "call_page_btn_3", AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal, wBtnPad, 700, wBtn, wBtn);
		final ViewGroup hangupButton = UIUtils.addPadBtn(CallActivity.this, R.drawable.dial_hangout, 
				stage, "call_page_btn_5", AppLabel.AppLabelStyle.AppLabelChatVoipRedNormal, 387, 700, wBtn, wBtn);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Log.d("sip", "Clicking mute");
					if (sipService == null) {
						Log.d("sip", "Clicking mute, service is null ignoring");
					}else {
						mute = ! mute;
						sipService.setMicrophoneMute(mute);
						if (mute) {
							((ImageView)muteButton.findViewById(R.id.app_pad_btn_icon)).setImageResource(R.drawable.dial_mute_on);
						}else {
							((ImageView)muteButton.findViewById(R.id.app_pad_btn_icon)).setImageResource(R.drawable.dial_mute_off);
						}
					}
				} catch (Exception e) {
					error(e);
				}
			}
		});
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("sip","End call:"+sipService+" call "+call);
				try {
					sipService.hangup(call.getCallId(), 200);
				} catch (Exception e) {
					Log.e("sip","Error during hangup");
				}
				fadeOut(muteButton, 500);
				fadeOut(hangupButton, 500);
				delayedQuit();
			}
		});
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(callStateReceiver);
		unbindService(sipConnection);
		proximityManager.stopTracking();
		proximityManager.release(0);
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d("sip", "Releasing wake up lock");
			wakeLock.release();
		}
		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}
		db.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		keyguardManager.unlock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		keyguardManager.lock();
	}

	@Override
	protected void onResume() {
		log("onResume");
		super.onResume();
		Log.d("sip", "onResume");
	}

	@Override
	protected void onPause() {
		log("onPause");
		super.onPause();
		Log.d("sip", "onPause");
	}


	/*
	 * Proximity manager interractions
	 */

	@Override
	public boolean shouldActivateProximity() {
		boolean shouldActivate = true;
		Log.d("sip","shouldActivateProximity");
		return shouldActivate;
	}
	
	@Override
	public void onProximityTrackingChanged(boolean acquired) {
		Log.d("sip","onProximityTrackingChanged "+acquired);
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		if( keyCode == KeyEvent.KEYCODE_BACK) {
    			Log.d("sip", "Back button pressed!");
    		}
    		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    			Log.d("sip", "Search button pressed!");
		}
    		if (keyCode == KeyEvent.KEYCODE_MENU) {
    			Log.d("sip", "Menu button pressed!");
		} else if(keyCode  == KeyEvent.KEYCODE_HOME) {
			Log.d("sip", "Home button pressed!");
		}
		
		Log.d("sip", "Key " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d("sip", "Key Volume");
			int direction = AudioManager.ADJUST_RAISE;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				direction = AudioManager.ADJUST_LOWER;
			}
			
			if(sipService != null) {
				try {
					Log.d("sip", "changing volume");
					sipService.adjustVolume(call, direction, AudioManager.FLAG_SHOW_UI);
				} catch (Exception e) {
					Log.e("sip", "Can't adjust volume", e);
				}
			}
			break;
		default:
			break;
		}
		
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	private synchronized void delayedQuit() {
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d("sip", "Releasing wake up lock");
			wakeLock.release();
		}
		proximityManager.release(0);

		Log.d("sip", "Start quit timer");
		try {
			sipService.hangup(call.getCallId(), 200);
		} catch (Exception e) {
			Log.e("sip","Trying to definitely close the call");
		}
		finish();
	}
}
