/*
 * Reacts to a received broadcast by logging its action and, when the application holds a non-empty
 * user auth token, starts beacon monitoring unless the app reports a full start already.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private final String TAG;

    public PowerConnectionReceiver() {
        this.TAG = "CostaInTouch";
        this.app = null;
    }

    CostaApp app;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app reference is refreshed on every broadcast and later read by
        // launchBeaconMonitoringService.
        app = (CostaApp)context.getApplicationContext();
        String toastText = "Received intent: "+intent.getAction();
        Log.w(TAG,toastText);

        if (app==null){
            Log.w(TAG,"No app found");
        } else {
            // retrieve user auth token
            String authToken = null;
            try {
                // A failure reading the token is handled like a missing token, so monitoring is
                // not started.
                authToken = app.getString_UserData_AuthToken();
            } catch (Exception e) {
                Log.w(TAG,"Exception retrieving user authToken");
            }
            if ((authToken==null) || (authToken.compareToIgnoreCase("")==0)){
                Log.w(TAG,"AuthToken is null or empty");
            } else {
                Log.w(TAG,"AuthToken is present");
                launchBeaconMonitoringService();
            }
        }
    }

    /**
     * Relies on app having been set by onReceive beforehand.
     */
    void launchBeaconMonitoringService(){
        if (app==null) {
            Log.w(TAG,"No Costa app found. Can't start anything");
        } else {
            if (app.isFullAppStart()) {
                Log.i(TAG, "App is already running.");
            } else {
                Log.i(TAG, "Starting iBeacon monitoring service.");
                app.startBeaconMonitoring();
            }
        }
    }

}
