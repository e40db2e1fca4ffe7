/*
 * Keyguard wrapper whose lock and unlock do nothing; it only lets an activity's window appear over
 * the lock screen.
 */
package com.normetix.costa.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper {
	@Override
	public void lock() {
	}

	@Override
	public void unlock() {
	}

	@Override
	public void initActivity(Activity activity) {
		Window w = activity.getWindow();
		int mask = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// Passing the flag as both value and mask sets just that flag and leaves other window
		// flags unchanged.
		w.setFlags(mask, mask);
	}
}
