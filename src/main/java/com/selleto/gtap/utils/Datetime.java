/*
 * A GregorianCalendar that reads and writes dates as text. Most constructors go through
 * set(String), which fills fields from fixed positions of the DEFAULT_FORMAT layout. The Date,
 * long and copy constructors first format the instant with DEFAULT_FORMAT and then parse it back
 * through set. The format overloads and toString render the current time with SimpleDateFormat,
 * either in the default locale or in one built from a language code.
 */
package com.selleto.gtap.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Datetime extends GregorianCalendar implements Serializable {
  public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * Uses an English locale, so day and month names in the RSS text must be English.
   */
  public static Datetime parseRssDate(final String date) throws ParseException {
    return parseDate(date, "EEE, d MMM yyyy HH:mm:ss ZZZ", "en");
  }

  public static Datetime parseDate(final String strDate, final String format, final String lang) throws ParseException {
    // The locale comes from the first two characters of lang, so a shorter lang makes substring
    // throw.
    SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale(lang.substring(0, 2)));
    return new Datetime(sdf.parse(strDate));
  }

  @Override
  public Datetime clone() {
    return new Datetime(this);
  }

  public Datetime() {
    super();
  }

  public Datetime(final String datetime) {
    this();
    set(datetime);
  }

  /**
   * The implicit super() starts from the current time, then set overwrites every field from year
   * to millisecond with the formatted value.
   */
  public Datetime(final Date datetime) {
    set(format(datetime, DEFAULT_FORMAT));
  }

  public Datetime(final long datetime) {
    this(new Date(datetime));
  }

  public Datetime(final Datetime datetime) {
    // Copies by way of the millisecond instant, which is rendered in the default time zone and
    // parsed back into fields.
    this(datetime.getTime());
  }

  public void set(final String datetime) {
    int len = datetime.length();
    // A string shorter than four characters cannot hold a year.
    if (len < 4)
      throw new IllegalArgumentException();
    set(Calendar.YEAR, Integer.parseInt(datetime.substring(0, 4)));
    // Each later field is read only when the string is long enough to reach its fixed offset, and
    // separator characters are never checked. A two-digit month such as 05 becomes the zero-based
    // Calendar value 4. Missing fields fall back to January, day 1 and zero time, so a
    // 10-character string yields midnight.
    if (len >= 7)
      set(Calendar.MONTH, Integer.parseInt(datetime.substring(5, 7)) + Calendar.JANUARY - 1);
    else
      set(Calendar.MONTH, Calendar.JANUARY);
    if (len >= 10)
      set(Calendar.DAY_OF_MONTH, Integer.parseInt(datetime.substring(8, 10)));
    else
      set(Calendar.DAY_OF_MONTH, 1);
    if (len >= 13)
      set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime.substring(11, 13)));
    else
      set(Calendar.HOUR_OF_DAY, 0);
    if (len >= 16)
      set(Calendar.MINUTE, Integer.parseInt(datetime.substring(14, 16)));
    else
      set(Calendar.MINUTE, 0);
    if (len >= 19)
      set(Calendar.SECOND, Integer.parseInt(datetime.substring(17, 19)));
    else
      set(Calendar.SECOND, 0);
    // Milliseconds need 23 characters, which is the full length of DEFAULT_FORMAT.
    if (len >= 23)
      set(Calendar.MILLISECOND, Integer.parseInt(datetime.substring(20, 23)));
    else
      set(Calendar.MILLISECOND, 0);
  }

  public String format(final Date datetime, final String format, final String lang) {
    SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale(lang.substring(0, 2)));
    return sdf.format(datetime);
  }

  /**
   * Formats in the default locale and time zone.
   */
  public String format(final Date datetime, final String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(datetime);
  }

  public String format(final String format) {
    return format(getTime(), format);
  }

  @Override
  public String toString() {
    // Drops seconds and milliseconds.
    return format("yyyy-MM-dd HH:mm");
  }

  public String format(String string, String lang) {
    return format(getTime(), string, lang);
  }
}
