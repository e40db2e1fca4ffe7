// Stand-in for the SIP library's ISipService (com.normetix.costa.api): only what the app calls.
package com.normetix.costa.api;

import com.normetix.costa.api.SipCallSession;

interface ISipService {
	void makeCall(in String callee, int accountId);
	void hangup(int callId, int code);
	void answer(int callId, int code);
	void setMicrophoneMute(boolean on);
	void adjustVolume(in SipCallSession call, int direction, int flags);
	SipCallSession[] getCalls();
}
