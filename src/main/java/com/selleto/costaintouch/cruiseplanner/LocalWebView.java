/*
 * Activity that shows planner web content in a WebView. Depending on the Intent extras, it shows a
 * cached HTML file, a cached file rendered against a base URL, or a remote URL. Its WebViewClient
 * shows a loader while a page loads and enforces a per-page timeout. Any load error outside the
 * "mcm" scheme clears the page, shows an error dialog and closes the screen. Links with the "mcm"
 * scheme are commands from the page rather than pages to load: invalidatePlanner reloads planner
 * data, goTo opens another screen, and sessionExpired drops the cached session. The "position"
 * extra selects the cruise for these actions and for the menu.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selleto.costaintouch.DialogActivity;
import com.selleto.costaintouch.R;
import com.selleto.costaintouch.RegistrationActivity;
import com.selleto.gtap.utils.CallBack;

import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.IOUtils;

@SuppressLint("SetJavaScriptEnabled")
public class LocalWebView extends CruiseActivity {

    /**
     * Per-page load limit in milliseconds, 60 × 1000 = 60000.
     */
    private static final int WEBVIEW_TIMEOUT = 60*1000;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        position = 0;
        // Defaults to the first cruise when the extra is absent.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
            position = getIntent().getExtras().getInt("position");
        }


        final WebView wv = (WebView)findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {

            // The pending timeout for the page currently loading, shared by this client's
            // callbacks.
            Runnable timeout = null;

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("LocalWebView", "shouldOverrideUrlLoading url="+url);
                // True for "mcm" URLs, which blocks the navigation; false for all others, so the
                // WebView loads them itself.
                return checkUrl(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Log.e("LocalWebView", "errorCode="+errorCode+" | desc="+description+" | url="+failingUrl);
                // Errors on "mcm" URLs are ignored because those URLs are never loaded as pages.
                // The timeout runnable also calls this method with ERROR_TIMEOUT, so a timeout
                // takes the same close-and-report path.
                Uri url = Uri.parse(failingUrl);
                if (!url.getScheme().equals("mcm")) {
                    view.loadUrl("about:blank");
                    showDialogMessage(DialogActivity.DialogType.DialogMessageAddCruisePlanner, RegistrationActivity.ErrorCodes.CruisePlannerGenericError);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
                Log.v("LocalWebView", "onPageStarted: "+urlString);
                Uri url = Uri.parse(urlString);
                // Command URLs are stopped here without a loader or timer; checkUrl handles the
                // command.
                if (url.getScheme().equals("mcm")) {
                    view.stopLoading();
                } else {
                    fadeIn(findViewById(R.id.loader), 500);
                    // One timer per page, on the UI thread; a new page drops the previous page's timer.
                    view.removeCallbacks(timeout);
                    timeout = new Runnable() {
                        public void run() {
                            view.stopLoading();
                            // Reuses the error path, so a timed-out page closes the screen like
                            // any other load error.
                            onReceivedError(view, ERROR_TIMEOUT, "Timeout", urlString);
                        };
                    };
                    view.postDelayed(timeout, WEBVIEW_TIMEOUT);
                    super.onPageStarted(view, urlString, favicon);
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v("LocalWebView", "onPageFinished: "+url);
                // Cancels this page's timer. A page that finishes after 5 s never fires it, while
                // one that never finishes fires it at 60 s.
                view.removeCallbacks(timeout);
                fadeOut(findViewById(R.id.loader), 500);
            }
        });
        findViewById(R.id.btn_app_launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
           @Override
           public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
               Log.e("LocalWebView", "ConsoleMessage line="+consoleMessage.lineNumber()
                       +" | desc="+consoleMessage.message()+" | level="+consoleMessage.messageLevel());

               return super.onConsoleMessage(consoleMessage);
           }
        });


        String filePath = null;
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("filePath")) {
            filePath = getIntent().getExtras().getString("filePath");
        }

        String url = null;
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {
            url = getIntent().getExtras().getString("url");
        }

        // With a file path and no URL, the file is opened directly. With both, the file's text is
        // loaded with the URL as base, so relative links resolve against the server. With only a
        // URL, that URL is loaded. With neither, nothing is loaded.
        if (filePath != null) {
            // Reads the same extra again; the value equals filePath.
            File f = new File(getIntent().getExtras().getString("filePath"));
            Log.i("LocalWebView", "load html form file="+f.getAbsolutePath());
            Log.i("LocalWebView", "base url="+url);
            if(url == null) {
                Log.w("LocalWebView", "Loading from file "+f.getAbsolutePath());
                wv.loadUrl("file://"+f.getAbsolutePath());
            } else {
                Log.w("LocalWebView", "Loading data from "+f.getAbsolutePath()+" with baseurl "+url);
                String data = "";
                // If reading fails, data stays "" and an empty page is loaded under the base URL.
                try {
                    FileReader fr = new FileReader(f);
                    data = IOUtils.toString(fr);
                    fr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wv.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
            }
        } else if (url != null) {
            Log.d("LocalWebView", "load url="+url);
            wv.loadUrl(url);
        }


        // Builds the menu for the same cruise index taken from the extras.
        getMenuHelper().setupMenu(position);
    }

    private boolean checkUrl(WebView wv, String urlString) {
        boolean handled = false;
        Uri url = Uri.parse(urlString);
        if (url.getScheme().equals("mcm")) {
            Log.w("LocalWebView", "MCM Command:"+urlString);
            handled = true;
            if (url.getHost().equals("invalidatePlanner")) {
                doPlannerAction(wv, url);
            } else if(url.getHost().equals("goTo")) {
                doGoToAction(wv, url);
            } else if (url.getHost().equals("sessionExpired")) {
                // Invalidates the cached session for this booking, calls
                // setCruisePlannerDataExpired with 0 and closes the screen. The session-expired
                // dialog then gets the cruise position as an extra.
                CruiseData cruise = getApp().getCruiseData(position);
                CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruise.getBookingNumber());
                cruiseCache.InvalidateSession();
                getApp().setCruisePlannerDataExpired(0);
                Log.e("LocalWebView", "SESSION EXPIRED, going to cruiseplanner home");
                finish();
                Bundle extra = new Bundle();
                extra.putInt("position", position);
                showDialogMessage(DialogActivity.DialogType.DialogMessageContextCruiseDetailSessionExpired, RegistrationActivity.ErrorCodes.CruisePlannerGenericError,extra);
            } else {
                Log.e("LocalWebView", "Unknown command received: "+urlString);
            }
            Log.e("LocalWebView", "Blocking webview processing for : "+urlString);
        }
        return handled;
    }

    private void doGoToAction(WebView wv, Uri url) {
        String destination = url.getQueryParameter("view");
        doGoToAction(destination);
    }

    /**
     * Matching is a case-insensitive prefix test, so "PlannerDay" opens CruisePlannerHome and
     * "Timesheet2" opens TimesheetActivity. Any other value starts nothing, but the screen still
     * finishes.
     */
    private void doGoToAction(String destinationView) {
        Log.w("LocalWebView", "Going to page: "+destinationView);
        Intent i = null;
        if (destinationView.toLowerCase().equals("planner") || destinationView.toLowerCase().startsWith("planner")) {
            i = new Intent(LocalWebView.this, CruisePlannerHome.class);
            i.putExtra("position", position);
        } else
        if (destinationView.toLowerCase().equals("timesheet") || destinationView.toLowerCase().startsWith("timesheet")) {
            i = new Intent(LocalWebView.this, TimesheetActivity.class);
            i.putExtra("position", position);
        }

        if (i != null) startActivity(i);
        finish();
    }

    /**
     * Shows the loader, then calls callGetPlanner. On success it chains into
     * downloadCruiseEventDetail. The loader is hidden when the detail download succeeds or when
     * either step fails; failures first pass params[0], cast to Exception, to error().
     */
    private void doPlannerAction(WebView wv, Uri url) {
        final CruiseData cruise = getApp().getCruiseData(position);
        fadeIn(findViewById(R.id.add_cruise_loader), 500);
        CruiseCache cruiseCache = getApp().getCruiseCacheHelper().getCruiseCache(cruise.getBookingNumber());

        callGetPlanner(position,
                new CallBack() {

                    @Override
                    public boolean execute(Object... params)
                            throws RuntimeException {

                        downloadCruiseEventDetail(position,
                                new CallBack() {
                                    @Override
                                    public boolean execute(Object... params)
                                            throws RuntimeException {
                                        fadeOut(
                                                findViewById(R.id.add_cruise_loader),
                                                500);
                                        return false;
                                    }
                                },
                                new CallBack() {
                                    @Override
                                    public boolean execute(Object... params)
                                            throws RuntimeException {
                                        Exception e = ((Exception) params[0]);
                                        error(e);
                                        fadeOut(
                                                findViewById(R.id.add_cruise_loader),
                                                500);
                                        return false;
                                    }
                                });
                        return false;
                    }
                }, new CallBack() {

                    @Override
                    public boolean execute(Object... params)
                            throws RuntimeException {
                        Exception e = ((Exception) params[0]);
                        error(e);
                        fadeOut(findViewById(R.id.add_cruise_loader), 500);
                        return false;
                    }
                });
    }


    @Override
    public void onHeaderBtn1(View view) {
        // The header button closes this screen after the base handling.
        super.onHeaderBtn1(view);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Without the system back key, the screen closes only through the launcher button, the header
     * button, or a command or error that calls finish.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}
