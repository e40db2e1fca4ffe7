/*
 * Callbacks a chat and VoIP screen uses to switch tabs and fragments, import contacts and place
 * calls.
 */
package com.selleto.costaintouch.chatvoip;

import android.os.Bundle;

public interface ChatVoipListener {
	public void setupTabbar(int selection);

	public void importContact(boolean cache);
	
	public void switchFragment(Class clazz, Bundle args);

	public void makeCall(String callerId);
	
	

}
