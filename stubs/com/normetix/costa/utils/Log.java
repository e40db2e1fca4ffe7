/* Stand-in for the SIP library's com.normetix.costa.utils.Log: only what the app calls. */
package com.normetix.costa.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
