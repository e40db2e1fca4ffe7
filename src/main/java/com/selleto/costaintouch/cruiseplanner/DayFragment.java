/*
 * Shows one day of a cruise planner: a label with the day's first start port, and a WebView that
 * renders a bundled calendar page filled with the day's JSON. onCreateView reads the day JSON and
 * the cruise index from the fragment arguments. It copies the cruise's stored cookies into the
 * WebView cookie store, then loads the local page. When the page finishes loading, the day JSON is
 * pushed into it as Base64 through a JavaScript call. Event taps come back through the
 * WebAppInterface bridge, and the add button builds a catalog URL. Both paths open LocalWebView
 * through launchWebViewForUrlAndFilePath, which also finishes the hosting activity.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selleto.costaintouch.CostaApp;
import com.selleto.costaintouch.R;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayFragment extends Fragment {
    /**
     * Argument keys that DayPagerAdapter fills: ARG_CRUISE carries the cruise index under the key
     * "position", and ARG_PLANNER carries the day as a JSON string.
     */
    public static final String ARG_CRUISE = "position";
    public static final String ARG_PLANNER = "planner";

    private static final String TAG = "DayFragment";

    /**
     * Day JSON parsed from ARG_PLANNER. It stays null if parsing fails, and both the page-finished
     * callback and the add button read it.
     */
    JSONObject obj = null;
    private int position = 0;
    /**
     * Folder under the external cache named by the booking number. The bridge builds event detail
     * file paths beneath it. It stays null if the cookie setup block throws before assigning it.
     */
    String cruiseFolderPath = null;
    /**
     * Holds the first ';'-separated segment of the cruise's cookie string.
     */
    String sessionCookie = "";
    String authCookie = "";


    CostaApp app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.day_fragment, container, false);
        Bundle args = getArguments();
        try {
            obj = new JSONObject(args.getString(ARG_PLANNER));
            // Reached only when the parse above succeeds, so a JSONException leaves position at 0.
            position = args.getInt(ARG_CRUISE);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        TextView label = (TextView) rootView.findViewById(R.id.cruise_planner_timesheet_detail_btn);
        try {
            String port = "";
            // Scans events in order and keeps the first startPort found. Events [{},
            // {startPort:"A"}, {startPort:"B"}] give "A"; with none, the label is set to an empty
            // string.
            JSONArray arr = obj.getJSONArray("events");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.has("startPort")) {
                    port = o.getString("startPort");
                    break;
                }
            }
            label.setText(port);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            app = (CostaApp) getActivity().getApplication();
            // From app get cruise
            CruiseData d = app.getCruiseData(position);
            cruiseFolderPath = getActivity().getExternalCacheDir().getAbsolutePath() + "/cruises/"
                    + d.getInfo().getJSONObject("loginInfo").get("BookingNumber");

            String cookies = d.getCookies();
            // Each ';'-separated part is set as its own cookie against the URL tied to the service
            // URL. "s=1; a=2" gives "s=1" and " a=2", keeping the leading space.
            String[] cookieArray = cookies.split(";");
            sessionCookie = cookieArray[0];

            // createInstance must run before CookieSyncManager.getInstance() below. The sync
            // pushes the cookies into the store the WebView uses for its requests.
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            String cruisePlannerBaseUrl = app.getCookieAssociatedUrl(d.getServiceURL());

            for (int i=0;i<cookieArray.length;i++) {
                String cookie = cookieArray[i];
                Log.d("cruisePlanner", "Cookie " + i + " set");
                cookieManager.setCookie(cruisePlannerBaseUrl, cookie);

            }

            CookieSyncManager.getInstance().sync();

        } catch (Exception e) {
            Log.d("cruisePlanner", "Error");
        }

        Log.d("cruisePlanner", obj.toString());
        Log.d("cruisePlanner", position+"");


        final WebView wv = (WebView) rootView.findViewById(R.id.wvDay);
        WebSettings setting = wv.getSettings();
        setting.setJavaScriptEnabled(true);
        // Returning true after loadUrl keeps every followed link inside this WebView instead of
        // handing it to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wv.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including pages reached by links, so the day
                // JSON is sent again on each load.
                if (DayFragment.this.obj != null) {
                    byte[] data = null;
                    try {
                        data = DayFragment.this.obj.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    // Base64.DEFAULT breaks lines every 76 characters. Removing "\n" keeps the
                    // value on one line inside the single-quoted JavaScript literal, and the
                    // Base64 alphabet contains no quote characters.
                    String base64 = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");

                    view.loadUrl("javascript:executeCommand('echo','"+base64+"');");
                    Log.v(TAG, "javascript:executeCommand('echo','"+base64+"')");

                    Log.v(TAG, DayFragment.this.obj.toString());
                }
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.e(TAG, message + " -- From line " + lineNumber + " of " + sourceID +" "+DayFragment.this.obj.toString());
            }
        });
        // Exposes the bridge to page scripts as the global object "Android", so the page can call
        // Android.eventItemClick.
        wv.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        wv.loadUrl("file:///android_asset/fullcalendar/day.html");

        rootView.findViewById(R.id.cruise_planner_timesheet_add_event_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CruiseData c = app.getCruiseData(DayFragment.this.position);
                String url = c.getCatalogURL();
                try {
                    String sep = "&";
                    // A catalog URL without '?' gets "?df=", and one that already has a query gets
                    // "&df=". Slashes are stripped from the date, so "a/b" becomes "ab".
                    if (!url.contains("?")) sep = "?";
                    url += sep + "df="+DayFragment.this.obj.getString("date").replace("/", "");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                // A null file path makes LocalWebView load the URL directly.
                DayFragment.this.launchWebViewForUrlAndFilePath(app.plannerDevUrl(url), null);
            }
        });

        return rootView;
    }

    /**
     * Bridge calls arrive off the UI thread, so the launch is posted to it. The current activity
     * is finished after starting LocalWebView, so going back does not return to it.
     */
    private void launchWebViewForUrlAndFilePath(final String url, final String filePath) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent act = new Intent(getActivity(), LocalWebView.class);
                if (filePath != null) act.putExtra("filePath", filePath);
                act.putExtra("position", DayFragment.this.position);
                if (url != null) act.putExtra("url", url);
                getActivity().startActivity(act);
                getActivity().finish();
            }
        });
    }

    public class WebAppInterface {

        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The page passes a Base64 JSON object that carries idEvent. It is matched against
         * d.arrAttivita of the cruise's planner data. The first entry with the same id supplies
         * the detail URL and the cache file path. If that entry's urlDetails is empty, nothing is
         * launched. If no id matches, url and filePath stay empty strings and are still passed on.
         */
        @JavascriptInterface
        public void eventItemClick(final String bs64) {
            try {
                String decoded = new String(Base64.decode(bs64, Base64.DEFAULT), "UTF-8");
                // This local obj is the tapped event, not the day JSON held in the field of the
                // same name.
                JSONObject obj = new JSONObject(decoded);

                CostaApp app = (CostaApp) getActivity().getApplication();
                JSONArray arr = app.getCruiseData(position).getCruisePlanner().getJSONObject("d").getJSONArray("arrAttivita");
                String url = "";
                String filePath = "";
                for (int i=0;i<arr.length();i++) {
                    JSONObject o = arr.getJSONObject(i);
                    int id = o.getInt("idEvent");

                    if (id == obj.getInt("idEvent")) {
                        String param  = o.getString("urlDetails");
                        if (param == null || param.length() == 0) {
                            Log.d("cruisePlanner", "UrlDetails is empty for event "+o.getInt("idEvent") + ", ignoring");
                            return;
                        }
                        // Only spaces are escaped, so "a b" becomes "a%20b" and every other
                        // character is kept as is.
                        param = param.replaceAll(" ", "%20");

                        File cruiseFolder = new File(cruiseFolderPath);
                        // Cached detail page path:
                        // cruiseFolderPath/details/<idEvent>_<activityHash>.html.
                        File file = new File(cruiseFolder.getAbsolutePath() + "/details/"+ o.getString("idEvent") + "_" + o.getString("activityHash") + ".html" );

                        url = app.plannerDevUrl(param);
                        filePath = file.getAbsolutePath();
                        Log.d("cruisePlanner", url);
                        break;
                    }
                }

                Log.d("cruisePlanner", "URL "+url);
                Log.d("cruisePlanner", "filePath "+filePath);
                DayFragment.this.launchWebViewForUrlAndFilePath(url, filePath);

                Log.v(TAG, decoded);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            } catch(JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }
}
