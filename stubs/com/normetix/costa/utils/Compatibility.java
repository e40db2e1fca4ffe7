/* Stand-in for the SIP library's com.normetix.costa.utils.Compatibility: only what the app calls. */
package com.normetix.costa.utils;

import android.content.Context;
import android.content.res.Configuration;

public class Compatibility {

	/** A large or bigger screen. */
	public static boolean isTabletScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
