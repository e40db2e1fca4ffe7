/* Stand-in for the SIP library's com.normetix.costa.utils.PreferencesProviderWrapper: only what the app calls. */
package com.normetix.costa.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SIP preferences, here in a plain preferences file. */
public class PreferencesProviderWrapper {

	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = context.getSharedPreferences("com.normetix.costa.prefs", Context.MODE_PRIVATE);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
