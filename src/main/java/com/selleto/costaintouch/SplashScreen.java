/*
 * Start screen that runs app initialization on a background task, then waits for the
 * CONFIGURATION_READY_SPLASH_INTENT broadcast. On that broadcast, a user with both a disembarking
 * date and a phone goes on to the version check. Anyone else, or any exception, goes to
 * WelcomeActivity and the splash finishes. checkAppVersion compares the installed versionCode with
 * the configured "AppUpdateAndroidVersion" and opens either the update dialog or the launcher UI.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

public class SplashScreen extends CostaActivity {

    public static final String CONFIGURATION_READY_SPLASH_INTENT = "com.selleto.costaintouch.ConfigurationReadyWelcome";
    public BroadcastReceiver configurationReady = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception thrown by these reads also falls into the catch below, which
                // routes to WelcomeActivity.
                if (getApp().getString_UserData_DisembarkingDateString() != null && getApp().getUserProfileData().getString("phone") != null) {
                    checkAppVersion();
                } else {
                    Intent i = new Intent(SplashScreen.this, WelcomeActivity.class);
                    startActivity(i);
                    SplashScreen.this.finish();
                }
            } catch (Exception ex) {
                Log.e("welcome", "Error during startup", ex);
                Intent i = new Intent(SplashScreen.this, WelcomeActivity.class);
                startActivity(i);
                SplashScreen.this.finish();
            }
        }

    };

    public void checkAppVersion() {
        try {
            Context context = this.getApp();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int runningVersionCode = pinfo.versionCode;
            // Stays 0 when the configuration lacks the key or reading it fails. Since 0 never
            // exceeds a real versionCode, the app then continues to the launcher. Example: running
            // 42, configured 43 opens the dialog; configured 42 or missing continues.
            int latestVersionCode = 0;
            try {
                latestVersionCode = this.getApp().getConfiguration().getInt("AppUpdateAndroidVersion");
            } catch (Exception ex) {
            }

            log("Latest available version is " + latestVersionCode);
            log("Running version is " + runningVersionCode+ " - " + this.getApp().getAppVersionString());

            if (latestVersionCode > runningVersionCode) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("activityContext", DialogActivity.DialogType.DialogMessageContextAppUpdate);
                // Unlike the welcome paths, this branch does not finish the splash.
                this.startActivity(intent);
            } else {
                startAppLauncherUiIntent();
            }
        } catch (Exception e) {
            startAppLauncherUiIntent();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApp().SetFullAppStart(true);
        setContentView(R.layout.splash_screen_activity);
        // Registered before the background task starts, so a broadcast sent while initApp runs is
        // received.
        registerReceiver(configurationReady, new IntentFilter(CONFIGURATION_READY_SPLASH_INTENT));

        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // initApp runs off the main thread and receives this activity.
                getApp().initApp(SplashScreen.this);
                return null;
            }
        };
        t.execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(configurationReady);
        super.onDestroy();
    }

    public void showSomethingWentWrong() {
        // Existing user data lets the app continue to the launcher; otherwise the user restarts at
        // WelcomeActivity.
        if (getApp().getUserData() != null) {
            startAppLauncherUiIntent();
        } else {
            Intent i = new Intent(SplashScreen.this, WelcomeActivity.class);
            startActivity(i);
            SplashScreen.this.finish();
        }
    }

}
