/*
 * Defines a Smack packet extension that carries a message's sent date, current date and age in
 * milliseconds as attributes of one empty element. Its setters fill the fields and toXML writes
 * them out. Two static helpers turn a UTC timestamp string or an age back into a Date.
 */
package com.selleto.costaintouch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.PacketExtension;

public class InTouchExtension implements PacketExtension {
	public static final String NAMESPACE = "http://keytech.it/intouch";
	public static final String ELEMENTNAME = "intouch";
	private String sentDate;
	private String currentDate;
	/**
	 * Age in milliseconds. GetDateFromAge turns it back into a point in time.
	 */
	private long ageMs;

	public InTouchExtension() {

	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getSentDate() {
		return sentDate;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public long getAgeMs() {
		return ageMs;
	}

	public void setAgeMs(long d) {
		this.ageMs = d;
	}

	public void setSentDate(String d) {
		this.sentDate = d;
	}

	public void setCurrentDate(String d) {
		this.currentDate = d;
	}

	@Override
	public String toXML() {
		// Values are inserted as they are. A date that was never set prints as the text null.
		return "<intouch xmlns='" + NAMESPACE + "'" + " AgeMs='" + getAgeMs() + "' CurrentDate='" + getCurrentDate() + "' SentDate='" + getSentDate() + "' />";
	}

	/**
	 * Expects UTC in the form 2024-01-31T12:00:00Z, whatever the device time zone. Unparsable or
	 * null input returns the current time instead of throwing.
	 */
	public static Date ParseInTouchTimestamp(String timestampString) {
		// Starts at the current time, so a parse that throws leaves the current time as the
		// result.
		Date ts = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			ts = sdf.parse(timestampString);
		} catch (Exception ex) {

		}

		return ts;
	}

	/**
	 * Counts back from the device clock: an ageMs of 5000 gives the moment five seconds before the
	 * call.
	 */
	public static Date GetDateFromAge(long ageMs) {
		Date now = new Date();
		return new Date(now.getTime() - ageMs);
	}
}
