/* Stand-in for the SIP library's com.normetix.costa.utils.keyguard.KeyguardWrapper (Keyguard5 is the app's). */
package com.normetix.costa.utils.keyguard;

import android.app.Activity;
import android.content.Context;

public abstract class KeyguardWrapper {

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new Keyguard5();
	}

	public abstract void lock();

	public abstract void unlock();

	public abstract void initActivity(Activity activity);
}
