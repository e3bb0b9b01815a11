/*
 * Collects static helpers around two shared fields. One is the logger that the file helpers and
 * traceCall write to. The other is the display time zone that formatTime, formatDate,
 * formatDateTime, getYear, clearTime and getStartOfHour read on every call. The calendar helpers
 * build on one another: calendar makes a GregorianCalendar in a zone and getStartOfDay clears its
 * clock. The week, month, year and half-year starts begin from the day or month start before
 * moving fields, so each result lands on midnight in the given zone. File helpers log I/O errors
 * and return rather than throw.
 */
package com.melsanex.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Logger;

/** Static helpers shared by the whole platform: values, lists, files, logging and calendar arithmetic. */
public class Util
{
  /**
   * readFile, writeFile and traceCall report through this one logger.
   */
  public static final Logger log = Logger.getLogger("com.melsanex");
  /** The platform's display time zone */
  public static TimeZone timeZone = TimeZone.getDefault();

  // ---- values

  public static boolean isEqual(Object a, Object b) { return Objects.equals(a, b); }
  /** Is the value one of the given set */
  public static boolean isOneOf(Object value, Object... set)
  {
    // Uses Objects.equals, so a null value matches a null in the set, and an empty set always
    // gives false.
    for (Object o : set) if (Objects.equals(value, o)) return true;
    return false;
  }
  public static boolean isEmpty(String s) { return s==null || s.isEmpty(); }
  /**
   * trim drops leading and trailing characters up to the space character, so a text of only spaces
   * or tabs counts as blank.
   */
  public static boolean isBlank(String s) { return s==null || s.trim().isEmpty(); }
  public static boolean isEmpty(Collection c) { return c==null || c.isEmpty(); }
  public static float max(float a, float b) { return Math.max(a, b); }
  /**
   * Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. Values beyond the int range clamp
   * to Integer.MAX_VALUE or MIN_VALUE.
   */
  public static float min(float a, float b) { return Math.min(a, b); }
  /** The nearest whole number of steps, so 0.9999 steps count as 1 */
  public static int toInt(float steps) { return Math.round(steps); }

  /** A mutable list holding the given items */
  @SafeVarargs
  public static <T> List<T> toList(T... items) { return new ArrayList<>(Arrays.asList(items)); }
  /**
   * Copies into a new ArrayList, so the result can grow and shrink and is detached from the array.
   */
  public static <T> List<T> newList(T[] items) { return toList(items); }

  // ---- files

  /** The file's text, or null when it does not exist */
  public static String readFile(File f)
  {
    try {
      // A missing file and a read failure both give null, and only the failure is logged. A path
      // naming a directory exists but fails to read, so it also gives null.
      return f.exists() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : null;
    } catch (IOException e) {
      log.warning("cannot read " + f + ": " + e);
      return null;
    }
  }

  public static void writeFile(File f, String text)
  {
    try {
      // Missing parent directories are created first. Files.writeString then creates the file or
      // truncates an existing one.
      if (f.getParentFile()!=null) f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // The caller gets no signal of a failed write apart from this log line.
      log.warning("cannot write " + f + ": " + e);
    }
  }

  // ---- diagnostics

  /** Logs the current call stack */
  public static void traceCall()
  {
    StringBuilder sb = new StringBuilder("call trace:");
    // The first frame listed is traceCall itself, followed by its caller.
    for (StackTraceElement e : new Throwable().getStackTrace()) sb.append("\n  at ").append(e);
    log.info(sb.toString());
  }

  // ---- formatting

  public static String formatTime(long time) { return format(time, "HH:mm:ss.SSS", timeZone); }
  public static String formatDate(long time) { return format(time, "yyyy-MM-dd", timeZone); }
  public static String formatDateTime(long time) { return format(time, "yyyy-MM-dd HH:mm:ss", timeZone); }
  public static String format(long time, String pattern, TimeZone tz)
  {
    // A new formatter is built per call because SimpleDateFormat keeps state and cannot be shared
    // between threads. It uses the default locale.
    SimpleDateFormat fmt = new SimpleDateFormat(pattern);
    fmt.setTimeZone(tz);
    return fmt.format(new Date(time));
  }

  // ---- calendar arithmetic

  public static Calendar calendar(long time, TimeZone tz)
  {
    Calendar c = new GregorianCalendar(tz);
    c.setTimeInMillis(time);
    return c;
  }

  /** Midnight at the start of the day that holds the time */
  public static long getStartOfDay(long time, TimeZone tz)
  {
    Calendar c = calendar(time, tz);
    // For example, 15:42:10.500 on a given day becomes 00:00:00.000 of that day in the zone.
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }
  public static long getStartOfNextDay(long time, TimeZone tz) { return addDays(getStartOfDay(time, tz), 1, tz); }
  public static long getStartOfPreviousDay(long time, TimeZone tz) { return addDays(getStartOfDay(time, tz), -1, tz); }
  public static long addDays(long time, int days, TimeZone tz)
  {
    Calendar c = calendar(time, tz);
    // Calendar.add keeps the clock time across daylight-saving changes, so a day added there spans
    // 23 or 25 hours rather than 24.
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTimeInMillis();
  }
  /** Sunday midnight of the week that holds the time */
  public static long getStartOfWeek(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfDay(time, tz), tz);
    int dow = c.get(Calendar.DAY_OF_WEEK);
    // DAY_OF_WEEK counts from SUNDAY = 1. A Wednesday (4) therefore steps back 3 days, and a
    // Sunday stays put.
    c.add(Calendar.DAY_OF_MONTH, -(dow - Calendar.SUNDAY));
    return c.getTimeInMillis();
  }
  public static long getStartOfNextWeek(long time, TimeZone tz) { return addDays(getStartOfWeek(time, tz), 7, tz); }
  public static long getStartOfMonth(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfDay(time, tz), tz);
    c.set(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }
  public static long getStartOfNextMonth(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfMonth(time, tz), tz);
    c.add(Calendar.MONTH, 1);
    return c.getTimeInMillis();
  }
  public static long getStartOfYear(long time, TimeZone tz)
  {
    // The month start already has day 1 and midnight, so setting January gives the first of the
    // year.
    Calendar c = calendar(getStartOfMonth(time, tz), tz);
    c.set(Calendar.MONTH, Calendar.JANUARY);
    return c.getTimeInMillis();
  }
  public static long getStartOfNextYear(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfYear(time, tz), tz);
    c.add(Calendar.YEAR, 1);
    return c.getTimeInMillis();
  }

  /** The year of the time in the display time zone */
  public static int getYear(long time) { return calendar(time, timeZone).get(Calendar.YEAR); }
  /** The Calendar month (0 for January) of the date */
  public static int getMonth(java.time.LocalDate date) { return date.getMonthValue() - 1 + Calendar.JANUARY; }
  /** Midnight of the day that holds the time, in the display time zone */
  public static long clearTime(long time) { return getStartOfDay(time, timeZone); }
  /** The same time of the previous day */
  public static long getPreviousDay(long time, TimeZone tz) { return addDays(time, -1, tz); }
  /** The list's items from the last to the first */
  public static <T> Iterable<T> reverse(List<T> list) { return list.reversed(); }

  /** A number, or a text holding one, as a double; 0 for null */
  public static double toDouble(Object o) { return o == null ? 0 : o instanceof Number n ? n.doubleValue() : Double.parseDouble(o.toString().trim()); }
  /** A number, or a text holding one, as a long; 0 for null */
  public static long toLong(Object o) { return o == null ? 0 : o instanceof Number n ? n.longValue() : (long)Double.parseDouble(o.toString().trim()); }
  /** A number, or a text holding one, as an int; 0 for null */
  public static int toInt(Object o) { return (int)toLong(o); }

  // ---- conversions of stored values

  /** The time of the date and clock time in the time zone; the month counts from 1 */
  public static long toMillis(int day, int month, int year, int hour, int minute, int second, TimeZone tz)
  {
    Calendar c = new GregorianCalendar(tz);
    // clear() zeroes the milliseconds and every other field, so nothing is left over from the
    // current time.
    c.clear();
    // The month is shifted to Calendar's count: month 3 becomes MARCH (2).
    c.set(year, month - 1 + Calendar.JANUARY, day, hour, minute, second);
    return c.getTimeInMillis();
  }
  /** The number in the text, or null when it holds none */
  public static Long parseLong(String s)
  {
    // " 42 " gives 42. Null (through the caught NullPointerException), "4.2" and values beyond the
    // long range give null.
    try { return Long.valueOf(s.trim()); }
    catch (NumberFormatException | NullPointerException e) { return null; }
  }
  /** A Boolean, or the text "true"; anything else is false */
  public static boolean toBoolean(Object o) { return o instanceof Boolean b ? b : o != null && Boolean.parseBoolean(o.toString()); }
  public static String asString(Object o) { return o == null ? null : o.toString(); }
  /** An id as it is stored: its decimal text */
  public static String formatId(Long id) { return id == null ? null : id.toString(); }

  /** The first item of the list, or null when it is empty */
  public static Object first(List list) { return isEmpty(list) ? null : list.getFirst(); }
  /** The last item of the list, or null when it is empty */
  public static Object last(List list) { return isEmpty(list) ? null : list.getLast(); }

  // ---- numbers (axes)

  /** The value rounded half up to the given number of decimal places */
  public static double round(double value, int places)
  {
    // NaN and the infinities come back unchanged because BigDecimal cannot hold them.
    if (!Double.isFinite(value)) return value;
    // BigDecimal.valueOf goes through Double.toString, so round(2.675, 2) gives 2.68 from the
    // decimal text rather than working from the binary value. Negative places round to tens and
    // beyond: round(1234, -2) gives 1200.
    return java.math.BigDecimal.valueOf(value).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
  }
  /** The multiple of step nearest to the value; the value itself for a step of 0 or less */
  public static double roundTo(double value, double step) { return step > 0 ? Math.round(value/step)*step : value; }
  /** The decimal places the value needs, e.g. 2 for 0.25 and 0 for 100 */
  public static int getDecimalPlaces(double value)
  {
    if (!Double.isFinite(value)) return 0;
    // Stripping zeros gives 100 a negative scale (-2), which the max lifts to 0.
    return Math.max(0, java.math.BigDecimal.valueOf(value).stripTrailingZeros().scale());
  }
  /** The value with the given number of decimals, e.g. "1.250" */
  public static String format(double value, int decimals) { return String.format(java.util.Locale.US, "%." + Math.max(0, decimals) + "f", value); }
  /** A number's text without trailing zeros after the decimal point, e.g. "1.5" for "1.500" and "2" for "2.00" */
  public static String trimNumber(String s)
  {
    // Text without a point is returned whole, so the zeros of "100" are kept. Null and empty text
    // come back as given.
    if (s == null || s.indexOf('.') < 0) return s;
    int end = s.length();
    while (s.charAt(end-1) == '0') end--;
    // The loop above stops at the point, since it is not '0', so only fractional zeros go. When
    // every fractional digit is gone, as in "2.00", the bare point is dropped too.
    if (s.charAt(end-1) == '.') end--;
    return s.substring(0, end);
  }
  public static boolean isEmptyArray(int[] a) { return a == null || a.length == 0; }
  public static boolean isEmptyArray(long[] a) { return a == null || a.length == 0; }
  public static String replace(String s, String target, String replacement) { return s == null ? null : s.replace(target, replacement); }

  /**
   * Binary search of a sorted list for a key that compares itself with the items: the index of a
   * matching item, or -(insertion point)-1 as Collections.binarySearch.
   */
  public static <T> int binarySearch(List<? extends T> list, Comparable<? super T> key)
  {
    // The list must be sorted in the order the key's compareTo sees, because the key is compared
    // with the item and not the other way round.
    int lo = 0, hi = list.size() - 1;
    while (lo <= hi)
    {
      // The unsigned shift halves the sum without the overflow that (lo + hi) / 2 could hit on
      // very large indexes.
      int mid = (lo + hi) >>> 1;
      int c = key.compareTo(list.get(mid));
      if (c > 0) lo = mid + 1;
      else if (c < 0) hi = mid - 1;
      else return mid;
    }
    // For example, key 25 in [10, 20, 30] moves lo to 2 and hi to 1, so the result is -3. An empty
    // list gives -1. With duplicates, the index of any match may come back.
    return -(lo + 1);
  }

  // ---- time (axes)

  /** The time cut down to a whole number of minutes, e.g. 09:07:30 to 09:00 for 15 */
  public static long roundToMinutes(long time, int minutes) { return time - Math.floorMod(time, minutes*60000L); }
  /** The time cut down to the whole minute */
  public static long alignTime(long time) { return roundToMinutes(time, 1); }
  /** The start of the hour that holds the time, in the display time zone */
  public static long getStartOfHour(long time)
  {
    Calendar c = calendar(time, timeZone);
    // Unlike getStartOfDay, the hour is left as it is and this uses the display time zone, not a
    // zone passed in.
    c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }
  /** The first of January or of July before the time */
  public static long getStartOfHalfYear(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfMonth(time, tz), tz);
    // Months before July fall back to January and the rest to July, so May gives January 1 and
    // September gives July 1.
    c.set(Calendar.MONTH, c.get(Calendar.MONTH) < Calendar.JULY ? Calendar.JANUARY : Calendar.JULY);
    return c.getTimeInMillis();
  }
  public static long getStartOfNextHalfYear(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfHalfYear(time, tz), tz);
    // Six months after either half-year start is the next one: January 1 gives July 1, and July 1
    // gives January 1 of the next year.
    c.add(Calendar.MONTH, 6);
    return c.getTimeInMillis();
  }
  /** The day of the week of the time in the calendar's time zone */
  public static com.melsanex.platform.common.Enums.DayOfWeek getDayOfWeek(Calendar cal, long time)
  {
    // A clone is used, so the caller's calendar keeps its own time while its zone and rules are
    // reused.
    Calendar c = (Calendar)cal.clone();
    c.setTimeInMillis(time);
    // Sunday maps to index 0 and Saturday to 6, taken by position among DayOfWeek's constants.
    return com.melsanex.platform.common.Enums.DayOfWeek.values()[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
  }
  /** Formats the time with a shared formatter in the time zone (the formatter is locked meanwhile) */
  public static String format(long time, java.text.DateFormat fmt, TimeZone tz)
  {
    // The lock guards the shared formatter, since DateFormat is not thread-safe and setTimeZone
    // changes it. The zone stays set on the formatter after the call.
    synchronized (fmt) {
      fmt.setTimeZone(tz);
      return fmt.format(new Date(time));
    }
  }
}
