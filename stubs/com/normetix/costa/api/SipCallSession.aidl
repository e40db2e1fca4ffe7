// Stand-in for the SIP library's SipCallSession parcelable declaration.
package com.normetix.costa.api;

parcelable SipCallSession;
