package com.selleto.costaintouch;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for service intents: an implicit one fails only for apps targeting 21 or later. Robolectric 4.18
 * fails it always, but the app targets 19 and binds and starts the SIP service by its action. Registered for all
 * tests in robolectric.properties (shadows=).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ContextImplShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
