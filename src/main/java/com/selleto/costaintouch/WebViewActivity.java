/*
 * Abstract base activity that shows a web page in a WebView; subclasses provide the page url and
 * title. onCreate sets the header and registers the incoming-message receiver, which onDestroy
 * unregisters. It enables JavaScript with clients that only log, then loads the url with the auth
 * token and culture appended. Logged urls pass through withoutQuery so the token stays out of the
 * log.
 */
package com.selleto.costaintouch;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

public abstract class WebViewActivity extends CostaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_cruise_activity);
		
		setHeader(getPageTitle(), 0, R.drawable.ico_menu);

		registerReceiver(messageIncomingReceiverCP, new IntentFilter(MESSAGE_INCOMING_INTENT_CP));
		
		setupWebView();

		// Load the page with the user's authentication token and preferred language
		WebView wv = (WebView) findViewById(R.id.infoCruiseWebView);
		try {
			// Parameters are appended directly, so getPageUrl must already end in "?" or "&": a
			// url ending in "page?" becomes "page?AuthenticationToken=<token>&Culture=<lang>".
			wv.loadUrl(getPageUrl()+"AuthenticationToken=" + getApp().getString_UserData_AuthToken() + "&Culture=" + getApp().getLang());
		} catch (JSONException e) {
			error(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setupMenuHeaderRight();
	}

	// Drops the query part, which carries the authentication token
	private static String withoutQuery(String url)
	{
		if (url == null)
			return null;
		// Cuts at the first '?', so "a/b?x=1" gives "a/b"; a url without '?' comes back unchanged
		// and null stays null.
		int idx = url.indexOf('?');
		return idx >= 0 ? url.substring(0, idx) : url;
	}
	
	private void setupWebView()
	{
		WebView wv = (WebView) findViewById(R.id.infoCruiseWebView);
		wv.getSettings().setJavaScriptEnabled(true);
		
		// WebViewClient manager
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.e("LocalWebView", "errorCode=" + errorCode + " | desc=" + description + " | url=" + withoutQuery(failingUrl));
			}

			@Override
			public void onPageStarted(WebView view, String urlString, Bitmap favicon)
			{
				Log.v("LocalWebView", "onPageStarted: " + withoutQuery(urlString));
				super.onPageStarted(view, urlString, favicon);
				
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				Log.v("LocalWebView", "onPageFinished: " + withoutQuery(url));

			}
		});

		// WebChromeClient manager
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				// Every console message is logged at error level, whatever its own level is.
				Log.e("LocalWebView", "ConsoleMessage line=" + cm.lineNumber() + " | desc=" + cm.message() + " | level=" + cm.messageLevel());
				return super.onConsoleMessage(cm);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registerReceiver in onCreate; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(messageIncomingReceiverCP);
		super.onDestroy();
	}

	@Override
	public void onHeaderBtn2(View v)
	{
		super.onHeaderBtn2(v);

		// Flips the menu flag before the visibility update, which reads it.
		isMenuOpen = !isMenuOpen;
		setMenuHeaderRightUiVisibility(500);

	}
    
    public abstract String getPageUrl();
    public abstract String getPageTitle();
}
