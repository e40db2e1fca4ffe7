package com.selleto.costaintouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's rule for service intents: an implicit one fails only for apps targeting 21 or later. Robolectric 4.18
 * fails it always, but the app targets 19 and binds and starts the SIP service by its action. Registered for all
 * tests in robolectric.properties (shadows=).
 * Android also hands a registered receiver the context that registered it (an activity's receivers get the
 * activity, which AppLabel casts to); Robolectric hands it the sender's: registerReceiver wraps each receiver so
 * that it gets its registering (outer) context.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ContextImplShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// LOLLIPOP is API 21. Below it, implicit service intents pass unchecked.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}

	/**
	 * Maps each receiver to its wrapper so that unregisterReceiver removes what was really
	 * registered. An entry goes only when its receiver is unregistered.
	 */
	private final Map<BroadcastReceiver, BroadcastReceiver> wrappers = new HashMap<BroadcastReceiver, BroadcastReceiver>();

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter, null, null);
	}

	@Implementation
	protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
		// A null receiver is passed through unwrapped.
		if (receiver == null)
			return super.registerReceiver(null, filter, permission, scheduler);
		// The activity or service that registered, not the context the broadcast is sent from.
		final Context outer = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this, "realContextImpl"), "getOuterContext");
		BroadcastReceiver w = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver gets the wrapper's pending result and abort flag, as if it had been
				// registered itself.
				receiver.setPendingResult(getPendingResult());
				ReflectionHelpers.setField(Shadow.extract(receiver), "abort", ReflectionHelpers.getField(Shadow.extract(this), "abort"));
				receiver.onReceive(outer, intent);
			}
		};
		wrappers.put(receiver, w);
		return super.registerReceiver(w, filter, permission, scheduler);
	}

	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver w = wrappers.remove(receiver);
		// A receiver with no wrapper is passed as it is.
		super.unregisterReceiver(w != null ? w : receiver);
	}
}
