/*
 * Adds periodic and on-demand contact import to the contacts home screen. onLoad registers a
 * receiver for the MY_CONTACTS_RECEIVER broadcast that calls importContacts, and it starts a
 * self-rescheduling task that sends that broadcast only while automatic import is enabled. It also
 * registers for GCM only when the web-service status is WSOnShore. The screen is held in portrait
 * orientation from onStart until the user presses back.
 */
package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.selleto.gtap.utils.AbstractTask;
import com.selleto.gtap.utils.Task;

public class HomeUiActivity extends HomeUiMyContactsActivity {
    protected final static String TAG = "HomeUiActivity";
    public BroadcastReceiver refreshContactsReceiver;
    /**
     * Holds the repeating task, so the task can schedule itself again through setTimeout.
     */
    private Task task;
    @Override
    public void importContacts() {
        super.importContacts();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onLoad did not run; that error is passed to error() so that super.onDestroy still
            // runs.
            unregisterReceiver(refreshContactsReceiver);
        } catch (Exception e) {
            error(e);
        }
        super.onDestroy();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        final IntentFilter intentFilter = new IntentFilter("com.selleto.costaintouch.MY_CONTACTS_RECEIVER");
        refreshContactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("contacts", "Refresh contacts receiver");
                // Broadcasts without a "cache" extra, including the periodic one below, import
                // with cache set to true.
                importContacts(intent.getBooleanExtra("cache",true));
            }
        };
        registerReceiver(refreshContactsReceiver, intentFilter);
        task = new AbstractTask() {
            @Override
            public void execute() throws Exception {
                // The check runs at each tick, so turning automatic import on or off takes effect
                // at the next run without restarting the task.
                if(getApp().importAutomatically()){
                log("contact synchronization enabled");
                sendBroadcast(new Intent(
                        "com.selleto.costaintouch.MY_CONTACTS_RECEIVER"));
                }else{
                log("contact synchronization disabled");
                }
                // The task reschedules itself with the same 1800000 delay whether or not it sent a
                // broadcast.
                setTimeout(task, 1800000);
            }
        };
        setTimeout(task, 1800000);

        if (getApp().getWSServiceStatus() == CostaApp.WSServiceStatus.WSOnShore) {
          registerToGcm();
        }

    }

    // forza l'orientamento ritratto
    @Override
    protected void onStart() {
        // Set before super.onStart so the screen starts in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Hands orientation back to the sensor before the default back handling runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onBackPressed();
    }
}
