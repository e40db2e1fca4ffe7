/*
 * Holds app-wide state for the process: server configuration, languages, country list, user and
 * profile data, the web-service (WS) status and the SIP and XMPP service handles. Each of these is
 * cached in a field and mirrored in one private SharedPreferences file. onCreate reads the build
 * flags and sets up crash reporting, fonts and translation. initApp or initFromServer then load
 * the stored preferences and run startupWSServiceCheck, which chains the localization,
 * configuration and country-list requests and reports the outcome by broadcast. URL helpers
 * rewrite hosts for development servers, and most getters refill their field from preferences on
 * first use.
 */
package com.selleto.costaintouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selleto.costaintouch.backend.models.UserData;
import com.selleto.costaintouch.cruiseplanner.CruiseCacheHelper;
import com.selleto.costaintouch.cruiseplanner.CruiseData;
import com.selleto.costaintouch.xmpp.IXmppService;
import com.selleto.costaintouch.xmpp.ServiceTranslationHelper;
import com.selleto.gtap.AppActivity;
import com.selleto.gtap.TapApp;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.DownloadTask;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.utils.image.FileLoader;
import com.selleto.gtap.utils.image.ImageLoader;
import com.selleto.gtap.utils.image.WebImageCache;
import com.normetix.costa.api.ISipService;
import com.normetix.costa.api.SipProfile;
import com.normetix.costa.utils.PreferencesProviderWrapper;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.Region;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports go through ACRA; onCreate installs logManager as the report sender right after
 * ACRA.init.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "https://ship-portal.example:7779/AppService/WCF.svc/LogCollector")
public class CostaApp extends TapApp implements IBeaconConsumer {

    protected static final String TAG = "CostaApp";
    public static final String PHONE = "PHONE";
    public static final String TABLET = "TABLET";
    /**
     * Created in the constructor, so it exists before onCreate; log and error forward to it only
     * when the configuration enables sendLogsToServer.
     */
    private LogManager logManager;
    /**
     * Array of language entries taken from the bundled asset, a server response or preferences;
     * getLanguages refills it lazily from the "languages" key.
     */
    private JSONArray languages;
    /**
     * Server configuration object, filled by loadPreferencesIfAny or by the server requests;
     * getConfiguration returns it without any lazy load, so it stays null until one of those has
     * run.
     */
    private JSONObject configuration;
    private JSONArray countryList;
    /**
     * Boxed flag; SetFullAppStart writes a warning only when the flag is switched to true from a
     * different value.
     */
    private Boolean isFullAppStart = false;
    /**
     * Starts as true and is replaced in onCreate by the is_devserver resource.
     */
    private boolean isDevServer = true;
    private String lang;
    private JSONObject privacySettings;
    private JSONObject checkWs;
    /**
     * password, userName and lang are reassigned by every loadPreferencesIfAny call and become
     * null when their key is absent.
     */
    private String password;
    private String userName;
    /**
     * Parsed user record; the getString_UserData_ accessors each read one named key out of it.
     */
    private JSONObject userData;
    private JSONObject userProfileData;
    private DBManager db;
    private Typeface boldFont;
    private Typeface normalFont;
    private Typeface lightFont;
    public ImageLoader imageLoader;
    public RequestQueue requestQueue;
    public PreferencesProviderWrapper sipPreferences;
    public SipProfile sipProfile;

    /**
     * Both handles are set from outside through the setters and may be null until then;
     * isXmppAuthenticated and getUserPhoto check for that case.
     */
    private ISipService sipService;
    private IXmppService xmppService;
    /**
     * Reported by outside code through setSipRegistered; isConnected tests it as its first
     * condition.
     */
    private boolean sipRegistered = false;

    public boolean isSipRegistered() {
        return sipRegistered;
    }

    public void setSipRegistered(boolean sipRegistered) {
        this.sipRegistered = sipRegistered;
    }

    /**
     * Runs before onCreate, so appVersionString is still unset and the version part of the device
     * name that logDeviceDetails logs is not yet known.
     */
    public CostaApp() {
        logManager = new LogManager(this);
        logDeviceDetails();
        fileLoader = new FileLoader();
        cruiseCacheHelper = new CruiseCacheHelper(this);
    }

    /**
     * Created at the end of onCreate; tr, invalidateLanguageCache and setLang dereference it, so
     * they need onCreate to have run.
     */
    ServiceTranslationHelper translationHelper;
    public FileLoader fileLoader;
    /**
     * Held only in memory; set and read through its accessors.
     */
    private JSONObject servicePrice;

    public String getRegistrationGender() {
        return registrationGender;
    }

    public void setRegistrationGender(String registrationGender) {
        this.registrationGender = registrationGender;
    }

    public String getRegistrationName() {
        return registrationName;
    }

    public void setRegistrationName(String registrationName) {
        this.registrationName = registrationName;
    }

    public String getRegistrationSurname() {
        return registrationSurname;
    }

    public void setRegistrationSurname(String registrationSurname) {
        this.registrationSurname = registrationSurname;
    }

    public String getRegistrationDateOfBirth() {
        return registrationDateOfBirth;
    }

    public void setRegistrationDateOfBirth(String registrationDateOfBirth) {
        this.registrationDateOfBirth = registrationDateOfBirth;
    }

    public String getRegistrationCountry() {
        return registrationCountry;
    }

    public void setRegistrationCountry(String registrationCountry) {
        this.registrationCountry = registrationCountry;
    }

    public String getRegistrationCity() {
        return registrationCity;
    }

    public void setRegistrationCity(String registrationCity) {
        this.registrationCity = registrationCity;
    }

    /**
     * Registration form values kept in memory only; none of them is written to preferences.
     */
    private String registrationGender;
    private String registrationName;
    private String registrationSurname;
    private String registrationDateOfBirth;
    private String registrationCountry;
    private String registrationCity;

    /**
     * Set in onCreate from the package version name, or to "UNKNOWN" when the lookup throws.
     */
    private String appVersionString;

    public String getAppVersionString() {
        return appVersionString;
    }

    /**
     * The warning is logged only on a change to true. For example, false then true logs once,
     * while true then true logs nothing.
     */
    public void SetFullAppStart(Boolean fullAppStart) {
        boolean changed = (isFullAppStart != fullAppStart);
        isFullAppStart = fullAppStart;

        if (fullAppStart && changed)
            Log.w(TAG, "IsFullAppStart changed to " + fullAppStart);
    }

    public Boolean isFullAppStart() {
        return isFullAppStart;
    }


    /**
     * Builds beacon regions from the configuration value iBeaconRegionString, a comma list of
     * id[+major[+minor]] entries. For example, "abc+1+2,def" gives region-1 (abc, 1, 2) and
     * region-2 (def, null, null). The index counts every entry, so region names follow position in
     * the string. A non-numeric major or minor throws inside the loop, and the catch then returns
     * the regions already built. With no configuration the list is empty.
     */
    public List<Region> getMonitoredRegions() {
        List<Region> result = new ArrayList<Region>();

        try {
            JSONObject configuration = getConfiguration();
            if (configuration == null) {
                Log.e("configuration", "No configuration found... returning empty monitoring regions list!");
            } else {
                String[] regionStringList = getConfiguration().getString("iBeaconRegionString").split(",");
                int region_index = 0;
                for (String beaconRegion : regionStringList) {
                    region_index++;
                    // The plus sign is a regex metacharacter, so it is wrapped in a character
                    // class.
                    String[] regionParts = beaconRegion.split("[+]");
                    String regionId = null;
                    Integer major = null;
                    Integer minor = null;

                    if (regionParts.length > 0) {
                        regionId = regionParts[0];
                    }
                    if (regionParts.length > 1) {
                        major = Integer.valueOf(regionParts[1]);
                    }
                    if (regionParts.length > 2) {
                        minor = Integer.valueOf(regionParts[2]);
                    }

                    if (regionId != null) {
                        result.add(new Region("region-" + region_index, regionId, major, minor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each of these flags parses a string resource; any text other than "true" (case ignored)
     * gives false.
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

    public boolean UsePlannerFakeCredentials() {
        return Boolean.valueOf(getString(R.string.use_planner_fake_credentials));
    }

    public boolean IsDevServer() {
        return isDevServer;
    }

    public boolean IsPlannerDevServer() {
        return isPlannerDevServer;
    }

    private boolean isPlannerDevServer = true;

    /**
     * Time of the last setXMPPConnectionIsAlive call; it starts at 0, so isConnected reports false
     * until the first call.
     */
    private long lastXMPPConnectionActivity = 0;
    final long MAX_XMPP_CONNECTION_IDLE_TIME_MS = 15*60*1000; // 15 minutes


    /**
     * Must be called on XMPP activity to keep isConnected true; without it the connection counts
     * as idle once MAX_XMPP_CONNECTION_IDLE_TIME_MS has passed.
     */
    public void setXMPPConnectionIsAlive() {
        lastXMPPConnectionActivity = System.currentTimeMillis();
    }

    /**
     * Tests only xmppService.isConnected(); a null service or a thrown exception both give false,
     * and the reason is logged.
     */
    public boolean isXmppAuthenticated() {
        boolean connected = false;
        if (xmppService == null) {
            log("isConnected=false because xmppService is null");
        } else {
            try {
                if (!xmppService.isConnected()) {
                    log("isConnected=false because xmppService.isConnected is false");
                } else {
                    connected = true;
                }
            } catch (Exception e) {
                log("isConnected=false because xmppService.isConnected crashed!");
                e.printStackTrace();
            }
        }

        return connected;
    };


    /**
     * True only when all three conditions hold: SIP is registered, XMPP is connected, and the last
     * XMPP activity falls within MAX_XMPP_CONNECTION_IDLE_TIME_MS. For example, activity 16
     * minutes ago gives deltaMS 960000, which is above 900000, so the result is false. Any
     * exception also yields false.
     */
    public boolean isConnected() {
        boolean result = false;

        try {
            if (!isSipRegistered()) {
                log("isConnected=false because isSipRegistered is false");
            } else if (!isXmppAuthenticated()) {
                log("isConnected=false because isXmppAuthenticated is false");
            } else {

                long deltaMS = System.currentTimeMillis() - lastXMPPConnectionActivity;
                if (deltaMS > this.MAX_XMPP_CONNECTION_IDLE_TIME_MS) {
                    log("isConnected=false becaouse XMPP connection has not been active for " + (deltaMS / 1000L) + " seconds. Considering it as idle");
                } else {
                    log("isConnected=true :)");
                    result = true;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The order matters. The version is read first so the startup log line carries it. ACRA is set
     * up before the remaining work so later failures are reported. The dev flags replace their
     * true defaults here. self and translationHelper are assigned last, so getInstance and tr are
     * usable only after onCreate returns.
     */
    @Override
    public void onCreate() {
        try {
            appVersionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            log("Error fetching version number" + e.getMessage());
            appVersionString = "UNKNOWN";
        }

        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(logManager);

        log("Starting app build " + getAppVersionString());

        isDevServer = Boolean.valueOf(getString(R.string.is_devserver));
        isPlannerDevServer = Boolean.valueOf(getString(R.string.is_planner_devserver));

        setupDevice();
        initFonts();
        super.onCreate();
        self = this;
        translationHelper = new ServiceTranslationHelper(this);
    }

    /**
     * Created on the first call with the given activity as its context and kept for the process;
     * later calls ignore their argument.
     */
    public void setupImageLoaderIfNeeded(Activity ctx) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(ctx);
        }
    }

    /**
     * Writes to the parent logger, to logManager when the configuration has sendLogsToServer set
     * to true, and to logcat. Errors while reading the configuration are swallowed, so that check
     * cannot throw out of log.
     */
    public void log(String className, String message) {
        super.log(className, message);
        try {
            if (configuration != null && configuration.has("sendLogsToServer") && configuration.getBoolean("sendLogsToServer")) {
                logManager.log(className + ":" + message);
            }
        } catch (Exception e) {
        }

        Log.d(className, message);
    }

    /**
     * Routes like log. A null exception skips only the logcat line; the parent and logManager are
     * still called.
     */
    public void error(String className, Exception e) {
        super.error(className, e);
        try {
            if (configuration != null && configuration.has("sendLogsToServer") && configuration.getBoolean("sendLogsToServer")) {
                logManager.log(className + ": EXCEPTION :" + e);
            }
        } catch (Exception ex) {
        }

        if (e != null) {
            Log.e(className, e.getMessage(), e);
        }
    }

    /**
     * Older service state used by startupServiceCheck and set through setServiceStatus.
     */
    public enum ServiceStatus {
        ServiceOk, ServiceToBuy, ServiceBlocked, ServiceOffline
    }

    /**
     * Ordinals of these constants are stored in preferences, so reordering or inserting constants
     * changes the meaning of saved values.
     */
    public enum WSServiceStatus {
        WSOnBoard, WSOnShore, Offline
    }

    /**
     * Set in onCreate and returned by getInstance; it is null before that.
     */
    private static CostaApp self;
    private UserData mUserData;
    /**
     * Absolute path built by setTempMeFileName.
     */
    private String tempMeFile;

    public IXmppService getXmppService() {
        return xmppService;
    }

    public void setXmppService(IXmppService xmppService) {
        this.xmppService = xmppService;
    }

    public ISipService getSipService() {
        return sipService;
    }

    public void setSipService(ISipService sipService) {
        this.sipService = sipService;
    }

    public DBManager getDb() {
        return db;
    }

    public void setDb(DBManager db) {
        this.db = db;
    }

    public JSONObject getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(JSONObject servicePrice) {
        this.servicePrice = servicePrice;
    }

    public String devUrl(String url) {
        if (isDevServer) {
            return url.replace(getString(R.string.app_domain), getString(R.string.dev_app_domain));
        } else {
            return (url);
        }
    }

    /**
     * For the planner dev server, first swaps planner_serverurl for dev_planner_serverurl, then
     * rebuilds the URL with the same protocol and path but a fixed dev host and port 7780. If the
     * string cannot be parsed, the text-swapped value is returned. Without the dev flag the input
     * passes through unchanged.
     */
    public String plannerDevUrl(String url) {
        log("OrigUrl: " + url);

        if (isPlannerDevServer) {
            url = url.replace(getString(R.string.planner_serverurl), getString(R.string.dev_planner_serverurl));

            try {
                URL u = new URL(url);
                // getFile keeps the query string, so request parameters survive the host change.
                URL mTargetURL = new URL(u.getProtocol(), "planner-dev.example", 7780, u.getFile());
                url = mTargetURL.toString();
            } catch (Exception e) {
                log("Exception modifiying url: " + url);
                log("Exception " + e.getMessage());
            }
        }
        log("AdaptedUrl: " + url);

        return url;
    }

    public String getCookieAssociatedUrl(String url) {
        String res = "";
        try {
            URL u = new URL(plannerDevUrl(url));
            res = u.getProtocol() + "://" + u.getHost() + "/";
        } catch (MalformedURLException e) {
            log(e.getMessage());
        }
        return res;
    }

    /**
     * Same as getCookieAssociatedUrl, but with the /B2C/ path appended.
     */
    public String getCookieAssociatedUrlB2C(String url) {
        String res = "";
        try {
            URL u = new URL(plannerDevUrl(url));
            res = u.getProtocol() + "://" + u.getHost() + "/B2C/";
        } catch (MalformedURLException e) {
            log(e.getMessage());
        }
        return res;
    }

    /**
     * Plain concatenation with the server resource; unlike the dev helpers, no host rewrite is
     * applied.
     */
    public String getShoreUrl(String url) {
        return getString(R.string.shore_server_url) + url;
    }

    public String getBoardUrl(String url) {
        return getString(R.string.board_server_url) + url;
    }

    /**
     * sipServerAddress has the form "host:port", and the host goes through devUrl. This throws
     * when the configuration, the key or the colon is missing, so callers must handle Exception.
     * For example, "h:5060" gives h here and 5060 from getCallPort.
     */
    public String getCallServer() throws Exception {
        return devUrl(getConfiguration().getString("sipServerAddress").split(":")[0]);
    }

    public int getCallPort() throws Exception {
        return Integer.parseInt(getConfiguration().getString("sipServerAddress").split(":")[1]);
    }

    /**
     * Uses the same "host:port" split as the call server, read from xmppServerAddress.
     */
    public String getChatServer() throws Exception {
        return devUrl(getConfiguration().getString("xmppServerAddress").split(":")[0]);
    }

    public int getChatPort() throws Exception {
        return Integer.parseInt(getConfiguration().getString("xmppServerAddress").split(":")[1]);
    }

    /**
     * A missing configuration, a missing key or non-numeric text all fall back to 10.
     */
    public double getBeaconMaximumDistance() {
        double retval;
        try {
            retval = Double.parseDouble(getConfiguration().getString("BeaconMaximumDistance"));
        } catch (Exception e) {
            Log.i("configuration", "Config is either corrupt or not available yet. Using default of 10 meters for getBeaconMaximumDistance");
            retval = 10;
        }
        return retval;
    }

    /**
     * Memoised lookup: the field, then the "lang" preference, then "en-US".
     */
    public String getLang() {
        if (lang == null) {
            lang = getSharedPreferences().getString("lang", null);
        }
        if (lang == null) {
            lang = "en-US";
        }
        return (lang);
    }

    /**
     * An absent key yields "", which is not valid JSON. So the first call on a fresh install logs
     * an error and caches an empty object, and later calls reuse that object.
     */
    public JSONObject getPrivacySettings() {
        if (privacySettings == null) {
            SharedPreferences prefs = getSharedPreferences();
            try {
                privacySettings = new JSONObject(prefs.getString("privacy_settings", ""));
            } catch (JSONException e) {
                error(e);
                privacySettings = new JSONObject();
            }
        }
        return (privacySettings);
    }

    /**
     * Replaces and persists in one step; edits made directly to the object from getPrivacySettings
     * reach storage only through savePrivacySettingsIntoSharedPrefs.
     */
    public void setPrivacySettings(JSONObject obj) {
        privacySettings = obj;
        savePrivacySettingsIntoSharedPrefs();
    }

    /**
     * Writes synchronously with commit; privacySettings must be non-null when this runs.
     */
    public void savePrivacySettingsIntoSharedPrefs() {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("privacy_settings", privacySettings.toString());
        edit.commit();
    }

    /**
     * Same lazy load and empty-object fallback as getPrivacySettings, under the key check_ws.
     */
    public JSONObject getCheckWs() {
        if (checkWs == null) {
            SharedPreferences prefs = getSharedPreferences();
            try {
                checkWs = new JSONObject(prefs.getString("check_ws", ""));
            } catch (JSONException e) {
                error(e);
                checkWs = new JSONObject();
            }
        }
        return (checkWs);
    }

    public void setCheckWs(JSONObject obj) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        checkWs = obj;
        edit.putString("check_ws", obj.toString());
        edit.commit();
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Persists immediately; null or "" removes the stored key instead of saving it.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        saveUserName();
    }

    public void saveUserName() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (userName != null && !userName.equals("")) {
            editor.putString("userName", userName);
        } else {
            editor.remove("userName");
        }
        editor.commit();
    }


    /**
     * A null password triggers a full loadPreferencesIfAny, which also refreshes configuration,
     * userData, the profile, lang and userName from storage.
     */
    public String getPassword() {
        if (password == null) {
            loadPreferencesIfAny();
        }
        return (password);
    }

    /**
     * Null and empty both remove the key, so after a reload a blank password cannot be told apart
     * from no password.
     */
    public void savePassword() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (password != null && !password.equals("")) {
            editor.putString("password", password);
        } else {
            editor.remove("password");
        }
        editor.commit();
    }

    /**
     * Returns the Id field of userData, or null when that key is missing. Only JSONException is
     * caught, so a null userData surfaces as an exception thrown from getString_UserData_Id.
     */
    public String getMyUserId() {
        try
        {
            if (userData == null) {
                loadPreferencesIfAny();
            }
            return getString_UserData_Id();
        }catch (org.json.JSONException e)
        {
            error("Expecting userId", e);
        }
        return null;
    }

    public void setPassword(String password) {
        this.password = password;
        savePassword();
    }

    /**
     * In-memory list behind the deprecated cruise methods; it is written to disk only through
     * saveCruiseList.
     */
    private ArrayList<CruiseData> cruiseList = new ArrayList<CruiseData>();

    @Deprecated
    public ArrayList<CruiseData> getCruiseList() {
        return cruiseList;
    }

    /**
     * Appends and then returns indexOf, which finds the first equal element, so adding a duplicate
     * returns the earlier index.
     */
    @Deprecated
    public int addCruiseToList(final CruiseData cruise) {
        cruiseList.add(cruise);
        return (cruiseList.indexOf(cruise));
    }

    @Deprecated
    public int getCruiseIndex(CruiseData cruise) {
        return (cruiseList.indexOf(cruise));
    }

    /**
     * Stops after the first match, so further entries with the same booking number stay in the
     * list.
     */
    @Deprecated
    public void removeCruiseFromList(String bookingNumber) {
        for (int i = 0; i < cruiseList.size(); i++) {
            CruiseData cruiseData = getCruiseData(i);
            if (cruiseData.getBookingNumber().equals(bookingNumber)) {
                cruiseList.remove(i);
                return;
            }
        }
    }

    @Deprecated
    public CruiseData getCruiseData(int i) {
        return cruiseList.get(i);
    }

    /**
     * Writes a single CruiseData to cruise.tmp in the external cache dir and returns true after
     * the first successful write; an empty list returns false. readCruise reads that one object
     * back.
     */
    @Deprecated
    public boolean saveCruiseList() {
        for (int i = 0; i < cruiseList.size(); i++) {
            try {
                FileOutputStream fos = new FileOutputStream(getExternalCacheDir().getAbsolutePath() + "/cruise.tmp");
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(cruiseList.get(i));
                oos.close();
                return (true);
            } catch (FileNotFoundException e) {
                error(e);
            } catch (IOException e) {
                error(e);
            }
        }
        return (false);
    }

    /**
     * Deserialises the object written by saveCruiseList; any I/O or class error is logged and
     * gives null.
     */
    @Deprecated
    public CruiseData readCruise() {
        CruiseData data = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(getExternalCacheDir().getAbsolutePath() + "/cruise.tmp"));
            data = (CruiseData) in.readObject();
            in.close();
            return (data);
        } catch (FileNotFoundException e) {
            error(e);
        } catch (IOException e) {
            error(e);
        } catch (ClassNotFoundException e) {
            error(e);
        }
        return (null);
    }

    /**
     * One-way flag: nothing in this class clears it once it is set.
     */
    public void setWifiWarningAlreadyShown() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("wifi_warning", true);
        editor.commit();
    }

    public boolean wifiWarningAlreadyShown() {
        return(getSharedPreferences().getBoolean("wifi_warning", false));
    }

    /**
     * The language is stored first, then cached translations are dropped, then the broadcasts go
     * out, so receivers that reload their labels see the new language.
     */
    public void setLang(String lang) {
        this.lang = lang;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("lang", lang);
        editor.commit();
        translationHelper.invalidateLanguageCache();
        sendBroadcast(new Intent("com.selleto.costaintouch.LanguageChanged"));
        sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_COSTA_CONTACTS_LABEL"));
        sendBroadcast(new Intent("com.selleto.costaintouch.REFRESH_CONVERSATION_LIST"));
    }

    // Account type is a field:
    // 1 - "Beeper"
    // 2 - Whatever else
    public boolean IsBeeper() {
        boolean retval = false;
        try {
            retval = getString_UserData_AccountType().equalsIgnoreCase("Beeper");
        } catch (Exception e) {
            Log.i("configuration", "Config/AccountType is not available yet.");
        }
        return retval;
    }

    public void ShowPopupDisabledForBeeperUsers(CostaActivity context) {
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextDisabledForBeeperUsers);
        context.startActivity(i);
    }

    /**
     * Each of these accessors reads one key of userData. It throws JSONException when the key is
     * absent, and getUserData returns null when nothing is stored, which callers must allow for.
     */
    public String getString_UserData_AccountType() throws JSONException {
        return (getUserData().getString("AccountType"));
    }


    public String getString_UserData_AuthToken() throws JSONException {
        return (getUserData().getString("AuthToken"));
    }


    public String getString_UserData_ChatPassword() throws JSONException {
        return (getUserData().getString("ChatPassword"));
    }

    public String getString_UserData_DisembarkingDateString() throws JSONException {
        return (getUserData().getString("DisembarkingDateString"));
    }

    public String getString_UserData_Firstname() throws JSONException {
        return (getUserData().getString("Firstname"));
    }

    public String getString_UserData_Id() throws JSONException {
        return (getUserData().getString("Id"));
    }
    public String getString_UserData_InternationalPhonePrefix() throws JSONException {
        return (getUserData().getString("InternationalPhonePrefix"));
    }

    public String getString_UserData_Lastname() throws JSONException {
        return (getUserData().getString("Lastname"));
    }

    public String getString_UserData_PhoneNumber() throws JSONException {
        return (getUserData().getString("PhoneNumber"));
    }

    public String getString_UserData_ShipCode() throws JSONException {
        return (getUserData().getString("ShipCode"));
    }

    public String getString_UserData_StringBinaryPhoto() throws JSONException {
        return (getUserData().getString("StringBinaryPhoto"));
    }

    public String getString_UserData_VoicePassword() throws JSONException {
        return (getUserData().getString("VoicePassword"));
    }



    /**
     * The profile accessors read from getUserProfileData, which never returns null; a missing key
     * still throws JSONException.
     */
    public String getString_UserProfileData_name() throws JSONException {
        return (getUserProfileData().getString("name"));
    }

    public String getString_UserData_CabinNumber() throws JSONException {
        return (getUserData().getString("CabinNumber"));
    }

    public String getString_UserProfileData_phone() throws JSONException {
        return (getUserProfileData().getString("phone"));
    }

    public String getString_UserProfileData_phoneCode() throws JSONException {
        return (getUserProfileData().getString("phoneCode"));
    }



    /**
     * Loads preferences once while the field is null; it can still return null when no userData is
     * stored.
     */
    public JSONObject getUserData() {
        if (userData == null) {
            loadPreferencesIfAny();
        }
        return (userData);
    }

    /**
     * Replaces and persists; null removes the stored key.
     */
    public void setUserData(JSONObject userData) {
        this.userData = userData;
        saveUserData();
    }

    /**
     * Keeps the model object and derives the JSON copy from its shadow string. If that string does
     * not parse, mUserData changes but userData and storage keep their previous value.
     */
    public void setFormattedUserData(UserData formatted) {
        mUserData = formatted;
        try {
            setUserData(new JSONObject(formatted.getJson_shadow()));
        } catch (Exception e) {
        }
    }

    public void saveUserData() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (userData != null) {
            editor.putString("userData", userData.toString());
        } else {
            editor.remove("userData");
        }
        editor.commit();
    }

    /**
     * Never returns null: after loading it falls back to an empty object, which is cached but not
     * written until saveUserProfileData runs.
     */
    public JSONObject getUserProfileData() {
        if (userProfileData == null) {
            loadPreferencesIfAny();
            if (userProfileData == null) {
                userProfileData = new JSONObject();
            }
        }
        return (userProfileData);
    }

    public void saveUserProfileData() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (userProfileData != null) {
            editor.putString("userProfileData", userProfileData.toString());
        } else {
            editor.remove("userProfileData");
        }
        editor.commit();
    }

    /**
     * Defaults to true when never set.
     */
    public boolean importAutomatically() {
        return (getSharedPreferences().getBoolean("importAutomatically", true));
    }

    public void setImportAutomatically(boolean importAutomatically) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("importAutomatically", importAutomatically);
        editor.commit();
    }

    /**
     * Defaults to true; updateProfileFromServer overwrites it from the server's IsPublic value.
     */
    public boolean userIsPublic() {
        return (getSharedPreferences().getBoolean("userIsPublic", true));
    }

    public void setUserIsPublic(boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("userIsPublic", value);
        editor.commit();
    }

    @Deprecated
    public void setLoadedCruises(JSONArray array) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("loadedCruises", array.toString());
        editor.commit();
    }

    /**
     * Set by getFriendList and getImportedFriendList after their import call returns.
     */
    public boolean friendListImported() {
        return (getSharedPreferences().getBoolean("friendListImported", false));
    }

    public void setFriendListImported() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("friendListImported", true);
        editor.commit();
    }

    public void setUserProfileData(JSONObject userProfileData) {
        this.userProfileData = userProfileData;
        saveUserProfileData();
    }

    /**
     * Returns -1 when contacts were never imported.
     */
    public long getLastImportContactsMillis() {
        return (getSharedPreferences().getLong("lastImportContacts", -1));
    }

    public void setLastImportContactsMillis(long millis) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong("lastImportContacts", millis);
        editor.commit();
    }

    /**
     * Returns 0 when the value was never set.
     */
    public long getLastViewPrivacyMillis() {
        return (getSharedPreferences().getLong("lastViewPrivacy", 0));
    }

    public void setLastViewPrivacyMillis(long millis) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong("lastViewPrivacy", millis);
        editor.commit();
    }

    /**
     * Delegates to translationHelper, which exists only after onCreate.
     */
    public String tr(String field) {
        return translationHelper.tr(field);
    }

    public void invalidateLanguageCache() {
        translationHelper.invalidateLanguageCache();
    }

    /**
     * Every key used by this class lives in this single private preference file.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences("Costa_inTouch", MODE_PRIVATE);
    }

    /**
     * The format is BRAND MODEL (Android RELEASE; locale; version; hash; PRODUCT), for example
     * "Brand Model (Android R; en_US; V; H; P)". It is sent URL-encoded as the model parameter of
     * configuration requests.
     */
    public String getDeviceName() {
        String deviceName =
                android.os.Build.BRAND +
                        " " +
                        android.os.Build.MODEL +
                        " (Android " +
                        android.os.Build.VERSION.RELEASE + "; " +
                        Locale.getDefault().toString() + "; " +
                        getAppVersionString() + "; " +
                        BuildConfig.APP_VERSION_HG_HASH + "; " +
                        android.os.Build.PRODUCT +
                        ")";

        return deviceName;
    }


    public void initFromServer(IntroActivity introActivity) {
        log("Is Dev Server: " + isDevServer);
        startupWSServiceCheck(introActivity);
    }

    /**
     * Reads the bundled localization.json, shaped {"d":{"Data":[...]}}, into languages. The
     * preference copy is written only when the "languages" key is absent, so a list already saved
     * from the server is kept. Any failure is only logged.
     */
    private void loadLanguagesFromAsset() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            InputStream open = getAssets().open("localization.json");
            IOUtils.copy(open, os);
            languages = new JSONObject(new String(os.toByteArray(), "UTF-8")).getJSONObject("d").getJSONArray("Data");
            open.close();
            log("fromAsset localization: " + languages.toString());
            if (!getSharedPreferences().contains("languages"))
                getSharedPreferences().edit().putString("languages", languages.toString()).commit();
        } catch (Exception e) {
            Log.e("configuration", "Error loading languages from assset ", e);
        }
    }

    /**
     * Each block is independent. A missing key makes getString return null, the JSON constructor
     * throws, and the field keeps its previous value. lang, password and userName are assigned
     * directly, so a missing key sets them to null.
     */
    private void loadPreferencesIfAny() {
        SharedPreferences prefs = getSharedPreferences();

        try {
            configuration = new JSONObject(prefs.getString("configuration", null));
            log("configuration: " + configuration.toString());
        } catch (Exception e) {
            Log.e("configuration", "No configuration data available", e);
        }

        try {
            countryList = new JSONArray(prefs.getString("countryList", null));
            log("configuration: " + countryList.toString());
        } catch (Exception e) {
            log("No countryList data available");
        }

        try {
            userData = new JSONObject(prefs.getString("userData", null));
            // Logs a copy with VoicePassword and ChatPassword blanked; the cached userData keeps
            // its values.
            log("userData: " + new JSONObject(userData.toString()).put("VoicePassword", "").put("ChatPassword", ""));
        } catch (Exception e) {
            log("No user data available");
        }

        try {
            userProfileData = new JSONObject(prefs.getString("userProfileData", null));
            log("userProfileData: " + userProfileData.toString());
        } catch (Exception e) {
            log("No profile data available");
        }

        lang = prefs.getString("lang", null);

        password = prefs.getString("password", null);

        userName = prefs.getString("userName", null);
    }

    /**
     * Loads stored data and the bundled languages, clears old data on the first run, then starts
     * the WS status check.
     */
    public void initApp(final SplashScreen splashScreen) {
        loadPreferencesIfAny();
        loadLanguagesFromAsset();
        SharedPreferences prefs = getSharedPreferences();
        // The first-run flag is committed before the deletions, so a deletion that fails is logged
        // and not retried on the next start.
        if (prefs.getBoolean("isFirstInstantiate", true)) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFirstInstantiate", false);
                editor.commit();
                log("first time to initilize app");
                DBManager.deleteDb();
                Utils.deleteRecursive(getFilesDir(), false);
            } catch (Exception e) {
                error(e);
            }
        }

        startupWSServiceCheck(splashScreen);
    }

    /**
     * checkService runs this task, and the switch reads getServiceStatus at that moment.
     * ServiceToBuy follows the same path as ServiceOk.
     */
    public void startupServiceCheck(final CostaActivity activity) {
        loadPreferencesIfAny();

        activity.checkService(new ServiceStatusTask() {
            @Override
            public void run() {
                switch (CostaApp.this.getServiceStatus()) {
                    case ServiceToBuy:
                    case ServiceOk:
                        requestLocalizationAndConfigurationFromServer(activity);
                        break;
                    // Offline with a stored user opens AppLauncher in offline mode. Without a
                    // stored user, it sends the welcome-ready broadcast and the intro-failure
                    // broadcast.
                    case ServiceOffline:
                        if (getUserData() != null) {
                            final Intent intent = new Intent(activity, AppLauncher.class);
                            intent.putExtra("offline", true);
                            CostaApp.this.log("ServiceOffline");
                            activity.startActivity(intent);
                        } else {
                            CostaApp.this.log("ServiceOffline2");
                            CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.ConfigurationReadyWelcome"));
                            CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.CONFIGURATION_FAILED_INTRO_INTENT"));
                        }
                        break;
                    // A blocked user with stored data goes to registration in blocked-login mode;
                    // a blocked new user still loads the configuration.
                    case ServiceBlocked:
                        CostaApp.this.log("ServiceBlocked");
                        if (getUserData() != null) {
                            CostaApp.this.log("ServiceBlockedLogin");
                            Intent serviceBlockedIntent_1 = new Intent(activity, RegistrationActivity.class);
                            serviceBlockedIntent_1.putExtra("context", RegistrationActivity.RegistrationContext.RegistrationContextBlockedLoginInit);
                            activity.startActivity(serviceBlockedIntent_1);
                        } else {
                            CostaApp.this.log("ServiceBlockedNewUser");
                            requestLocalizationAndConfigurationFromServer(activity);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Same flow keyed on WSServiceStatus: both online states load localization and configuration,
     * and Offline branches on whether user data is stored.
     */
    public void startupWSServiceCheck(final CostaActivity activity) {
        loadPreferencesIfAny();

        activity.checkService(new ServiceStatusTask() {
            @Override
            public void run() {
                switch (CostaApp.this.getWSServiceStatus()) {
                    case WSOnBoard:
                    case WSOnShore:
                        Log.v(TAG, "status=" + getWSServiceStatus() + " | userData=" + getUserData());
                        requestLocalizationAndConfigurationFromServer(activity);
                        break;
                    case Offline:
                        Log.v(TAG, "status=" + getWSServiceStatus());
                        if (getUserData() != null) {
                            final Intent intent = new Intent(activity, AppLauncher.class);
                            intent.putExtra("offline", true);
                            CostaApp.this.log("ServiceOffline");
                            activity.startActivity(intent);
                        } else {
                            CostaApp.this.log("ServiceOffline2");
                            CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.ConfigurationReadyWelcome"));
                            CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.CONFIGURATION_FAILED_INTRO_INTENT"));
                        }
                        break;
                }
            }
        });
    }


    /**
     * Used as the deviceId parameter of server requests.
     */
    public String getMacAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String MACAddress = wInfo.getMacAddress();
        return (MACAddress);
    }

    public String getDeviceModel() {
        return (android.os.Build.MODEL);
    }

    public String getDevicePlatform() {
        return ("Android");
    }

    /**
     * URLEncoder turns spaces into "+", which is then changed to %20; a literal plus is already
     * encoded as %2B, so it is not affected. For example, "a b+c" becomes "a%20b%2Bc". On the
     * encoding-error path the input is returned unencoded.
     */
    public String encodeData(String data) {
        try {
            data = URLEncoder.encode(data, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            error(e);
        }
        return (data);
    }

    /**
     * Fetches configuration from the given server with deviceId and model, stores it in the field
     * and in preferences, starts the service-contact image downloads, then runs success. Errors
     * are logged and run the error callback; either callback may be null.
     */
    public void updateConfigurationFromServer(final CostaActivity activity, String serverUrl, final CallBack success, final CallBack error) {
        Log.v("check", "updateConfigurationFromServer");

        exec(activity, new WsCallTask(activity, serverUrl + "getMobileConfiguration?deviceId=" + getMacAddress() + "&model=" + encodeData(getDeviceName())) {
            @Override
            public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                Log.v("check", "updateConfigurationFromServer success json=" + responseJSON.toString());

                configuration = dataJSON;
                SharedPreferences.Editor editor = getSharedPreferences().edit();

                editor.putString("configuration", configuration.toString());
                editor.commit();
                saveCostaContactInformationFromConfiguration(activity);
                if (success != null)
                    success.execute();
            }

            @Override
            public void onError(final Exception e) {
                Log.v("check", "updateConfigurationFromServer error");
                CostaApp.this.error(e);
                if (error != null) {
                    error.execute();
                }
            }
        });
    }

    /**
     * Stores the data array as languages and invalidates the translation cache after saving, so
     * the next tr call reads the new set.
     */
    public void updateLocalizationFromServer(final CostaActivity activity, String serverUrl, final CallBack success, final CallBack error) {
        Log.v("check", "updateLocalizationFromServer");

        exec(activity, new WsCallTask(activity, serverUrl + "getMobileLocalization?") {
            @Override
            public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                Log.v("check", "updateLocalizationFromServer success json=" + responseJSON.toString());

                languages = dataArrayJSON;
                SharedPreferences.Editor editor = getSharedPreferences().edit();

                editor.putString("languages", languages.toString());
                editor.commit();
                invalidateLanguageCache();
                if (success != null) {
                    success.execute();
                }
            }

            @Override
            public void onError(final Exception e) {
                Log.v("check", "updateLocalizationFromServer error");
                CostaApp.this.error(e);
                if (error != null) {
                    error.execute();
                }
            }
        });
    }

    /**
     * Needs an AuthToken in userData; without one, the JSONException path runs the error callback
     * and sends no request.
     */
    public void updateProfileFromServer(final CostaActivity activity, String serverUrl, final CallBack success, final CallBack error) {
        Log.v("check", "updateProfileFromServer");

        try {
            String url = serverUrl + "RetrieveProfile?authToken=" + getString_UserData_AuthToken() + "&deviceId=" + getMacAddress();
            exec(activity, new WsCallTask(activity, url) {
                @Override
                public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                    Log.v("check", "updateProfileFromServer success");

                    // Copies selected profile fields into the existing userData rather than
                    // replacing it, and writes the photo to me.jpg. setUserData runs last, so all
                    // merged fields are committed together.
                    JSONObject aUserProfile = dataJSON;
                    JSONObject aUserData = getUserData();
                    aUserData.put("VoicePassword", aUserProfile.getString("VoicePassword"));
                    aUserData.put("CompletePhoneNumber", aUserProfile.getString("CompletePhoneNumber"));
                    aUserData.put("ChatPassword", aUserProfile.getString("ChatPassword"));
                    aUserData.put("Nickname", aUserProfile.getString("Nickname"));
                    // IsPublic is compared with the exact string "true".
                    setUserIsPublic(aUserProfile.getString("IsPublic").equals("true"));
                    aUserData.put("StringBinaryPhoto", aUserProfile.getString("StringBinaryPhoto"));
                    saveContactImage("me", aUserProfile.getString("StringBinaryPhoto"));
                    setUserData(aUserData);

                    if (success != null)
                        success.execute();
                }

                @Override
                public void onError(final Exception e) {
                    Log.v("check", "updateProfileFromServer error");
                    CostaApp.this.error(e);
                    if (error != null) {
                        error.execute();
                    }
                }
            });
        } catch (JSONException e) {
            Log.v("check", "updateProfileFromServer error");
            error(e);
            if (error != null) {
                error.execute();
            }
        }
    }

    /**
     * Nothing is persisted until the third call succeeds with a non-empty country list; at that
     * point languages, configuration and country list are committed together. Before then, the
     * fields already hold the new values in memory. activity must be a SplashScreen or an
     * IntroActivity, because the error path casts to one of them.
     */
    public void requestLocalizationAndConfigurationFromServer(final CostaActivity activity) {

        // Localization, then configuration, then country list: each call starts when the previous one succeeds
        exec(activity, new WsCallTask(activity, getUrl("getMobileLocalization")) {
            @Override
            public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                CostaApp.this.log("success loading configuration");
                languages = dataArrayJSON;
                CostaApp.this.exec(activity, new WsCallTask(activity, CostaApp.this.getUrl("getMobileConfiguration?deviceId=" + getMacAddress() + "&model=" + encodeData(getDeviceName()))) {
                    @Override
                    public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                        configuration = dataJSON;

                        CostaApp.this.exec(activity, new WsCallTask(activity, CostaApp.this.getUrl("GetCountryList")) {
                            @Override
                            public void onValidJSON(final JSONObject responseJSON, final RegistrationActivity.ErrorCodes errorCode, final String errorMessageKey, final JSONObject dataJSON, final JSONArray dataArrayJSON) throws JSONException {
                                // An error code other than Success, or an empty list, is handled
                                // as a failure even though the request itself completed.
                                if (errorCode == RegistrationActivity.ErrorCodes.Success && dataArrayJSON.length() > 0) {
                                    countryList = dataArrayJSON;
                                    CostaApp.this.log(configuration.getString("sipServerAddress"));
                                    CostaApp.this.log(configuration.getString("xmppServerAddress"));

                                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                                    editor.putString("languages", languages.toString());
                                    editor.putString("configuration", configuration.toString());
                                    editor.putString("countryList", countryList.toString());
                                    editor.commit();
                                    saveCostaContactInformationFromConfiguration(activity);

                                    // The class is compared exactly, so a subclass of SplashScreen
                                    // gets the intro broadcast.
                                    if (activity.getClass().equals(SplashScreen.class)) {
                                        CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.ConfigurationReadyWelcome"));
                                    } else {
                                        CostaApp.this.sendBroadcast(new Intent("com.selleto.costaintouch.CONFIGURATION_READY_INTRO_INTENT"));
                                    }
                                } else {
                                    requestLocalizationAndConfigurationFromServerError(activity);
                                }
                            }

                            @Override
                            public void onError(final Exception e) {
                                CostaApp.this.error(e);
                                requestLocalizationAndConfigurationFromServerError(activity);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        CostaApp.this.error(e);
                        requestLocalizationAndConfigurationFromServerError(activity);
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                CostaApp.this.error(e);
                requestLocalizationAndConfigurationFromServerError(activity);
            }
        });
    }

    /**
     * Any activity that is not exactly a SplashScreen is cast to IntroActivity.
     */
    private void requestLocalizationAndConfigurationFromServerError(CostaActivity activity) {
        if (activity.getClass().equals(SplashScreen.class)) {
            ((SplashScreen) activity).showSomethingWentWrong();
        } else {
            ((IntroActivity) activity).showSomethingWentWrong();
        }
    }

    /**
     * @param act context for execute for asynchronous task
     */
    private void saveCostaContactInformationFromConfiguration(final CostaActivity act) {
        // Starts one download per serviceContacts entry and caches each decoded bitmap in
        // WebImageCache under its dev-adjusted URL, so later lookups must use that same adjusted
        // URL. A JSON error stops the loop, but downloads already started carry on.
        try {
            JSONArray serviceContacts = configuration.getJSONArray("serviceContacts");

            for (int i = 0; i < serviceContacts.length(); i++) {
                JSONObject serviceContact = serviceContacts.getJSONObject(i);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final String url = devUrl(serviceContact.getString("imageUrl"));

                exec(act, new DownloadTask(act, url, out) {
                    @Override
                    public void onSuccess() throws Exception {
                        // Decodes the whole buffer only once the download has finished.
                        Bitmap bm = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.toByteArray().length);
                        WebImageCache cache = new WebImageCache(act);
                        cache.put(url, bm);
                    }

                    @Override
                    public void onProgress(int i) throws Exception {

                    }

                    @Override
                    public void onError(Exception e) {
                        CostaApp.this.error(e);
                    }
                });
            }

        } catch (JSONException e) {
            error(e);
        }
    }

    /**
     * Lazy load from preferences; returns null when nothing valid is stored and no load has filled
     * the field.
     */
    public JSONArray getLanguages() {
        if (languages == null) {
            SharedPreferences prefs = getSharedPreferences();
            try {
                languages = new JSONArray(prefs.getString("languages", null));
            } catch (Exception e) {
                error(e);
            }
        }
        return (languages);
    }

    /**
     * No lazy load: returns null until loadPreferencesIfAny or a server response has set the
     * field.
     */
    public JSONObject getConfiguration() {
        return (configuration);
    }

    /**
     * Never null: returns a new empty array when no list is loaded.
     */
    public JSONArray getCountryList() {
        if (countryList != null) {
            return (countryList);
        }
        return (new JSONArray());
    }

    /**
     * Prefixes the method with the shore or board server URL according to the WS status. When
     * Offline it returns "" without the method, so a request built from it has no host.
     */
    public String getUrl(String method) {
        if (getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
            return getString(R.string.shore_server_url) + method;
        }
        if (getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnBoard) {
            return getString(R.string.board_server_url) + method;
        }
        return "";
    }

    /**
     * Picks the planner URL from configuration by WS status; returns "" when Offline or when the
     * configuration or key is missing.
     */
    @Deprecated
    public String getMobileDispatcherUrl() {
        try {
            String mobileDispatcherUrl = "";

            if (getWSServiceStatus() == WSServiceStatus.WSOnShore) {
                mobileDispatcherUrl = getConfiguration().getString("CruisePlannerShoreSideUrl");
            } else if (getWSServiceStatus() == WSServiceStatus.WSOnBoard) {
                mobileDispatcherUrl = getConfiguration().getString("CruisePlannerOnBoardUrl");
            }

            return mobileDispatcherUrl;
        } catch (Exception ex) {
            log("Error choosing CruisePlanner URL: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Loads the three typefaces once at start; the setters below reuse them, so they need onCreate
     * to have run.
     */
    @Override
    protected void initFonts() {
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Lt.otf");
        normalFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Th.otf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-UltLt.otf");
    }

    public void setLightFont(TextView textView) {
        textView.setTypeface(lightFont);
    }

    public void setNormalFont(TextView textView) {
        textView.setTypeface(normalFont);
    }

    public void setBoldFont(TextView textView) {
        textView.setTypeface(boldFont);
    }

    /**
     * Requests BOLD style on the typeface held in boldFont; setItalicFont applies ITALIC to
     * normalFont in the same way.
     */
    public void setBoldFontBold(TextView textview) {
        textview.setTypeface(boldFont, Typeface.BOLD);
    }

    public void setItalicFont(TextView textView) {
        textView.setTypeface(normalFont, Typeface.ITALIC);
    }

    /**
     * Fetches a user's card, stores the nickname in the database with an empty status, and saves
     * the photo as <userId>.jpg. The GET_USER_DATA broadcast sits in finally, so listeners are
     * told even when parsing or storing fails. A failed request is only logged.
     */
    public void requestVCardFromServer(AppActivity activity, final String userId) {
        exec(activity, new WsCallTask(activity, getUrl("GetUserVCard?Username=" + userId)) {
            @Override
            public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {
                CostaApp.this.log("cardFromServer=" + responseJSON.toString());
                try {
                    JSONObject data = new JSONObject().put("nick", dataJSON.get("Nickname")).put("status", "");
                    CostaApp.this.log(dataJSON.toString());

                    db.updateUserCard(userId, data);

                    saveContactImage(userId, dataJSON.getString("StringBinaryPhoto"));
                    CostaApp.this.log("onUserCardChanged:" + userId + "/" + dataJSON);
                } catch (Exception e) {
                    CostaApp.this.error(e);
                } finally {
                    Intent intent = new Intent();
                    Log.d("contacts", "Broadcasting GET_USER_DATA with userId " + userId);
                    intent.setAction("com.selleto.costaintouch.GET_USER_DATA");
                    intent.putExtra("userId", userId);
                    CostaApp.this.log("sendBroadcastUser u=" + userId);
                    CostaApp.this.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(Exception e) {
                CostaApp.this.error(e);
            }
        });
    }

    public void saveContactImage(String userId, String photo) {
        saveContactImage(userId, photo, true);
    }

    /**
     * Writes the photo to <userId>.jpg in private storage, replacing any earlier file. null or the
     * text "null" writes nothing. encoded selects Base64 decoding; otherwise the string's bytes
     * are written as they are. Errors are only logged.
     */
    public void saveContactImage(String userId, String photo, boolean encoded) {
        FileOutputStream fos = null;
        try {
            if (photo != null && !photo.equals("null")) {
                fos = openFileOutput(userId + ".jpg", MODE_PRIVATE);
                byte[] decodedString;
                if (encoded) {
                    decodedString = Base64.decode(photo, Base64.DEFAULT);
                } else {
                    decodedString = photo.getBytes();
                }
                fos.write(decodedString);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * True unless the sleep policy is NEVER; a missing setting or an unknown value also gives
     * true.
     */
    public boolean wifiWillSleep() {
        boolean willSleep = true;

        try {
            int wifiPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);

            switch (wifiPolicy) {
                case Settings.System.WIFI_SLEEP_POLICY_DEFAULT: // 0
                case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED: // 1
                    Log.d("network", "WIFI_SLEEP_POLICY_DEFAULT");
                    break;
                case Settings.System.WIFI_SLEEP_POLICY_NEVER: // 2
                    Log.d("network", "WIFI_SLEEP_POLICY_NEVER");
                    willSleep = false;
                    break;
                default:
                    Log.d("network", "Unknown policy " + wifiPolicy);
                    break;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return willSleep;
    }

    /**
     * Reads me.jpg from the files dir and falls back to the default user icon when the file is
     * absent or cannot be decoded.
     */
    public Bitmap getMyPhoto() {
        Bitmap bm = null;
        File userPhoto = new File(getFilesDir(), "me.jpg");

        if (userPhoto.exists()) {
            try {
                bm = BitmapFactory.decodeFile(userPhoto.getAbsolutePath());
            } catch (Exception e) {
                // Let's continue, just don't do anything
                Log.e("xmpp", "Can't decode bitmap", e);
                bm = null;
            }
        }

        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.ico_user_default);
        }
        return bm;
    }

    /**
     * The XMPP service supplies a file path for the photo. A null service, a null path, an
     * undecodable file or a remote error all end in the default icon.
     */
    public Bitmap getUserPhoto(String userId) {
        Bitmap bm = null;
        try {
            String photo;
            if (getXmppService() == null) {
                log("getXmppService is returning null: " + "cannot retrieve profile picture for user=" + userId);
                photo = null;
            } else {
                photo = getXmppService().getUserPhoto(userId);
            }
            if (photo != null) {
                bm = BitmapFactory.decodeFile(photo);
                if (bm != null)
                    return (bm);
            }
        } catch (RemoteException e) {
            error(e);
        }

        bm = BitmapFactory.decodeResource(getResources(), R.drawable.ico_user_default);
        return (bm);
    }


    /**
     * Queries the content URI for the media DATA column. When the cursor is null or empty, or the
     * query throws IllegalStateException, the URI path itself is returned.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                log("getRealPathFromURI return cursor path=" + cursor.getString(column_index));
                String path = cursor.getString(column_index);
                cursor.close();
                return path;
            }
            if (cursor != null)
                cursor.close();
        } catch (java.lang.IllegalStateException e) {
        }
        log("getRealPathFromURI cursor empty return path=" + contentUri.getPath());
        return contentUri.getPath();
    }


    /**
     * The two statuses and their last successful check times; a time of 0 makes the matching
     * IsUpdated check false.
     */
    private ServiceStatus serviceStatus;
    private WSServiceStatus wsServiceStatus;
    private long lastServiceCheck = 0;
    private long lastWsServiceCheck = 0;

    public ServiceStatus getServiceStatus() {
        return (serviceStatus);
    }

    /**
     * Lazy load from the stored ordinal, defaulting to Offline; the ordinal indexes values(), so
     * it must match the enum order.
     */
    public WSServiceStatus getWSServiceStatus() {
        if (wsServiceStatus == null) {
            SharedPreferences prefs = getSharedPreferences();
            wsServiceStatus = WSServiceStatus.values()[prefs.getInt("WSServiceStatus", WSServiceStatus.Offline.ordinal())];
        }
        return (wsServiceStatus);
    }


    /**
     * Fresh for five minutes (300000 ms) after a successful check; for example, a check six
     * minutes ago gives false.
     */
    public boolean serviceStatusIsUpdated() {
        return (System.currentTimeMillis() - lastServiceCheck <= 5 * 60 * 1000);
    }

    public boolean wsServiceStatusIsUpdated() {
        return (System.currentTimeMillis() - lastWsServiceCheck <= 5 * 60 * 1000);
    }

    /**
     * Only ServiceOk records a check time. Any other status resets it to 0, so
     * serviceStatusIsUpdated returns false and the next caller checks again.
     */
    public void setServiceStatus(ServiceStatus serviceStatus) {
        if (serviceStatus != ServiceStatus.ServiceOk) {
            lastServiceCheck = 0;
        } else {
            lastServiceCheck = System.currentTimeMillis();
        }
        this.serviceStatus = serviceStatus;
    }

    /**
     * Both online states stamp the check time and Offline resets it. The status is saved right
     * away so getWSServiceStatus can restore it after a restart.
     */
    public void setWSServiceStatus(WSServiceStatus wsServiceStatus) {
        this.wsServiceStatus = wsServiceStatus;
        if ((this.wsServiceStatus == WSServiceStatus.WSOnBoard) || (this.wsServiceStatus == WSServiceStatus.WSOnShore)) {
            lastWsServiceCheck = System.currentTimeMillis();
        } else {
            lastWsServiceCheck = 0;
        }
        saveWSServiceStatus();
    }

    public void saveWSServiceStatus() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (wsServiceStatus != null) {
            editor.putInt("WSServiceStatus", wsServiceStatus.ordinal());
        } else {
            editor.remove("WSServiceStatus");
        }
        editor.commit();
    }

    public boolean isOnBoard() {
        return (getWSServiceStatus() == WSServiceStatus.WSOnBoard);
    }

    private CruiseCacheHelper cruiseCacheHelper;

    public final static long CRUISEPLANNER_EXPIRED_THRESHOLD = 1000 * 60 * 60 * 24;    // 1000*60*60*24 ms = 24 hours

    /**
     * The stored value is compared as the time the data was last loaded, and the default 0 counts
     * as expired. For example, a load 25 hours ago gives a delta above 86400000 ms, so the result
     * is true.
     */
    public boolean isCruisePlannerDataExpired() {
        long lastLoaded = getSharedPreferences().getLong("CruisePlannerDataExpired", 0);
        return (System.currentTimeMillis() - lastLoaded > CRUISEPLANNER_EXPIRED_THRESHOLD);
    }

    public void setCruisePlannerDataExpired(long expired) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong("CruisePlannerDataExpired", expired);
        editor.commit();
    }

    /**
     * Set to TABLET or PHONE by setupDevice during onCreate; null before that.
     */
    public String device;

    /**
     * Only the XLARGE screen size counts as a tablet. LARGE and smaller sizes give PHONE, as does
     * any failure.
     */
    public void setupDevice() {
        try {
            device = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? TABLET : PHONE;
        } catch (Exception ex) {
            device = PHONE;
        }
        Log.d("App", "device  = " + device);
    }

    /**
     * Sends the uids of all database friends as one comma-separated, URL-encoded list; for
     * example, uids 7 and 9 give idlist "7,9", sent as "7%2C9". getPassword is called only for its
     * side effect of loading preferences when no password is cached.
     */
    public void setFriendList(AppActivity activity) {
        try {
            String authToken = getString_UserData_AuthToken();
            getPassword();
            String idlist = "";
            JSONArray friends = getDb().getFriends();
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.getJSONObject(i);
                idlist += (i > 0 ? "," : "") + friend.getString("uid");
            }
            String url = getUrl("SetFriendsList?authToken=" + authToken + "&idlist=" + encodeData(idlist));
            Log.d("friend", url);
            exec(activity, new WsCallTask(activity, url) {
                @Override
                public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {
                    try {
                        CostaApp.this.log(responseJSON.toString());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Exception e) {
                    CostaApp.this.error(e);
                }
            });
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Imports the server's friend ids into the XMPP service, then marks the list imported. Any
     * failure inside the handler is swallowed, and the flag then stays unset.
     */
    public void getFriendList(AppActivity activity) {
        try {
            String authToken = getString_UserData_AuthToken();
            String url = getUrl("GetFriendsList?authToken=" + authToken);
            Log.d("friend", url);

            exec(activity, new WsCallTask(activity, url) {
                @Override
                public void onValidJSON(JSONObject responseJSON, RegistrationActivity.ErrorCodes errorCode, String errorMessageKey, JSONObject dataJSON, JSONArray dataArrayJSON) throws JSONException {
                    try {
                        List<String> friendList = new ArrayList<>();

                        for (int i = 0; i < dataArrayJSON.length(); i++) {
                            friendList.add(dataArrayJSON.getString(i));
                        }

                        getXmppService().importFriends(friendList);

                        setFriendListImported();

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Exception e) {
                    CostaApp.this.error(e);
                }
            });
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Same import, but taken from the Friends array stored in userData instead of from a request.
     */
    public void getImportedFriendList() {
        try {
            JSONArray data = getUserData().getJSONArray("Friends");
            List<String> friendList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                friendList.add(data.getString(i));
            }
            getXmppService().importFriends(friendList);
            setFriendListImported();
        } catch (Exception e) {
            error(e);
        }
    }

    @Deprecated
    public CruiseCacheHelper getCruiseCacheHelper() {
        return cruiseCacheHelper;
    }


    /**
     * Drops the first eight characters, the length of "service_", without checking them, so
     * sender_ must carry that prefix; a shorter string throws before the try. The rest is matched
     * case-insensitively against each phoneNumber. For example, "service_100" with phone "100" and
     * externalCallPrefix "0" gives ("0100", key). No match or a JSON error returns null.
     */
    public static Pair<String, String> getCostaContactInfodBySender(JSONObject configuration, String sender_) {
        final String prefix = "service_";
        String sender = sender_.substring(prefix.length());

        try {
            JSONArray serviceArray = configuration.getJSONArray("serviceContacts");

            for (int i = 0; i < serviceArray.length(); i++) {
                JSONObject service = serviceArray.getJSONObject(i);
                Log.d("push", service.getString("phoneNumber"));
                if (sender.equalsIgnoreCase(service.getString("phoneNumber"))) {
                    return new Pair<String, String>(configuration.getString("externalCallPrefix") + service.getString("phoneNumber"), service.getString("key"));
                }
            }
        } catch (Exception ex) {
            Log.e("push", "Error searching costa contacts", ex);
        }

        return null;
    }

    /**
     * Returns true once the name, with the me.jpg bytes when that file exists, has been handed to
     * the XMPP service; a missing name or any error returns false.
     */
    public boolean SendMyVCard() {
        try {
            // Send the nick, together with the profile picture when one is stored
            String nick = getString_UserProfileData_name();

            if (nick == null) {
                Log.w("VCARD", "No nickname set!");
            } else {
                File userPhoto = new File(getFilesDir(), "me.jpg");
                if (userPhoto.exists()) {

                    // The finally closes the file stream even when the send throws; the in-memory
                    // output holds no system resource.
                    FileInputStream in = new FileInputStream(userPhoto);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        Utils.copy(in, out);
                        Log.w("VCARD", "Sending new profile image and nick: " + nick);
                        getXmppService().updateNameAndPhoto(nick, out.toByteArray());
                    } finally {
                        in.close();
                    }
                    out.close();

                } else {
                    Log.w("VCARD", "No profile image available, sending just nick: " + nick);
                    getXmppService().updateName(nick);
                }

                return (true);
            }
        } catch (Exception e) {
            error(e);
        }

        return (false);
    }

    /**
     * Created lazily by getPendingList. setPendingList may replace it with any list, including
     * null, which the getter then swaps for a new empty list.
     */
    public ArrayList<String> pendingList;

    public ArrayList<String> getPendingList() {
        if (pendingList == null) {
            pendingList = new ArrayList<>();
        }
        return pendingList;
    }

    public void setPendingList(ArrayList<String> pendingList) {
        this.pendingList = pendingList;
    }


    public void logDeviceDetails() {
        Log.w("DeviceInfo", "BOARD:" + android.os.Build.BOARD);
        Log.w("DeviceInfo", "BOOTLOADER:" + android.os.Build.BOOTLOADER);
        Log.w("DeviceInfo", "BRAND:" + android.os.Build.BRAND);
        Log.w("DeviceInfo", "CPU_ABI:" + android.os.Build.CPU_ABI);
        Log.w("DeviceInfo", "CPU_ABI2:" + android.os.Build.CPU_ABI2);
        Log.w("DeviceInfo", "DEVICE:" + android.os.Build.DEVICE);
        Log.w("DeviceInfo", "DISPLAY:" + android.os.Build.DISPLAY);
        Log.w("DeviceInfo", "FINGERPRINT:" + android.os.Build.FINGERPRINT);
        Log.w("DeviceInfo", "HARDWARE:" + android.os.Build.HARDWARE);
        Log.w("DeviceInfo", "HOST:" + android.os.Build.HOST);
        Log.w("DeviceInfo", "ID:" + android.os.Build.ID);
        Log.w("DeviceInfo", "MANUFACTURER:" + android.os.Build.MANUFACTURER);
        Log.w("DeviceInfo", "MODEL:" + android.os.Build.MODEL);
        Log.w("DeviceInfo", "PRODUCT:" + android.os.Build.PRODUCT);
        Log.w("DeviceInfo", "RADIO:" + android.os.Build.RADIO);
        Log.w("DeviceInfo", "TAGS:" + android.os.Build.TAGS);
        Log.w("DeviceInfo", "TYPE:" + android.os.Build.TYPE);
        Log.w("DeviceInfo", "USER:" + android.os.Build.USER);
        Log.w("DeviceInfo", "Android RELEASE:" + Build.VERSION.RELEASE);
        Log.w("DeviceInfo", "Locale :" + Locale.getDefault().getLanguage());

        Log.w("getDeviceName", "getDeviceName() = " + getDeviceName());
    }


    /**
     * Created by startBeaconMonitoring; onIBeaconServiceConnect dereferences it, so monitoring
     * must be started before the beacon service connects.
     */
    BeaconWakeupManager monitoringService;

    /**
     * Calling this again keeps the first manager.
     */
    public void startBeaconMonitoring() {
        if (monitoringService == null) {
            monitoringService = new BeaconWakeupManager(this);
        }
    }



    @Override
    public void onIBeaconServiceConnect() {
        monitoringService.onIBeaconServiceConnect();
    }


    public String getAbsolutePathToTempMeFile() {
        return (tempMeFile);
    }

    /**
     * Stores the absolute path of the name inside the files dir; for example, "x.jpg" becomes
     * <filesDir>/x.jpg.
     */
    public void setTempMeFileName(String tempMeFile) {
        this.tempMeFile = (new File(getFilesDir(), tempMeFile)).getAbsolutePath();
    }


    private RequestQueue mRequestQueue;

    /**
     * Create Volley requestQueue; HTTPS keeps the platform's certificate and host name checks.
     */

    @SuppressWarnings("deprecation")
    public RequestQueue getRequestQueue() {
        // Built once from the application context, so the queue is not tied to any activity; the
        // public requestQueue field is a separate field that this method leaves untouched.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Returns null until onCreate has assigned self.
     */
    public static synchronized CostaApp getInstance() {
        return self;
    }
}
