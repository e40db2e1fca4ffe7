/*
 * Supplies a web view screen whose title key is fixed and whose address comes from the
 * "FindYourWayWebViewUrl" configuration entry, plus a static check that reports whether that entry
 * holds a usable address.
 */
package com.selleto.costaintouch.findyourway;

import android.util.Log;

import com.selleto.costaintouch.CostaActivity;
import com.selleto.costaintouch.WebViewActivity;

import org.json.JSONException;

public class FindYourWayActivity extends WebViewActivity {

	@Override
	public String getPageTitle() {
		return "find_your_way_page_title";
	}

	@Override
	public String getPageUrl() {
        // Starts empty so that a failed lookup, reported through error, returns "" rather than
        // null.
        String url = "";
        try {
            url = getApp().getConfiguration().getString("FindYourWayWebViewUrl");
        } catch (JSONException e) {
            error(e);
        }
        return url;
	}

    public static boolean isEnable(CostaActivity act) {
        boolean is_enable = false;
        try {
            Log.i("FindYourWay", "Verifying if FindYourWayWebViewUrl is good");
            String url = act.getApp().getConfiguration().getString("FindYourWayWebViewUrl");
            // The literal text "null" counts as missing, just like a null or empty value.
            if (url == null || url.isEmpty() || url.equals("null")) {
                Log.w("FindYourWay", "FindYourWayWebViewUrl is null or empty. FYW DISABLED");
            } else {
                is_enable = true;
                Log.i("FindYourWay", "FYW enabled, FindYourWayWebViewUrl = " + url);
            }
        } catch (Exception exc) {
            // Any exception, not only a JSONException, leaves is_enable false, so the feature
            // stays disabled.
            Log.w("FindYourWay", "Exception accessing FindYourWayWebViewUrl. FYW DISABLED");
        }
        return is_enable;
    }
}
