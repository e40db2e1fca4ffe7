/*
 * Supplies a web view screen titled by a fixed key and loading the address stored under
 * "InfoCruiseWebViewUrl".
 */
package com.selleto.costaintouch.infocruise;

import com.selleto.costaintouch.WebViewActivity;

import org.json.JSONException;

public class InfoCruiseActivity extends WebViewActivity {

	@Override
	public String getPageTitle() {
		return "infocruise_page_title";
	}

	@Override
	public String getPageUrl() {
        // Stays empty if the configuration lookup throws.
        String url = "";
        try {
            url = getApp().getConfiguration().getString("InfoCruiseWebViewUrl");
        } catch (JSONException e) {
            error(e);
        }
        return url;
	}
}
