/*
 * Abstract Application base that, on creation, classifies the screen as TABLET or PHONE,
 * optionally reads the telephony device ID, and caches the ConnectivityManager for later network
 * checks. It replaces App's task scheduling with its own Handler and, from Honeycomb on, runs each
 * BackgroundAsyncTask on the shared thread pool. Typefaces sit in a static array that
 * setCustomFont picks from by index, and subclasses must implement initFonts.
 */
package com.selleto.gtap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selleto.gtap.utils.BackgroundAsyncTask;
import com.selleto.gtap.utils.HttpRequestManager;
import com.selleto.gtap.utils.Task;

public abstract class TapApp extends App {
	public static final String JSON_PARAM = "json";
	public static final String POSITION_PARAM = "position";
	public static final String PHONE = "PHONE";
	public static final String TABLET = "TABLET";
	/**
	 * Subclasses must set this before onCreate runs, for example in a field initializer, for
	 * deviceId to be read.
	 */
	protected boolean initDeviceId = false;
	public String device;
	public String deviceId;
	private ConnectivityManager cm;

	protected static Typeface fonts[];
	protected abstract void initFonts();

	public HttpRequestManager trackingHrm;
	public void onCreate() {
		setDevice();
		if (initDeviceId)
			deviceId = getDeviceID();
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	}

	/**
	 * A negative index leaves the typeface as it is, and any other index must fall within fonts.
	 */
	public void setCustomFont(TextView text, int font) {
		if (font >= 0)
			text.setTypeface(fonts[font]);
	}

	public void setDevice() {
		try {
			// Only the xlarge screen-layout size counts as TABLET. Large and smaller screens, or a
			// failed lookup, give PHONE.
			device = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? TABLET : PHONE;
		} catch (Exception ex) {
			device = PHONE;
		}
		Log.d("App", "device  = " + device);
	}

	public SharedPreferences getSharedPreferences(String name) {
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	public void setTimeout(Activity a, Task task, int millis) {
		final Task t = task;
		handler.postDelayed(new Runnable() {
			public void run() {
				BackgroundAsyncTask backgroundAsyncTask = new BackgroundAsyncTask(t);
				// Since Honeycomb, plain execute() runs AsyncTasks one at a time, so the thread
				// pool lets these tasks run concurrently.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					backgroundAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
				else
					backgroundAsyncTask.execute((Object[]) null);
			}
		}, millis);
	}

	public boolean checkConnection() {
		boolean connessioneAttiva = false;
		try {
			// getActiveNetworkInfo returns null when no network is active. The resulting
			// NullPointerException is caught and reported as offline.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			connessioneAttiva = ni.isConnectedOrConnecting();
		} catch (NullPointerException npe) {
			connessioneAttiva = false;
		}
		return connessioneAttiva;
	}
	
	public static Typeface[] getFonts(){
		return fonts;
	}
	/**
	 * Returns "0" when the ID is null or empty, or when reading it throws.
	 */
	private String getDeviceID() {
		String r = "0";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			r = telephonyManager.getDeviceId();
			if (r == null || r.equals(""))
				r = "0";
		} catch (Exception ex) {

		}
		return r;
	}

	public int alertCount = 0;

	public static void startListItemClickAnimation(final Context context, final View v, Runnable executeDelayed, int animationDrawable, int delay) {
		Animation listItemClickAnimation = AnimationUtils.loadAnimation(context, animationDrawable);
		listItemClickAnimation.reset();
		v.clearAnimation();
		v.startAnimation(listItemClickAnimation);
		// Wrapping the Runnable in a Thread only adapts it. The view posts it to its UI handler,
		// which calls run() directly after delay ms, so no new thread starts.
		v.postDelayed(new Thread(executeDelayed), delay);
	}

}
