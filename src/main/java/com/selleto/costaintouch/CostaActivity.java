package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.toolbox.Volley;
import com.selleto.costaintouch.backend.WebService;
import com.selleto.costaintouch.backend.models.CheckResponse;
import com.selleto.costaintouch.backend.models.ProductPrice;
import com.selleto.costaintouch.chatvoip.ChatVoipActivity;
import com.selleto.costaintouch.cruiseplanner.TimesheetActivity;
import com.selleto.costaintouch.findyourway.FindYourWayActivity;
import com.selleto.costaintouch.infocruise.InfoCruiseActivity;
import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.CallBack;
import com.normetix.costa.api.SipCallSession;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CostaActivity extends AppActivity {

    protected final boolean END_INTRO_FRAME = true;

    protected boolean isMenuOpen = false;
    public boolean isChatWarningMenuEnabled = true;

    private final static String TAG = "CostaActivity";

    /**
     * Refreshes the unread badge: the one inside the open menu, or the header badge when the menu
     * is closed and header warnings are enabled.
     */
    protected BroadcastReceiver messageIncomingReceiverCP = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isMenuOpen) {
                updatePendingMessageUI((AppLabel)findViewById(R.id.chat_warning_menu_content_text), findViewById(R.id.chat_warning_menu_content));
            } else if (isChatWarningMenuEnabled) {
                updatePendingMessageUI((AppLabel)findViewById(R.id.header_chat_warning), findViewById(R.id.header_chat_warning_container));
            }
        }
    };
	public static final String MESSAGE_INCOMING_INTENT_CP = "com.selleto.costaintouch.cruiseplanner.MESSAGE_INCOMING_INTENT_CP";

    protected void updatePendingMessageUI(AppLabel text, View view) {
        updatePendingMessageUI(text, view, 500);
    }

    /**
     * Counts unread chat rows (state 0) whose type is 2 to 5. A positive count shows the badge
     * with the number; zero hides it and clears the text. Any failure, including a missing view,
     * is only reported through error.
     */
    protected void updatePendingMessageUI(AppLabel text, View view, int duration) {
        try {
            int count = db().query("select count(*) as value from chat where (type=2 or type=3 or type=4 or type=5) and state=0").getJSONObject(0).getInt("value");
            if (count > 0) {
                fadeIn(view, duration);
                text.setText(Integer.toString(count));
            } else {
                fadeOut(view, duration);
                text.setText("");
            }
        } catch (JSONException e) {
            error(e);
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!(this instanceof TimesheetActivity)) {
        }

        getApp().setupImageLoaderIfNeeded(this);
        getApp().requestQueue = Volley.newRequestQueue(this);

        if (getApp().IsBeeper()) {
            SetImmersiveMode();
        }

    }

    /**
     * The XOR adds each flag because the method only runs when IMMERSIVE_STICKY is not set. Any of
     * the three flags that was already set would be cleared instead.
     */
    void SetImmersiveMode()
    {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // True only when IMMERSIVE_STICKY is already among the current flags.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (!isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode on.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    public DBManager db() {
        return getApp().getDb();
    }

    public CostaApp getApp() {
        return (CostaApp) getApplication();
    }

    /**
     * The flavor flags come from string resources holding "true" or "false"; any other text reads
     * as false.
     */
    public boolean isCosta() {
        return Boolean.valueOf(getString(R.string.costa));
    }

    public boolean isIbero() {
        return Boolean.valueOf(getString(R.string.ibero));
    }

    public boolean isAida() {
        return Boolean.valueOf(getString(R.string.aida));
    }

    /**
     * The button is attached to parent before setFrame runs, and it is sized at 260 by 82 with a
     * 220-wide text area inset by 20.
     */
    public Button addBtn(ViewGroup parent, String labelKey, int x, int y) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.app_btn, null);
        parent.addView(view);
        setFrame(view, x, y, 260, 82);
        setFrame((ViewGroup) view.findViewById(R.id.app_btn_text_container), 20, 0, 220, 72);
        AppLabel btn1Label = (AppLabel) view.findViewById(R.id.app_btn_text);
        btn1Label.setLabelKey(this, labelKey, AppLabel.AppLabelStyle.AppLabelStyleBtn);
        btn1Label.setup(this);
        Button btn = (Button) view.findViewById(R.id.app_btn);
        return btn;
    }

    public void setHeader(String labelKey, int drawable1, int drawable2) {
        setHeader(labelKey, drawable1, drawable2, false);
    }

    /**
     * The WiFi slot is positioned only when requested, but it is always hidden afterwards. With
     * WiFi the title narrows from 448 to 256 and starts at 192 instead of 96.
     */
    public void setHeader(String labelKey, int drawable1, int drawable2, boolean showWiFi) {

        setSize(R.id.header, 640, 96);

        setFrame(R.id.header_btn1_container, 16, 16, 64, 64);
        setFrame(R.id.header_title_container, showWiFi ? 192 : 96, 0, showWiFi ? 256 : 448, 96);
        if (showWiFi) {
            setFrame(R.id.header_btn_wifi_container, 454, 16, 80, 64);
        }
        findViewById(R.id.header_btn_wifi_container).setVisibility(View.GONE);
        setFrame(R.id.header_btn2_container, 560, 16, 64, 64);

        AppLabel headerLabel = (AppLabel) findViewById(R.id.header_title);
        headerLabel.setLabelKey(this, labelKey, AppLabel.AppLabelStyle.AppLabelHeaderTitle);
        headerLabel.setup(this);
        Button btn1 = (Button) findViewById(R.id.header_btn1);
        btn1.setBackgroundResource(drawable1);
        Button btn2 = (Button) findViewById(R.id.header_btn2);
        btn2.setBackgroundResource(drawable2);

        setFrame((ViewGroup)findViewById(R.id.header_chat_warning_container), 545, 15, 38, 38);
        AppLabel chatWarningLabel = (AppLabel) findViewById(R.id.header_chat_warning);
        chatWarningLabel.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelChatWarningMenu);
        chatWarningLabel.setup(this);

    }

    public void onHeaderBtn1(View view) {

    }

    public void onHeaderBtn2(View view) {

    }

    /**
     * Three seconds after every resume, the first SIP call whose state is not 6, -1 or 0 is
     * reopened in the in-call screen. The Timer thread is never cancelled, and startActivity is
     * called from it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getApp().getSipService() != null) {
                        SipCallSession[] calls = getApp().getSipService().getCalls();
                        // Only the first matching call is shown; the break stops after one
                        // activity launch.
                        for (int c = 0; c < calls.length; c++) {

                            SipCallSession call = calls[c];
                            // we filter out invalid calls
                            if (call.getCallState() != SipCallSession.InvState.DISCONNECTED && call.getCallState() != -1
                                    && call.getCallState() != 0) {
                                Log.d("sip", "Trying to show call.." + call.getCallId() + " callState:" + call.getCallState() + " lastStatusCode:" + call.getLastStatusCode() + " comment: " + call.getLastStatusComment() + " mediaStatus:" + call.getMediaStatus());
                                Intent notificationIntent = new Intent(
                                        "com.normetix.costa.phone.action.INCALL");
                                notificationIntent.putExtra("call_info", call);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(notificationIntent);
                                break;
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }


	/**
	 * URLEncoder turns spaces into '+', which the replace changes to "%20". For example "a b"
	 * becomes "a%20b". If encoding fails, the input is returned unchanged.
	 */
	public String encodeData(String data) {
		try {
			data = URLEncoder.encode(data, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			error(e);
		}
		return data;
	}

    public void makeCall(String sipAddress) {
    }

    public void checkService(ServiceStatusTask r) {
        checkService(r, true);
    }

    /**
     * Here we check user service status and perform a callback with the result
     * @param r runnable
     * @param useCacheIfPossible if the cached status is up to date, use it rather than
     *                           performing a connection check
     */
    public void checkService(ServiceStatusTask r, boolean useCacheIfPossible) {
    	checkService(r, useCacheIfPossible, true);
    }

    public void checkService(ServiceStatusTask r, boolean useCacheIfPossible, boolean showBusy) {
        try {
            // The cache is used only when the caller allows it and the app reports the stored
            // status as up to date; otherwise a network check always runs.
            if (getApp().wsServiceStatusIsUpdated() && useCacheIfPossible) {
                log("ServiceStatus is updated: " + serviceString());
                runCallback(r);
            } else {
                log("ServiceStatus is obsolete, checking...");
                checkServiceRequest(r, showBusy);
            }
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * The status is copied into the task before it is posted, so the task reads the value as it
     * was when the chain finished.
     */
    private void runCallback(ServiceStatusTask r) {
        r.setServiceStatus(getApp().getServiceStatus());
        runOnUiThread(r);
    }

    /**
     * Resets the status to ServiceOk before any request, so runCallback reports ServiceOk unless
     * something else changes it during the chain. Every success and error path ends in
     * runCallback, so the task always runs exactly once per chain that finishes.
     */
    private void checkServiceRequest(final ServiceStatusTask r, final boolean showBusy) {
        getApp().setServiceStatus(CostaApp.ServiceStatus.ServiceOk);
        String AuthToken;
        AuthToken = "";

        Log.v("check", "start checkServiceRequest");
        if (getApp().getUserData() != null) {
            try {
                AuthToken = getApp().getString_UserData_AuthToken();
                getApp().getString_UserData_ShipCode();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // No auth token means the user has no stored data yet; the fresh-start check tries board
        // first and falls back to shore.
        if (AuthToken.equals("")) {
            Log.v("check", "there isn't AuthToken->FreshStart");
            callFreshStartWSOnBoard(showBusy, new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    runCallback(r);
                    return false;
                }
            }, new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    runCallback(r);
                    return false;
                }
            });

        } else {
            Log.v("check", "AuthToken present");

            // The server last known to answer is asked first; each branch falls over to the other
            // server when the answer or the stored status says so.
            if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
                callWSOnShore(showBusy, AuthToken, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        runCallback(r);
                        return false;
                    }
                }, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        runCallback(r);
                        return false;
                    }
                });

            } else {
                callWSOnBoard(showBusy, AuthToken, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        runCallback(r);
                        return false;
                    }
                }, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        runCallback(r);
                        return false;
                    }
                });
            }
        }
    }


    /**
     * Asks the shore server which side the device should use. On "Shore" it moves the app to
     * shore; otherwise it tries the board server, but only if the app currently thinks it is on
     * shore, so the two servers cannot keep handing off to each other forever.
     */
    private void callWSOnShore(final boolean showBusy, final String AuthToken, final CallBack success, final CallBack error) {
        Log.v("check", "callWSOnShore");

        if (showBusy && findViewById(R.id.spinner) != null) {
            if (!findViewById(R.id.spinner).isShown()) {
                fadeIn(findViewById(R.id.spinner), 500);
            }
        }
        String url = getApp().getShoreUrl("Check" + "?AuthToken=" + AuthToken);

        WsCallTask t = new WsCallTask(this, url) {
            @Override
            public void onValidJSON(JSONObject response,
                                    RegistrationActivity.ErrorCodes code, String msg, JSONObject d, JSONArray d2) throws JSONException {
                Log.v("check", "WSOnShore is Online");
                String res = "";

                try {

                    getApp().setCheckWs(response);
                    if (d.getString("ExpectedStatusString").equals(EXPECTED_STATUS_SHORE)) {
                        Log.v("check", "WSOnShore ExpectedStatusString SHORE");
                        updateStatusOnShore(showBusy, success, error);


                    } else {
                        Log.v("check", "WSOnShore ExpectedStatusString BOARD");

                        // Reached when shore says the device belongs on board. If the app already
                        // thinks it is on board, the error callback runs instead of a second board
                        // check, which ends the chain.
                        if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
                            callWSOnBoard(showBusy, AuthToken, success, error);
                        } else {
                            Log.v("check", "DISCESA\tANTICIPATA!Do nothing");
                            if (error != null)
                                error.execute();
                        }
                    }

                } catch (Exception ok) {
                    // res is never assigned after being set to "", so this log always prints an
                    // empty response.
                    Log.d("check", "ERROR ON CHECK: response is=" + res);

                    wsShoreError(showBusy, ok, AuthToken, success, error);
                    // The finally block still runs after this return and fades the spinner, even
                    // though wsShoreError may already have started a board check that shows it
                    // again.
                    return;

                } finally {
                    if (showBusy && findViewById(R.id.spinner) != null) {
                        fadeOut(findViewById(R.id.spinner), 500);
                    }
                }

            }

            @Override
            public void onError(Exception e) {
                Log.v("check", "WSOnSHORE not respond");
                wsShoreError(showBusy, e, AuthToken, success, error);

            }

            // Unless marked on shore (the only status that asks shore first), a shore failure
            // ends the chain with the error callback. Otherwise it falls back to the board server.
            // If that board check then wants shore while the app is marked shore, that path also
            // ends in the error callback, so the two servers do not keep calling each other.
            private void wsShoreError(boolean showBusy, Exception e, String AuthToken, CallBack success, CallBack error) {
                error(e);
                if (getApp().getWSServiceStatus() != CostaApp.WSServiceStatus.WSOnShore) {
                    Log.v("check", "MYStatus ONBOARD DO NOTHING");
                    if (showBusy && findViewById(R.id.spinner) != null)
                        fadeOut(findViewById(R.id.spinner), 500);
                    if (error != null)
                        error.execute();
                } else { // Check on board service
                    Log.v("check", "MYStatus ONSHORE");
                    callWSOnBoard(showBusy, AuthToken, success, error);
                }
            }
        };

        // Thirty-second ceiling per Check call. A full shore-then-board fallback can therefore
        // take about a minute before the callback runs.
        t.setMaxTimeout(30000);
        getApp().exec(this, t);
    }

    private static final String EXPECTED_STATUS_SHORE = "Shore";
    private static final String EXPECTED_STATUS_BOARD = "Onboard";

    /**
     * Mirror of callWSOnShore with the roles swapped: board answers "Onboard" to stay, and the
     * hand-off to shore happens only while the app is marked on board.
     */
    protected void callWSOnBoard(final boolean showBusy, final String AuthToken, final CallBack success, final CallBack error) {
        Log.v("check", "callWSOnBoard");

        if (showBusy && findViewById(R.id.spinner) != null) {
            if (!findViewById(R.id.spinner).isShown()) {
                fadeIn(findViewById(R.id.spinner), 500);
            }
        }
        String url = getApp().getBoardUrl("Check" + "?AuthToken=" + AuthToken);

        WsCallTask t = new WsCallTask(this, url) {
            @Override
            public void onValidJSON(JSONObject response,
                                    RegistrationActivity.ErrorCodes code, String msg, JSONObject d, JSONArray d2) throws JSONException {
                Log.v("check", "WSOnBoard is Online");
                try {
                    getApp().setCheckWs(response);
                    if (d.getString("ExpectedStatusString").equals(EXPECTED_STATUS_BOARD)) {
                        Log.v("check", "WSOnBoard ExpectedStatusString BOARD");
                        updateStatusOnBoard(showBusy, success, error);
                    } else {
                        Log.v("check", "WSOnBoard ExpectedStatusString SHORE");
                        if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
                            callWSOnShore(showBusy, AuthToken, success, error);
                        } else {
                            Log.v("check", "CLANDESTINO!!Do nothing");
                            if (error != null)
                                error.execute();
                        }
                    }
                } catch (Exception ok) {
                    // response is used here for the log, which assumes onValidJSON always receives
                    // a non-null response.
                    Log.d("check", "ERROR ON CHECK WSBOARD: response is=" + response.toString());

                    wsBoardError(showBusy, ok, AuthToken, success, error);
                    return;

                } finally {
                    // Unlike the shore handler, this fades the spinner out even when showBusy is
                    // false.
                    if (findViewById(R.id.spinner) != null)
                        fadeOut(findViewById(R.id.spinner), 500);
                }

            }

            @Override
            public void onError(Exception e) {
                Log.v("check", "WSOnBoard not respond");
                wsBoardError(showBusy, e, AuthToken, success, error);
            }

            private void wsBoardError(boolean showBusy, Exception e, String AuthToken, CallBack success, CallBack error) {
                error(e);
                if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
                    Log.v("check", "MYStatus ONSHORE DO NOTHING");
                    if (showBusy && findViewById(R.id.spinner) != null)
                        fadeOut(findViewById(R.id.spinner), 500);
                    if (error != null)
                        error.execute();
                } else {

                    Log.v("check", "MYStatus ONBOARD");
                    callWSOnShore(showBusy, AuthToken, success, error);
                }
            }
        };
        t.setMaxTimeout(30000);
        getApp().exec(this, t);

    }

    /**
     * The config, localization and profile reload happens only on a real switch to board. If the
     * app is already on board, it just re-stores the status and reports success.
     */
    protected void updateStatusOnBoard(final boolean showBusy, final CallBack success, final CallBack error) {
        Log.v("check", "updateStatusOnBoard");
        if (getApp().getWSServiceStatus() != CostaApp.WSServiceStatus.WSOnBoard) {
            updateConfigurationLocalizationProfile(showBusy, getString(R.string.board_server_url), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    Log.v("check", "setWSServiceStatus to board");
                    // The status is set only after all three downloads succeed. If any of them
                    // fails, the previous status stays, so a later check repeats the switch.
                    getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnBoard);
                    if (success != null)
                        success.execute();
                    return false;
                }
            }, error);
        } else {
            Log.v("check", "set service without update configuration");
            getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnBoard);
            if (success != null)
                success.execute();
        }
    }

    /**
     * Same as updateStatusOnBoard for shore, and it also registers for push messages after a real
     * switch to shore.
     */
    protected void updateStatusOnShore(final boolean showBusy, final CallBack success, final CallBack error) {
        Log.v("check", "updateStatusOnShore");
        if (getApp().getWSServiceStatus() != CostaApp.WSServiceStatus.WSOnShore) {
            updateConfigurationLocalizationProfile(showBusy, getString(R.string.shore_server_url), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    Log.v("check", "setWSServiceStatus to shore and registerToGcm");
                    getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnShore);
                    registerToGcm();
                    if (success != null)
                        success.execute();
                    return false;
                }
            }, error);
        } else {
            Log.v("check", "set service without update configuration");
            getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnShore);
            if (success != null)
                success.execute();
        }
    }

    /**
     * The three reloads run strictly in sequence, each starting only after the previous one
     * succeeds. The first failure calls error and skips the rest. The spinner is faded only after
     * the caller's callback has run.
     */
    private void updateConfigurationLocalizationProfile(final boolean showBusy, final String serverUrl, final CallBack success, final CallBack error) {
        Log.v("check", "updateConfigurationLocalizationProfile");
        getApp().updateConfigurationFromServer(this, serverUrl, new CallBack() {

            @Override
            public boolean execute(Object... objects) throws RuntimeException {

                getApp().updateLocalizationFromServer(CostaActivity.this, serverUrl, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        getApp().updateProfileFromServer(CostaActivity.this, serverUrl, new CallBack() {
                            @Override
                            public boolean execute(Object... objects) throws RuntimeException {
                                if (success != null)
                                    success.execute();
                                if (showBusy && findViewById(R.id.spinner) != null)
                                    if (findViewById(R.id.spinner).isShown())
                                        fadeOut(findViewById(R.id.spinner), 500);
                                return false;
                            }
                        }, new CallBack() {
                            @Override
                            public boolean execute(Object... objects) throws RuntimeException {
                                if (error != null)
                                    error.execute();
                                if (showBusy && findViewById(R.id.spinner) != null)
                                    if (findViewById(R.id.spinner).isShown())
                                        fadeOut(findViewById(R.id.spinner), 500);
                                return false;
                            }
                        });
                        return false;
                    }
                }, new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        if (error != null)
                            error.execute();
                        if (showBusy && findViewById(R.id.spinner) != null)
                            if (findViewById(R.id.spinner).isShown())
                                fadeOut(findViewById(R.id.spinner), 500);
                        return false;
                    }
                });
                return false;
            }
        }, new CallBack() {
            @Override
            public boolean execute(Object... objects) throws RuntimeException {
                if (error != null) error.execute();

                if (showBusy && findViewById(R.id.spinner) != null)
                    if (findViewById(R.id.spinner).isShown())
                        fadeOut(findViewById(R.id.spinner), 500);
                return false;
            }
        });
    }

    /**
     * Token-less check against the board server, and its response becomes the stored user data.
     * Any failure, including an exception while storing, falls back to the shore server with the
     * same callbacks.
     */
    private void callFreshStartWSOnBoard(final boolean showBusy, final CallBack success, final CallBack error) {
        Log.v("check", "callFreshStartWSOnBoard");
        if (showBusy && findViewById(R.id.spinner) != null)
            fadeIn(findViewById(R.id.spinner), 500);

        String url = getApp().getBoardUrl("Check"+"?");
        getApp().exec(this, new WsCallTask(this, url) {
            @Override
            public void onValidJSON(JSONObject response,
                                    RegistrationActivity.ErrorCodes code, String msg, JSONObject d, JSONArray d2) throws JSONException {
                try {
                    Log.v("check", "callFreshStartWSOnBoard respond");
                    getApp().setUserData(response);
                    getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnBoard);
                    if (success != null)
                        success.execute();
                } catch (Exception e) {
                    Log.v("check", "callFreshStartWSOnBoard error");
                    // Both the shore fallback and the finally fade happen here. The fallback's own
                    // fade-in may be skipped if the spinner is still shown, and this finally then
                    // fades it out.
                    callFreshStartWSOnShore(showBusy, success, error);
                    error(e);
                } finally {
                    if (showBusy && findViewById(R.id.spinner) != null)
                        fadeOut(findViewById(R.id.spinner), 500);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.v("check", "callFreshStartWSOnBoard error");
                callFreshStartWSOnShore(showBusy, success, error);
                error(e);
            }
        });

    }

    /**
     * Last fallback of the fresh start. If it fails, the app is marked Offline and the error
     * callback runs, so nothing retries after this point.
     */
    private void callFreshStartWSOnShore(final boolean showBusy, final CallBack success, final CallBack error) {
        Log.v("check", "callFreshStartWSOnShore");
        if (showBusy && findViewById(R.id.spinner) != null) {
            if (!findViewById(R.id.spinner).isShown()) {
                fadeIn(findViewById(R.id.spinner), 500);
            }
        }

        String url = getApp().getShoreUrl("Check"+"?");
        getApp().exec(this, new WsCallTask(this, url) {
            @Override
            public void onValidJSON(JSONObject response,
                                    RegistrationActivity.ErrorCodes code, String msg, JSONObject d, JSONArray d2) throws JSONException {
                try {
                    Log.v("check", "callFreshStartWSOnShore success");
                    getApp().setUserData(response);
                    getApp().setWSServiceStatus(CostaApp.WSServiceStatus.WSOnShore);
                    if (success != null)
                        success.execute();
                } catch (Exception e) {
                    Log.v("check", "callFreshStartWSOnShore error");
                    getApp().setWSServiceStatus(CostaApp.WSServiceStatus.Offline);
                    if (error != null)
                        error.execute();
                    error(e);
                } finally {
                    if (showBusy && findViewById(R.id.spinner) != null)
                        fadeOut(findViewById(R.id.spinner), 500);
                }
            }

            @Override
            public void onError(Exception e) {
                error(e);
                Log.v("check", "callFreshStartWSOnShore error");
                getApp().setWSServiceStatus(CostaApp.WSServiceStatus.Offline);
                if (showBusy && findViewById(R.id.spinner) != null)
                    fadeOut(findViewById(R.id.spinner), 500);
                if (error != null)
                    error.execute();
            }
        });
    }

    /**
     * Blocked users and users who must buy are sent to registration, with Aida getting its own
     * renew context. Offline users see the feature-not-available screen.
     */
    public void handleServiceStatus() {
        switch (getApp().getServiceStatus()) {
            case ServiceOk:
                // nothing to do! ;-)
                break;
            case ServiceBlocked: {
                Intent blockedLogin = new Intent(getApplicationContext(), RegistrationActivity.class);
                blockedLogin.putExtra("context", RegistrationActivity.RegistrationContext.RegistrationContextBlockedLogin);
                startActivity(blockedLogin);
            }
            break;
            case ServiceToBuy: {
                try {
                    Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
                    if (isAida()) {
                        intent.putExtra("context", RegistrationActivity.RegistrationContext.RegistrationContextAidaRenewLogin);
                    } else {
                        intent.putExtra("context", RegistrationActivity.RegistrationContext.RegistrationContextStartBuyRenewService);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    error(e);
                }
            } break;
            case ServiceOffline: {
                Intent wrongOffline = new Intent(getApplicationContext(), WrongActivity.class);
                // The reason is passed as an ordinal, so the order of WrongFromWhat values is part
                // of the contract with WrongActivity.
                wrongOffline.putExtra("what", WrongActivity.WrongFromWhat.FeatureNotAvailable.ordinal());
                startActivity(wrongOffline);
            }
            break;
            default:
                log("Unhandled service status");
                break;
        }
    }

    private String serviceString() {
        String text;
        switch (getApp().getServiceStatus()) {
            case ServiceOk: {
                text = "ServiceOk";
            }
            break;
            case ServiceBlocked: {
                text = "ServiceBlocked";
            }
            break;
            case ServiceToBuy: {
                text = "ServiceToBuy";
            }
            break;
            case ServiceOffline: {
                text = "ServiceOffline";
            }
            break;
            default:
                text = "Unknown";
                break;
        }
        return text;
    }


    public File getMessageFile(String url){

    	return getMessageFile("multimedia", url);
    }

    public File getBaseDataDir(){
    	return getExternalFilesDir(null);
	}

    public File getMessageFile(String fileType, String url){
    	String fileName;
    	if(url.contains("?")){
    		fileName = url.substring(url.lastIndexOf('?') + 1);
    	} else {
    		String vet[] = url.split("/");
    		fileName = vet[vet.length-1];
    	}
        	
    	File f = new File(getBaseDataDir().getAbsolutePath() + "/" + fileType + "/" + fileName);
    	try {
    		String basePath = new File(getBaseDataDir().getAbsolutePath() + "/" + fileType).getCanonicalPath();
    		String filePath = f.getCanonicalPath();
    		// Canonical paths resolve ".." and links, so a name such as "../x" that escapes the
    		// type folder is rejected. Checking against basePath plus a separator also rejects a
    		// sibling folder whose name only starts with the folder's name.
    		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
    			throw new IllegalArgumentException("Invalid file name: " + fileName);
    		}
    	} catch (IOException e) {
    		throw new IllegalArgumentException("Invalid file name: " + fileName, e);
    	}
    	return f;
    }

    public File getMultimediaFolder(){
    	File f = new File(getBaseDataDir().getAbsolutePath() + "/multimedia");
		// A plain file sitting where the folder should be is deleted first, because mkdirs cannot
		// create a directory over an existing file. The results of delete and mkdirs are not
		// checked.
		if(!f.exists() || (f.exists() && !f.isDirectory())){
			if(f.exists()){
				f.delete();
			}
			f.mkdirs();
		}
    	return f;
    }
    
    // Google services
    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public void registerToGcm() {
        Context context = getApplicationContext();
        if (checkPlayServices()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging
                    .getInstance(this);
            String regid = getRegistrationId(context);
            // An empty id means none is stored or the app version changed, so a fresh registration
            // is needed. Otherwise the stored id is sent to the back end again.
            if (regid.length() == 0) {
                registerInBackground(gcm);
            } else {
                sendRegistrationIdToBackend(regid,
                        Settings.Secure.getString(getContentResolver(),
                                Settings.Secure.ANDROID_ID));
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        // Either way the method returns false and registration is skipped; the recoverable case is
        // only logged, with no dialog shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                Log.e(TAG,
                        "Play Services not available: "
                                + Integer.toString(resultCode));
            } else {
                Log.i(TAG, "Play Services is not supported on this device.");

            }
            return false;
        }
        return true;
    }
    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    /**
     * An empty string means "register again". That happens when no id is stored, or when the id
     * was saved under a different versionCode. MIN_VALUE as the default cannot equal any real
     * versionCode.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * versionCode is the value stored next to the registration id. A missing own package cannot
     * normally happen, so it is rethrown as unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * The GCM id and version are kept in the preferences file named after SipXmppActivity, so they
     * share storage with whatever else uses that name.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(
                SipXmppActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    private void sendRegistrationIdToBackend(final String regId,
                                             String mac_address) {
        try {

            setNotificationToken(regId);
        } catch (Exception e) {
            error(e);
            Log.e(TAG, "Notifcation token NOT set");
        }
    }
    private void registerInBackground(
            GoogleCloudMessaging gcmClient) {
        final GoogleCloudMessaging gcm = gcmClient;
        final Context context = this.getApplicationContext();
        // gcm.register blocks on the network, so it runs off the UI thread. The id is stored only
        // after sendRegistrationIdToBackend returns, so an IOException from register leaves
        // nothing stored and the next call tries again.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    Log.d(TAG, "Registering to GCM");
                    String regId = gcm.register(SENDER_ID);
                    Log.d(TAG, "Device registered");
                    // Runs on the background thread, while setNotificationToken touches views
                    // through fadeIn.
                    sendRegistrationIdToBackend(regId,
                            Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID));

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    Log.e(TAG, "Error registering device to GCM",
                            ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Builds the query by hand. Only deviceModel is URL-encoded, and if reading the auth token
     * throws, the request is still sent with the partly built query.
     */
    private void setNotificationToken(String regId)
            throws Exception {
        Log.v(TAG, "Setting notification token");
        fadeIn(findViewById(R.id.spinner), 500);
        String tokenUrl = "";

        try {
            tokenUrl = "authToken=" + getApp().getString_UserData_AuthToken();
            tokenUrl += "&notificationToken=" + regId;
            tokenUrl += "&deviceId=" + getApp().getMacAddress();
            tokenUrl += "&deviceModel=" + URLEncoder.encode(getApp().getDeviceModel(), "utf-8");
            tokenUrl += "&devicePlatform=" + getApp().getDevicePlatform();
        } catch (JSONException e) {
            Log.e(TAG, "Error preparing notification token");
            error(e);
        }
        String url = getApp().getUrl("SetNotificationToken" + "?" + tokenUrl);
        Log.d(TAG, "Sending notification token request");
        getApp().exec(this, new WsCallTask(this, url) {
            @Override
            public void onValidJSON(JSONObject response,
                                    RegistrationActivity.ErrorCodes code, String msg, JSONObject d, JSONArray d2) throws JSONException {
                Log.v(TAG, "json=" + response.toString());
                fadeOut(findViewById(R.id.spinner), 500);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error setting notification token", e);
                error(e);
                fadeOut(findViewById(R.id.spinner), 500);
            }
        });
    }

    /**
     * Each row shows the values of the given keys joined with a trailing space. For example, keys
     * "a","b" on {"a":"X","b":"Y"} give "X Y ". A missing key is logged and skipped, and the same
     * view is used for the dropdown.
     */
    protected BaseAdapter getSpinnelListAdapter(final JSONArray array, final String... keys) {
        BaseAdapter listaAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = getCustomView(position, convertView, parent);

                return view;

            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                Object o = null;
                try {
                    o = array.get(position);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return o;
            }

            @Override
            public int getCount() {
                return array.length();
            }

            public View getCustomView(int position, View convertView,
                                      ViewGroup parent) {

                AppLabel lbl;

                // The label style is applied only when a view is first inflated; recycled views
                // keep the style they already have.
                if (convertView == null) {
                    convertView = View.inflate(CostaActivity.this, R.layout.spinner_item, null);

                    setPadding(convertView.findViewById(R.id.spinner_item_container), 5, 5, 5, 5);

                    lbl = (AppLabel) convertView.findViewById(R.id.spinner_item);
                    lbl.setLabelKey(CostaActivity.this, "", AppLabel.AppLabelStyle.AppLabelSpinnerText);
                    lbl.setup(CostaActivity.this);
                }

                lbl = (AppLabel) convertView.findViewById(R.id.spinner_item);

                JSONObject o = (JSONObject) getItem(position);
                String text = "";
                if (o == null) {
                    Log.e(TAG, "Unexpectedly o is null!");
                } else if (keys == null) {
                    Log.e(TAG, "Unexpectedly keys is null!");
                } else {
                    for (String key : keys) {
                        try {
                            if (key != null) {
                                String s = o.getString(key);
                                if (s != null) {
                                    text += s + " ";
                                } else {
                                    Log.e(TAG, "Unexpectedly o.getString(key) result is null!");
                                }
                            } else {
                                Log.e(TAG, "Unexpectedly key is null!");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
                lbl.setText(text);

                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                return getCustomView(position, convertView, parent);
            }

        };
        return listaAdapter;
    }

    public void retryConnect() {
        // OVERRIDE IF NEEDED
    }

    private boolean hasMenuHeaderRightSetupped = false;

    private boolean isMenuClickable;
    /**
     * May run again when the back-end status changes, so every listener and frame here is set by
     * replacement. It always closes the menu without animation and records that the menu exists.
     */
    protected void setupMenuHeaderRight() {

        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_subheader_container), 320, 80, 304, 150);
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_wifi_container), 10, 35, 80, 80);
        findViewById(R.id.chatvoip_menu_wifi_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuClickable) {
                    CostaActivity.this.retryConnect(); // refresh using retryConnect() (defined in subclasses)
                }
            }
        });
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_logo_container), 102, 25, 100, 100);
        findViewById(R.id.chatvoip_menu_logo_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuClickable) {
                    finish();
                }
            }
        });
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_settings_container), 204, 25, 100, 100);
        findViewById(R.id.chatvoip_menu_settings_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuClickable) {
                    // The current screen is checked first, so tapping settings from settings only
                    // closes the menu instead of restarting the activity.
                    if (CostaActivity.this instanceof SettingsActivity) {
                        isMenuOpen = false;
                        setMenuHeaderRightUiVisibility(500);
                    } else if (CostaActivity.this instanceof EditProfileActivity) {
                        finish();
                    } else {
                        Intent act = new Intent(CostaActivity.this, SettingsActivity.class);
                        startActivity(act);
                        finish();
                    }
                }
            }
        });

        // The third button is laid out and wired only when find-your-way is enabled; the menu
        // content is 345 tall with it and 200 without.
        boolean findYourWayEnabled = FindYourWayActivity.isEnable(this);
        if (findYourWayEnabled) {
            setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_container), 320, 0, 304, 345);
            setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn3_container), 75, 175, 150, 200);
            setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn3_icon_container), 25, 10, 100, 100);
        } else {
            setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_container), 320, 0, 304, 200);
        }

        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_container), 2, 0, 150, 200);
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_container), 150, 0, 150, 200);
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn1_icon_container), 25, 10, 100, 100);
        setFrame((ViewGroup) findViewById(R.id.chatvoip_menu_content_btn2_icon_container), 25, 10, 100, 100);
        findViewById(R.id.chatvoip_menu_content_btn1_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuClickable) {
                    if (CostaActivity.this instanceof ChatVoipActivity) {
                        isMenuOpen = false;
                        setMenuHeaderRightUiVisibility(500);
                    } else {
                        Intent act = new Intent(CostaActivity.this, ChatVoipActivity.class);
                        startActivity(act);
                        finish();
                    }
                }
            }
        });
        findViewById(R.id.chatvoip_menu_content_btn2_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuClickable) {
                    if (CostaActivity.this instanceof InfoCruiseActivity) {
                        isMenuOpen = false;
                        setMenuHeaderRightUiVisibility(500);
                    } else {
                        Intent act = new Intent(CostaActivity.this, InfoCruiseActivity.class);
                        startActivity(act);
                        finish();
                    }
                }
            }
        });
        if (findYourWayEnabled) {
            findViewById(R.id.chatvoip_menu_content_btn3_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMenuClickable) {
                        if (CostaActivity.this instanceof FindYourWayActivity) {
                            isMenuOpen = false;
                            setMenuHeaderRightUiVisibility(500);
                        } else {
                            Intent act = new Intent(CostaActivity.this, FindYourWayActivity.class);
                            startActivity(act);
                            finish();
                        }
                    }
                }
            });
        }

        AppLabel btn1Label = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn1_text);
        btn1Label.setLabelKey(this, "app_launcher_btn_chat_e_voip", AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal);
        btn1Label.setup(this);
        AppLabel btn2Label = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn2_text);
        btn2Label.setLabelKey(this, "app_launcher_btn_info_cruise", AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal);
        btn2Label.setup(this);
        if (findYourWayEnabled) {
            AppLabel btn3Label = (AppLabel) findViewById(R.id.chatvoip_menu_content_btn3_text);
            btn3Label.setLabelKey(this, "app_launcher_btn_find_your_way", AppLabel.AppLabelStyle.AppLabelChatVoipBlueNormal);
            btn3Label.setup(this);
        }

        setFrame((ViewGroup)findViewById(R.id.chat_warning_menu_content), 12, 12, 38, 38);
        AppLabel chatWarningLabel = (AppLabel) findViewById(R.id.chat_warning_menu_content_text);
        chatWarningLabel.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelChatWarningMenu);
        chatWarningLabel.setup(this);

        isMenuOpen = false;
        setMenuHeaderRightUiVisibility(0);

        hasMenuHeaderRightSetupped = true;

    }

    /**
     * The menu ignores taps until the fade finishes, so a tap in the middle of the animation
     * cannot open a second screen. With a duration of 0 the background transition is skipped.
     */
    protected void setMenuHeaderRightUiVisibility(int duration) {

        if (isMenuOpen) {
            isMenuClickable = false;
            fadeIn(findViewById(R.id.chatvoip_menu_header_container), duration, new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    isMenuClickable = true;
                    return false;
                }
            });
            fadeOut(findViewById(R.id.header_chat_warning_container), duration);
            updatePendingMessageUI((AppLabel)findViewById(R.id.chat_warning_menu_content_text), findViewById(R.id.chat_warning_menu_content), duration);
            if (duration != 0) {
                Drawable[] color = new Drawable[2];
                color[0] = new ColorDrawable(getResources().getColor(R.color.bg_header_azure));
                color[1] = getResources().getDrawable(R.drawable.chatvoip_menu_subheader_bg);
                TransitionDrawable trans = new TransitionDrawable(color);
                findViewById(R.id.header_btn2_container).setBackgroundDrawable(trans);
                trans.startTransition(duration);
            }
        } else {
            isMenuClickable = false;
            fadeOut(findViewById(R.id.chatvoip_menu_header_container), duration, new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    isMenuClickable = true;
                    return false;
                }
            });
            if (isChatWarningMenuEnabled) {
                fadeOut(findViewById(R.id.chat_warning_menu_content), duration);
                try {
                    updatePendingMessageUI((AppLabel) findViewById(R.id.header_chat_warning), findViewById(R.id.header_chat_warning_container), duration);
                } catch (Exception e) {}
            }
            if (duration != 0) {
                Drawable[] color = new Drawable[2];
                color[0] = getResources().getDrawable(R.drawable.chatvoip_menu_subheader_bg);
                color[1] = new ColorDrawable(getResources().getColor(R.color.bg_header_azure));
                TransitionDrawable trans = new TransitionDrawable(color);
                findViewById(R.id.header_btn2_container).setBackgroundDrawable(trans);
                trans.startTransition(duration);
            }
        }
    }

    /**
     * Waits one second, then sets the photo on the UI thread and optionally sends the vCard.
     * Failures are ignored, so a missing user_photo view does nothing.
     */
    protected void loadUserPhoto(final boolean send) {
        setTimeout(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((ImageView) findViewById(R.id.user_photo)).setImageBitmap(getApp().getMyPhoto());
                            if (send) {
                                sendUserPhoto();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        }, 1000);
    }

    protected void sendUserPhoto() throws Exception {
        try {
            getApp().SendMyVCard();
        } catch (Exception e) {}
    }

    /**
     * For Aida users whose last check says they are embarked without active service, the product
     * list is fetched. The first price opens the renew screen in a new task and finishes this one,
     * and the launcher is not started. If the fetch returns an error, nothing opens at all.
     */
    public void startAppLauncherUiIntent()	{

        try {
            if (isAida()) {
                JSONObject check = getApp().getCheckWs();
                if (check != null) {
                    CheckResponse response = CheckResponse.parseJSON(check.getJSONObject("d").getJSONObject("Data"));
                    if (!response.isServiceEnabled() && response.isEmbarked()) {
                        String authToken = getApp().getString_UserData_AuthToken();
                        String culture = getApp().getLang();
                        WebService.getInstance().getProductsList(authToken, culture, new WebService.WebServiceResponse<List<ProductPrice>>() {
                            @Override
                            public void onResponse(com.selleto.costaintouch.backend.models.Error error, List<ProductPrice> response) {
                                try {
                                    // The list is assumed non-empty; an empty list throws in
                                    // get(0) and only gets logged.
                                    if (error.getErrorCode() == 0) {
                                        ProductPrice price = response.get(0);
                                        getApp().setServicePrice(new JSONObject(price.getJson_shadow()));
                                        Intent intent = new Intent(CostaActivity.this, RegistrationActivity.class);
                                        intent.putExtra("context", RegistrationActivity.RegistrationContext.RegistrationContextBuyRenewService);
                                        intent.putExtra("price", price);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        CostaActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    Log.d("COSTA", e.getMessage(), e);
                                }
                            }
                        });
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("COSTA", e.getMessage(), e);
        }
        Intent intent = new Intent(this, AppLauncher.class);
        startActivity(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Captured before checkService runs, because the check may switch the app between on-board
        // and on-shore and the callback needs the old value to detect that.
        final CostaApp.WSServiceStatus prevStatus = getApp().getWSServiceStatus();
        // Cache allowed and no spinner, so an up-to-date status gives no network traffic and no
        // busy indicator on every start.
        checkService(new ServiceStatusTask() {

            @Override
            public void run() {
                performCheckOnWSStatus(prevStatus, getApp().getWSServiceStatus());
            }

        }, true, false);
    }

    /**
     * Compares the back-end status captured before the check with the one after it; only a change
     * rebuilds the right-hand menu (if it was ever set up) and runs the subclass hook.
     */
    private void performCheckOnWSStatus(CostaApp.WSServiceStatus oldStatus, CostaApp.WSServiceStatus newStatus) {
        if (oldStatus.compareTo(newStatus) != 0) {
            if (hasMenuHeaderRightSetupped) {
                setupMenuHeaderRight();
            }
            performUpdateOnWSStatusChanged();
        }
    }

    protected void performUpdateOnWSStatusChanged() {}
}
