/*
 * Static helpers for date strings: they reparse "yyyy-MM-dd HH:mm:ss" timestamps into display
 * formats, convert display dates back into timestamps, and count calendar days between two dates.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CruisePlannerUtils {
	private static String TAG = "CruisePlanerUtils";
	
	/**
	 * Convert data from timestamp to yyyy/MM/dd kk:mm:ss
	 * 
	 * @param timestamp
	 *            date in timestamp (yyyy-MM-dd HH:mm:ss)
	 * @return date formatted
	 */
	public static String convertTimestampToDate(String timestamp) {
		return convertTimestampToDate(timestamp, "yyyy/MM/dd kk:mm:ss");
	}
	
	public static String convertTimestampToDateOnly(String timestamp) {
		return convertTimestampToDate(timestamp, "yyyy/MM/dd");
	}
	
	public static String convertTimestampToDate(String timestamp, String format) {
		// If parsing fails, the error is logged and the input string is returned unchanged.
		String formattedDate = timestamp;
		try {
			// A new formatter is made on every call, so the method keeps no shared formatter state
			// between calls.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			Date date = simpleDateformat.parse(timestamp);
			formattedDate = DateFormat.format(format, date).toString();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	
		return formattedDate;
	}

	/**
	 * Convert date to timestamp
	 * 
	 * @param date
	 * 			date in string format (yyyy/MM/dd kk:mm:ss)
	 * @return date formatted
	 */
	public static String convertDateToTimestamp(String date) {
		String timestamp = "";
		java.text.DateFormat dfInput = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
		 
		try {
			Date d = dfInput.parse(date);
			timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", d).toString();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			// An unparseable date is replaced with a fixed fallback timestamp string, while the
			// parsing code above returns the input unchanged.
			timestamp = "0001-01-01 00:00:00";
		}
		
		return timestamp;
	}
	
	public static int getDayDifference(Date start, Date date) {
		int diff = 0;
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(start);
		// Hours, minutes and seconds are zeroed on both dates so that the loop counts calendar
		// days rather than elapsed time.
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);

		// The loop counts once for each day until cal1 passes cal2; for example, a start on the
		// 3rd and a date on the 5th count the 3rd, 4th and 5th and return 3, while a start after
		// the date returns 0.
		while (!cal1.after(cal2)) {
			diff++;
		    cal1.add(Calendar.DATE, 1);
		}

		return diff;
	}

}
