/*
 * Adds a cruise to the app's list and fetches its data, through a chain of POST calls sent on the
 * app's Volley request queue. A dispatcher call builds the login payload, stores a new CruiseData
 * and passes its list position to the next step. Each later call takes that position, sends the
 * request and writes the response to both the CruiseData and the CruiseCache for its booking
 * number. Login must run before the other service calls because it stores the cookies they send.
 * The planner call must also run before the event-detail download, since the download reads the
 * planner data and its idEvent numbers. Broadcast receivers are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.MyJsonObjectRequest;
import com.android.volley.toolbox.MyStringRequest;
import com.selleto.costaintouch.AppLabel;
import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.DialogActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.gtap.utils.CallBack;

import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for cruise planner screens; subclasses get the menu helper, the remove-cruise
 * handling and the callback-chained service calls, where each step receives the cruise position
 * and calls nextStep or onError.
 */
public abstract class CruiseActivity extends CostaActivity {
    /**
     * Created lazily by getMenuHelper, so this field is only read through it.
     */
    MenuHelper menuHelper;

    /**
     * Builds the helper on first use and returns the same instance afterwards; onDestroy goes
     * through here, so a helper is created even if the screen never used one.
     */
    public MenuHelper getMenuHelper() {
        if (menuHelper == null) {
            menuHelper = new MenuHelper(this, getApp());
        }
        return menuHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers registered here are unregistered in onDestroy; the two lists must match,
        // since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(messageIncomingReceiverCP, new IntentFilter(MESSAGE_INCOMING_INTENT_CP));
        registerReceiver(removeCruise, new IntentFilter("com.selleto.costaintouch.REMOVE_CRUISE_FROM_PLANNER"));

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Not every layout has the chat warning, so the label may be missing and the step is
        // skipped.
        AppLabel chatWarningLabel = (AppLabel) findViewById(R.id.chat_warning_menu_content_text);
        if (chatWarningLabel != null) {
            // Given an empty key and white style; updatePendingMessageUI then fills it from the
            // pending messages.
            chatWarningLabel.setLabelKey(this, "", AppLabel.AppLabelStyle.AppLabelStyleWhite);
            chatWarningLabel.setup(this);
            View chatWarningView = findViewById(R.id.chat_warning_menu_content);
            updatePendingMessageUI(chatWarningLabel, chatWarningView);
        }
    }

    /**
     * Handles a request to remove a cruise: it reads an int "position" into the app cruise list,
     * resets that booking's cache folder, then shows the home screen again. Intents without extras
     * or without "position" are ignored.
     */
    private BroadcastReceiver removeCruise = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("position")) {
                    int pos = intent.getExtras().getInt("position");
                    // The booking number is logged before the reset, while the cruise is still
                    // readable at this position.
                    log("removeCruise receiver createOrResetCruiseFolder pos" + pos + " | bn=" + getApp().getCruiseData(pos).getBookingNumber());

                    getApp().getCruiseCacheHelper().createOrResetCruiseFolder(getApp().getCruiseData(pos).getBookingNumber());

                    // On the home screen the pager is rebuilt in place from the app list, starting
                    // at page 0, after closing the menu with an 800 ms animation.
                    if (CruiseActivity.this instanceof CruisePlannerHome) {
                        getMenuHelper().closeMenuAnimation(800);
                        ((CruisePlannerHome) CruiseActivity.this).setupCruisePager(getApp().getCruiseList(), 0);
                    } else {
                        // Any other screen opens the home screen and finishes itself, so Back does
                        // not return to a screen about the removed cruise.
                        Intent act = new Intent(CruiseActivity.this, CruisePlannerHome.class);
                        startActivity(act);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageIncomingReceiverCP);
        unregisterReceiver(removeCruise);
        // Goes through the getter, so it works even when the helper was never created.
        getMenuHelper().destroy();
        super.onDestroy();
    }

    /**
     * Shows a long toast only when the planner dev server flag is set; the service calls use it to
     * report each finished step.
     */
    public void DisplayToast(String str) {
        if (getApp().IsPlannerDevServer())
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }


    /**
     * Log tag for the position-based service calls (login, cruise, planner, details, statistics).
     */
    private static final String ADD_CRUISE = "ADD_CRUISE";
    private static final String ADD_CRUISE_SHORE = "ADD_CRUISE_SHORE";

    /* add a cruise for shore excursion */
    protected void callDispatcher(final String bookingNumber, final CallBack nextStep, final CallBack onError) {
        // Shore flow: the booking number is known before the call, so the cache folder is reset
        // and the login info written to the INFO file before any request is sent.
        Log.d(ADD_CRUISE_SHORE, "Call Dispatcher: " + bookingNumber);

        try {
            final CruiseData cruise = new CruiseData();
            final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(bookingNumber);
            // Wipes any earlier data cached under this booking number, so stale files from a
            // previous add cannot mix with the new ones.
            cruiseCache.createOrResetFolder();
            JSONObject loginInfo = createLoginInfo(bookingNumber);
            cruise.setInfo(loginInfo);
            cruiseCache.setData(loginInfo.toString(), CruiseCache.CruiseDataFile.INFO);

            String url = getApp().getMobileDispatcherUrl();
            // The dispatcher URL is passed through plannerDevUrl, the same rewrite used for every
            // service URL here.
            url = getApp().plannerDevUrl(url);
            Log.d(ADD_CRUISE_SHORE, "Call Dispatcher URL: " + url);
            // This callback runs only after getValidateRequest has found d.success true in the
            // response.
            MyJsonObjectRequest jorq = getValidateRequest(Request.Method.POST, url, cruise.getInfo(), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    JSONObject json = (JSONObject) objects[0];
                    DisplayToast("Pre-login done");
                    Log.d(ADD_CRUISE_SHORE, "Dispatcher response: " + json.toString());

                    cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.DISPATCHER);
                    cruise.setDispatcher(json);

                    // The returned index is the position that every later step uses to look the
                    // cruise up again.
                    int position = getApp().addCruiseToList(cruise);
                    Log.d(ADD_CRUISE_SHORE, "Added cruise to position " + position);

                    if (nextStep != null) {
                        Log.d(ADD_CRUISE_SHORE, "Dispatcher run next step");
                        nextStep.execute(position);
                    }
                    // The return value is ignored by getValidateRequest.
                    return false;
                }
            }, onError, ADD_CRUISE_SHORE);

            // 60 s timeout with zero retries, so Volley sends the POST at most once; the backoff
            // multiplier has no effect without retries.
            jorq.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));
            getApp().requestQueue.add(jorq);
        } catch (Exception e) {
            // Reached only by synchronous failures, such as building the login info or writing the
            // cache; failures of the request itself reach onError through getValidateRequest.
            Log.d(ADD_CRUISE_SHORE, "Dispatcher call exception: " + e);
            if (onError != null) {
                onError.execute(e);
            }
        }
    }

    private static final String ADD_CRUISE_BOARD = "ADD_CRUISE_BOARD";

    /* add a cruise for planner */
    protected void callDispatcher(final CallBack nextStep, final CallBack onError) {
        // Planner flow: no booking number is known yet, so the request carries "DUMMY" and the
        // real number is taken from d.BookingNumber in the dispatcher response.
        try {
            Log.d(ADD_CRUISE_BOARD, "Call Dispatcher");
            final CruiseData cruise = new CruiseData();
            JSONObject loginInfo = createLoginInfo("DUMMY");
            cruise.setInfo(loginInfo);

            String url = getApp().getMobileDispatcherUrl();
            url = getApp().plannerDevUrl(url);
            Log.d(ADD_CRUISE_BOARD, "Call Dispatcher URL " + url);
            MyJsonObjectRequest jorq = getValidateRequest(Request.Method.POST, url, cruise.getInfo(), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    DisplayToast("Pre-login done");
                    JSONObject json = (JSONObject) objects[0];
                    Log.d(ADD_CRUISE_BOARD, "Dispatcher response: " + json.toString());
                    try {
                        String bookingNumber = json.getJSONObject("d").getString("BookingNumber");
                        // Patches the payload in place, so both the INFO file and the cruise info
                        // hold the real booking number instead of "DUMMY".
                        loginInfo.getJSONObject("loginInfo").put("BookingNumber", bookingNumber);
                        CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(bookingNumber);
                        // The cache folder can only be created here, once the response has given
                        // the booking number that keys it.
                        cruiseCache.createOrResetFolder();
                        cruiseCache.setData(loginInfo.toString(), CruiseCache.CruiseDataFile.INFO);
                        cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.DISPATCHER);
                        cruise.setInfo(loginInfo);
                        cruise.setDispatcher(json);
                        int position = getApp().addCruiseToList(cruise);
                        Log.d(ADD_CRUISE_BOARD, "Added cruise to position " + position);
                        if (nextStep != null) {
                            Log.d(ADD_CRUISE_BOARD, "Dispatcher next step");
                            nextStep.execute(position);
                        }
                    } catch (JSONException e) {
                        // A response without d or BookingNumber ends here; onError gets the
                        // exception alone, since no position exists yet.
                        Log.d(ADD_CRUISE_BOARD, "Dispatcher exception: " + e);
                        if (onError != null) {
                            onError.execute(e);
                        }
                    }
                    return false;
                }
            }, onError, ADD_CRUISE_BOARD);
            jorq.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));
            getApp().requestQueue.add(jorq);
        } catch (Exception e) {
            Log.d(ADD_CRUISE_BOARD, "Dispatcher call error: " + e);
            if (onError != null) {
                onError.execute(e);
            }
        }
    }

    //un oggetto contentente tutte le request di login per cruiseData
    private HashMap<String, MyJsonObjectRequest> aLoginReq = new HashMap<String, MyJsonObjectRequest>();

    /* call login service */
    protected void callLogin(final Integer position, final CallBack nextStep, final CallBack onError) {
        // Logs in for the cruise at this position, posting its login info; on success it stores
        // the response and the session cookies that later calls send in their Cookie header.
        try {
            Log.d(ADD_CRUISE, "CallLogin");
            final CruiseData cruiseData = getApp().getCruiseData(position);
            final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruiseData.getBookingNumber());

            // Built before the booking number check, so a JSONException from a missing service
            // entry goes to the outer catch.
            String loginUrl = getConvertedDispatcherUrl(cruiseData, "ServiceLogin");

            // A cruise with no booking number is reported to onError with its position and no
            // request is sent.
            if (cruiseData.getBookingNumber() == null) {
                onError.execute(new Exception("BookingNumber can't be null"), position);
            } else {
                Log.d(ADD_CRUISE, "Login URL " + loginUrl + " for " + cruiseData.getBookingNumber());

                MyJsonObjectRequest requestLogin = getValidateRequest(Request.Method.POST, loginUrl, cruiseData.getInfo(), new CallBack() {
                    @Override
                    public boolean execute(Object... objects) throws RuntimeException {
                        DisplayToast("Login done");
                        JSONObject json = (JSONObject) objects[0];
                        Log.d(ADD_CRUISE, "Login response: " + json.toString());

                        try {
                            cruiseCache.getData(CruiseCache.CruiseDataFile.CRUISE);
                            // The login response is cached under LOGIN and kept on the CruiseData.
                            cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.LOGIN);
                            cruiseData.setLogin(json);
                            //call when login successful

                            MyJsonObjectRequest obj = aLoginReq.get(cruiseData.getBookingNumber());
                            // The response cookies come from the request object itself, found by
                            // booking number in aLoginReq.
                            Header[] loginHeaders = obj.getResponseCookies();
                            // createInstance must run before CookieSyncManager.getInstance is used
                            // for the sync below.
                            CookieSyncManager.createInstance(getApplicationContext());
                            CookieManager cookieManager = CookieManager.getInstance();
                            URL loginUrlObject = new URL(loginUrl);
                            String hostname = loginUrlObject.getHost();
                            String protocol = loginUrlObject.getProtocol();
                            hostname = protocol + "://" + hostname;
                            Log.w("CruisePlanner", "Setting cookies for domain: " + hostname);

                            String cookies = "";
                            // Keeps the name=value part of each Set-Cookie header and drops its
                            // attributes; for "a=1; Path=/; HttpOnly" and "b=2" the joined string
                            // is "a=1; b=2", the form sent in later Cookie headers.
                            for (int i = 0; i < loginHeaders.length; i++) {
                                if (loginHeaders[i].getName().equals("Set-Cookie")) {
                                    String cookieFull = loginHeaders[i].getValue();
                                    int separator = cookieFull.indexOf(";");
                                    String cookie = separator < 0 ? cookieFull : cookieFull.substring(0, separator);
                                    Log.d("CruisePlanner", "Adding cookie for domain: " + hostname);
                                    // Each cookie is also written to the WebView cookie store for
                                    // the same origin.
                                    cookieManager.setCookie(hostname, cookie);
                                    if (cookies != "") {
                                        cookies += "; ";
                                    }
                                    cookies += cookie;
                                }
                            }

                            // Saved only when at least one Set-Cookie header came back; otherwise
                            // the cookies stored earlier are kept.
                            if (!cookies.equals("")) {
                                cruiseCache.setData(cookies, CruiseCache.CruiseDataFile.COOKIES);
                                cruiseData.setCookies(cookies);
                                Log.w("CruisePlanner", "Cookies saved");
                            }

                            // Flushes the WebView cookies set above to storage.
                            CookieSyncManager.getInstance().sync();

                            // The request has been handled, so its map entry is dropped.
                            aLoginReq.remove(cruiseData.getBookingNumber());

                            if (nextStep != null) {
                                Log.d(ADD_CRUISE, "Login next step");
                                nextStep.execute(position);
                            }
                        } catch (Exception e) {
                            // Any failure while caching or handling cookies goes to onError with
                            // the position.
                            Log.d(ADD_CRUISE, "Login error: " + e.getMessage());
                            if (onError != null) {
                                onError.execute(e, position);
                            }
                        }
                        return false;
                    }
                }, onError, ADD_CRUISE, position);

                // On a repeated login the cookies from the last session are sent with the request.
                String cookies = cruiseData.getCookies();
                if (cookies != null) {
                    requestLogin.addHeaderParams("Cookie", cookies);
                }

                requestLogin.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));
                // Stored before the request is queued, so the entry exists when the success
                // callback looks it up.
                aLoginReq.put(cruiseData.getBookingNumber(), requestLogin);
                getApp().requestQueue.add(requestLogin);
            }
        } catch (JSONException e) {
            // Catches the JSONException from building the service URL.
            Log.d(ADD_CRUISE, "Login call error: " + e);
            if (onError != null) {
                onError.execute(e, position);
            }
        }
    }

    /* call get cruise service */
    protected void callGetCruise(final Integer position, final CallBack nextStep, final CallBack onError) {
        // Posts an empty JSON body with the login cookies and stores the cruise response under
        // CRUISE, then passes the position on.
        try {
            Log.d(ADD_CRUISE, "CallGetCruise ");
            final CruiseData cruiseData = getApp().getCruiseData(position);
            final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruiseData.getBookingNumber());

            String getCruiseUrl = getConvertedDispatcherUrl(cruiseData, "ServiceGetCruise");

            Log.d(ADD_CRUISE, "GetCruise URL " + getCruiseUrl);

            MyJsonObjectRequest requestCruise = getValidateRequest(Request.Method.POST, getCruiseUrl, new JSONObject(), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    DisplayToast("Cruise info done");
                    JSONObject json = (JSONObject) objects[0];
                    Log.d(ADD_CRUISE, "GetCruise response " + json);
                    cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.CRUISE);
                    cruiseData.setCruise(json);

                    if (nextStep != null) {
                        Log.d(ADD_CRUISE, "GetCruise next step " + json);
                        nextStep.execute(position);
                    }
                    return false;
                }
            }, onError, ADD_CRUISE, position);

            String cookies = cruiseData.getCookies();
            // Uses the cookies stored by callLogin, so login must have finished first.
            requestCruise.addHeaderParams("Cookie", cookies);

            requestCruise.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));

            getApp().requestQueue.add(requestCruise);
        } catch (JSONException e) {
            Log.d(ADD_CRUISE, "GetCruise call error " + e);
            if (onError != null) {
                onError.execute(e, position);
            }
        }
    }

    /* call retrieve planner data service */
    protected void callGetPlanner(final Integer position, final CallBack nextStep, final CallBack onError) {
        // Fetches the planner, numbers its events with setIdEvent, then stores it under PLANNER
        // and on the CruiseData.
        try {
            Log.d(ADD_CRUISE, "CallGetPlanner");
            final CruiseData cruiseData = getApp().getCruiseData(position);
            final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruiseData.getBookingNumber());

            String getPlannerUrl = getConvertedDispatcherUrl(cruiseData, "ServiceGetPlanner");

            Log.d(ADD_CRUISE, "GetPlanner URL " + getPlannerUrl);

            MyJsonObjectRequest requestPlanner = getValidateRequest(Request.Method.POST, getPlannerUrl, new JSONObject(), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    DisplayToast("Planner info done");
                    JSONObject json = (JSONObject) objects[0];

                    try {
                        Log.d(ADD_CRUISE, "CallGetPlanner response " + json);

                        // Numbering happens before caching, so the cached copy and the in-memory
                        // copy hold the same idEvent values.
                        json = setIdEvent(json);

                        cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.PLANNER);
                        cruiseData.setCruisePlanner(json);
                        if (nextStep != null) {
                            Log.d(ADD_CRUISE, "CallGetPlanner next step");
                            nextStep.execute(position);
                        }
                    } catch (JSONException e) {
                        Log.d(ADD_CRUISE, "CallGetPlanner error " + e);
                        if (onError != null) {
                            onError.execute(e, position);
                        }
                    }
                    return false;
                }
            }, onError, ADD_CRUISE, position);

            String cookies = cruiseData.getCookies();
            requestPlanner.addHeaderParams("Cookie", cookies);

            requestPlanner.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));

            getApp().requestQueue.add(requestPlanner);
        } catch (JSONException e) {
            Log.d(ADD_CRUISE, "CallGetPlanner call error " + e);
            if (onError != null) {
                onError.execute(e, position);
            }
        }
    }

    /* at each activity of planner an idEvent is taken for local cache */
    private JSONObject setIdEvent(JSONObject input) throws JSONException {
        // Gives each entry of d.arrAttivita, then each entry of d.arrNavi, an idEvent from one
        // running counter, changing the input in place; with 3 activities and 2 ships the
        // activities get 0, 1, 2 and the ships 3, 4.
        int progressId = 0;
        // A response without d throws JSONException, which callGetPlanner routes to onError.
        JSONObject o = input.getJSONObject("d");
        if (o.has("arrAttivita")) {
            JSONArray att = o.getJSONArray("arrAttivita");
            for (int i = 0; i < att.length(); i++) {
                att.getJSONObject(i).put("idEvent", progressId);
                progressId++;
            }
        }
        if (o.has("arrNavi")) {
            JSONArray navig = o.getJSONArray("arrNavi");
            for (int i = 0; i < navig.length(); i++) {
                navig.getJSONObject(i).put("idEvent", progressId);
                progressId++;
            }
        }
        // The same object passed in, now modified, is returned.
        return input;
    }

    /**
     * Counters for one detail batch: finished items (downloaded, failed, skipped or already
     * cached) and whether all of them succeeded; they are instance fields, so one batch runs at a
     * time per activity.
     */
    private int downloadCompleted;
    private boolean downloadIsOk;

    /* download the detail page of each planner activity whose cached copy is not valid */
    protected void downloadCruiseEventDetail(final Integer position, final CallBack nextStep, final CallBack onError) {
        // Downloads the detail page of each planner activity whose cached copy fails the idEvent
        // and activityHash check; every item that finishes is counted and reported to
        // manageResult, which continues the chain after the last one.
        Log.d(ADD_CRUISE, "downloadCruiseEventDetail");
        final CruiseData cruise = getApp().getCruiseData(position);
        final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruise.getBookingNumber());
        try {
            // Reads the planner stored by callGetPlanner, whose idEvent numbering keys the cached
            // pages.
            JSONObject obj = cruise.getCruisePlanner().getJSONObject("d");

            if (obj.has("arrAttivita") && obj.getJSONArray("arrAttivita").length() > 0) {
                // Reset only when there is at least one activity; with none, the else branch calls
                // nextStep at once.
                downloadCompleted = 0;
                downloadIsOk = true;
                final JSONArray arr = obj.getJSONArray("arrAttivita");
                final int maxDownload = arr.length();
                for (int i = 0; i < maxDownload; i++) {
                    final JSONObject o = arr.getJSONObject(i);
                    try {
                        String hash = o.getString("activityHash");
                        // A cached page stays valid while its stored hash matches the activity's
                        // current activityHash.
                        boolean isValid = cruiseCache.isActivityDetailValid(o.getString("idEvent"), hash);
                        if (!isValid) {
                            String param = o.getString("urlDetails");
                            // Spaces are escaped by hand, so "a b" becomes "a%20b"; no other
                            // characters are encoded.
                            param = param.replaceAll(" ", "%20");
                            String url = getApp().plannerDevUrl(param);
                            Log.d("cruisePlanner", "UrlDetails: " + url);

                            MyStringRequest sr = new MyStringRequest(Request.Method.POST, url, "{}", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    Log.d(ADD_CRUISE, "downloadCruiseEventDetail response " + s);
                                    // Counted before saving, so an item that then fails to save is
                                    // still counted as finished.
                                    downloadCompleted++;
                                    try {
                                        DisplayToast("Event " + o.getString("idEvent"));
                                        // The old page for this event is removed before the new
                                        // one is saved with its hash.
                                        cruiseCache.removeExpiredPageDetail(o.getString("idEvent"));
                                        cruiseCache.setPageDetail(s, o.getString("idEvent"), o.getString("activityHash"));
                                        manageResult(position, maxDownload, null, nextStep, onError);
                                    } catch (JSONException e) {
                                        // A save failure marks the whole batch as failed, but the
                                        // batch still waits for the remaining items.
                                        downloadIsOk = false;
                                        manageResult(position, maxDownload, e, nextStep, onError);
                                        Log.e(ADD_CRUISE, "Can't save CruiseEventDetail", e);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // Network or HTTP failures are counted and mark the batch as
                                    // failed.
                                    downloadCompleted++;
                                    downloadIsOk = false;
                                    manageResult(position, maxDownload, volleyError, nextStep, onError);
                                }
                            });

                            String cookies = cruise.getCookies();
                            sr.addHeaderParams("Cookie", cookies);

                            sr.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));

                            // An empty URL is counted as finished without a request, and does not
                            // mark the batch as failed.
                            if (url == null || url.length() == 0) {
                                Log.d("cruisePlanner", "Skipping empty urlDetails for activity " + o.toString());
                                downloadCompleted++;
                                manageResult(position, maxDownload, null, nextStep, onError);
                            } else {
                                getApp().requestQueue.add(sr);
                            }
                        } else {
                            // Already-valid items count straight away; when all are valid the
                            // batch finishes inside this loop, before any request is sent.
                            downloadCompleted++;
                            manageResult(position, maxDownload, null, nextStep, onError);
                        }
                    } catch (Exception e) {
                        // An exception for one item is reported to onError and the loop moves on
                        // to the next item.
                        if (onError != null) {
                            onError.execute(e, position);
                        }
                    }
                }
            } else {
                if (nextStep != null) {
                    nextStep.execute(position);
                }
            }
        } catch (JSONException e) {
            if (onError != null) {
                onError.execute(e, position);
            }
        }
    }

    /* once all detail downloads are done, continue or report the error */
    public void manageResult(int position, int maxDownload, Exception e, CallBack nextStep, CallBack onError) {
        // Called once per finished item; it acts only when downloadCompleted reaches maxDownload.
        // With 3 activities, one already cached and two fetched, the counts go 1, 2, 3 and only
        // the third call continues the chain. On failure onError gets the exception of the item
        // that completed the batch, which is null when that last item succeeded.
        if (e != null) {
            Log.e("CP_ERROR", "Error" + e.getMessage());
            e.printStackTrace();
        }
        if (downloadCompleted >= maxDownload) {
            if (downloadIsOk) {
                if (nextStep != null) nextStep.execute(position);
            } else {
                if (onError != null) onError.execute(e, position);
            }
        }
    }

    /* call  get statistics service */
    protected void callGetCruiseStatistics(final Integer position, final CallBack nextStep, final CallBack onError) {
        // Posts an empty body with the login cookies and stores the planner statistics under
        // PLANNER_STATS, then passes the position on.
        try {
            Log.d(ADD_CRUISE, "CallGetCruiseStatistics");
            final CruiseData cruiseData = getApp().getCruiseData(position);
            final CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruiseData.getBookingNumber());

            String getCruiseStatsUrl = getConvertedDispatcherUrl(cruiseData, "ServiceGetPlannerStatistics");
            Log.d(ADD_CRUISE, "CallGetCruiseStatistics URL " + getCruiseStatsUrl);

            MyJsonObjectRequest jorPlannerStats = getValidateRequest(Request.Method.POST, getCruiseStatsUrl, new JSONObject(), new CallBack() {
                @Override
                public boolean execute(Object... objects) throws RuntimeException {
                    DisplayToast("Stats done");
                    JSONObject json = (JSONObject) objects[0];
                    Log.d(ADD_CRUISE, "CallGetCruiseStatistics response " + json);
                    cruiseCache.setData(json.toString(), CruiseCache.CruiseDataFile.PLANNER_STATS);
                    cruiseData.setCruisePlannerStatistics(json);

                    if (nextStep != null) {
                        Log.d(ADD_CRUISE, "CallGetCruiseStatistics next step");
                        nextStep.execute(position);
                    }
                    return false;
                }
            }, onError, ADD_CRUISE, position);

            String cookies = cruiseData.getCookies();
            jorPlannerStats.addHeaderParams("Cookie", cookies);

            jorPlannerStats.setRetryPolicy(new DefaultRetryPolicy(60*1000, 0, 1f));

            getApp().requestQueue.add(jorPlannerStats);
        } catch (JSONException e) {
            Log.d(ADD_CRUISE, "CallGetCruiseStatistics call error " + e);
            if (onError != null) {
                onError.execute(e, position);
            }
        }
    }

    /* show message for alert */
    protected void showDialogMessage(DialogActivity.DialogType contextActivity, RegistrationActivity.ErrorCodes errorType) {
        // Shows the dialog with no extra data.
        showDialogMessage(contextActivity, errorType, null);
    }

    /* show message error for alert */
    protected void showDialogMessage(DialogActivity.DialogType contextActivity, RegistrationActivity.ErrorCodes errorType, Bundle extra) {
        // Fades out the add-cruise loader over 500 ms before opening the dialog activity.
        fadeOut(findViewById(R.id.add_cruise_loader), 500);

        Intent intent = new Intent(this, DialogActivity.class);
        // The error code travels as its ordinal, so the dialog must read it back against the same
        // enum order.
        intent.putExtra("activityContext", contextActivity).
                putExtra("type", errorType.ordinal());
        if (extra != null) {
            // Extra values are merged into the same intent as the context and type.
            intent.putExtras(extra);
        }
        this.startActivity(intent);
    }

    /* build the service url for the given service, converted for live or test */
    protected String getConvertedDispatcherUrl(CruiseData cruiseData, String serviceName) throws JSONException {
        // Takes the service URL from the cruise data and replaces its METHOD_NAME token with the
        // name that the cruise data gives for this service, then applies the plannerDevUrl
        // rewrite.
        String serviceUrl = cruiseData.getServiceURL();
        serviceUrl = serviceUrl.replace("METHOD_NAME", cruiseData.getServiceName(serviceName));
        serviceUrl = getApp().plannerDevUrl(serviceUrl);
        return serviceUrl;
    }

    /* build the login info payload */
    private JSONObject createLoginInfo(String bookingNumber) throws Exception {
        // Builds {"loginInfo": {...}} with the mobile flags, culture it-IT, names, booking number
        // and auth token. When the fake-credentials flag is set, fixed literal values are used
        // instead of user data, and a fixed booking number is used if none was given.
        JSONObject jsonObj = new JSONObject();
        String firstName = getApp().getString_UserData_Firstname();
        String lastName = getApp().getString_UserData_Lastname();
        String authToken = getApp().getString_UserData_AuthToken();

        jsonObj.put("IsMobile", true);
        jsonObj.put("EmbedResource", true);
        jsonObj.put("IsFromMobileApp", true);

        boolean usePlannerFakeCredentials = getApp().UsePlannerFakeCredentials();

        if (usePlannerFakeCredentials) {
            log("Using CRUISEPLANNER FAKE LOGIN INFO!");
            jsonObj.put("FirstName", "Mario");
            jsonObj.put("LastName", "Finto");
            jsonObj.put("SiteCultureToSet", "it-IT");
            if (bookingNumber != null && !bookingNumber.isEmpty()) {
                jsonObj.put("BookingNumber", bookingNumber);
            } else {
                jsonObj.put("BookingNumber", "14647165");
            }
            jsonObj.put("AuthToken", "YOUR_AUTH_TOKEN");
        } else {
            jsonObj.put("FirstName", firstName);
            jsonObj.put("LastName", lastName);
            jsonObj.put("SiteCultureToSet", "it-IT");
            // The booking number is sent as given, including "DUMMY" from the planner flow.
            jsonObj.put("BookingNumber", bookingNumber);
            jsonObj.put("AuthToken", authToken);
        }
        // The wrapper key is what the planner flow reads back with getJSONObject("loginInfo").
        return new JSONObject().put("loginInfo", jsonObj);
    }

    private MyJsonObjectRequest getValidateRequest(int method, String url, JSONObject inputObj, final CallBack success, final CallBack onError, final String tag) {
        // Position -1 means no position, so onError is called with the cause alone.
        return getValidateRequest(method, url, inputObj, success, onError, tag, -1);
    }

    /**
     * Wraps a Volley JSON request so that success runs only when the response has d.success set to
     * true. Every other outcome calls onError with a cause and, when position is 0 or more, the
     * position as well.
     */
    private MyJsonObjectRequest getValidateRequest(int method, String url, JSONObject inputObj, final CallBack success, final CallBack onError, final String tag, final int position) {
        return new MyJsonObjectRequest(method, url, inputObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Exceptions thrown by the success callback are caught here too and sent to
                // onError.
                try {
                    if (!response.getJSONObject("d").has("success") || !response.getJSONObject("d").getBoolean("success")) {
                        // A missing sysErrorMessage makes getString throw, so that case reaches
                        // the catch and onError gets the exception instead of null.
                        Log.d(tag, "Validation Error: " + response.getJSONObject("d").getString("sysErrorMessage"));
                        if (onError != null)
                            if (position > -1) onError.execute(null, position);
                            else onError.execute((Object) null);
                    } else {
                        if (success != null) {
                            success.execute(response);
                        }
                    }
                } catch (Exception e) {
                    Log.d(tag, "Validation Exception: " + e);
                    if (onError != null)
                        if (position > -1) onError.execute(e, position);
                        else onError.execute(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts, connection errors and HTTP error statuses reported by Volley.
                Log.d(tag, "Request exception: " + error);
                if (onError != null)
                    if (position > -1) onError.execute(error, position);
                    else onError.execute(error);
            }
        });
    }
}
