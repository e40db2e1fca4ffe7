/* Stand-in for the SIP library's com.normetix.costa.api.SipConfigManager: only what the app calls. */
package com.normetix.costa.api;

import android.content.Context;

import com.normetix.costa.utils.PreferencesProviderWrapper;

public class SipConfigManager {

	/** A SIP preference (false when never set). */
	public static boolean getPreferenceBooleanValue(Context context, String key) {
		return new PreferencesProviderWrapper(context).getPreferenceBooleanValue(key);
	}
}
