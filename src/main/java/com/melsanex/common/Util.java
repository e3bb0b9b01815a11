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
  public static final Logger log = Logger.getLogger("com.melsanex");
  /** The platform's display time zone */
  public static TimeZone timeZone = TimeZone.getDefault();

  // ---- values

  public static boolean isEqual(Object a, Object b) { return Objects.equals(a, b); }
  /** Is the value one of the given set */
  public static boolean isOneOf(Object value, Object... set)
  {
    for (Object o : set) if (Objects.equals(value, o)) return true;
    return false;
  }
  public static boolean isEmpty(String s) { return s==null || s.isEmpty(); }
  public static boolean isBlank(String s) { return s==null || s.trim().isEmpty(); }
  public static boolean isEmpty(Collection c) { return c==null || c.isEmpty(); }
  public static float max(float a, float b) { return Math.max(a, b); }
  public static float min(float a, float b) { return Math.min(a, b); }
  /** The nearest whole number of steps, so 0.9999 steps count as 1 */
  public static int toInt(float steps) { return Math.round(steps); }

  /** A mutable list holding the given items */
  @SafeVarargs
  public static <T> List<T> toList(T... items) { return new ArrayList<>(Arrays.asList(items)); }
  public static <T> List<T> newList(T[] items) { return toList(items); }

  // ---- files

  /** The file's text, or null when it does not exist */
  public static String readFile(File f)
  {
    try {
      return f.exists() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : null;
    } catch (IOException e) {
      log.warning("cannot read " + f + ": " + e);
      return null;
    }
  }

  public static void writeFile(File f, String text)
  {
    try {
      if (f.getParentFile()!=null) f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
    } catch (IOException e) {
      log.warning("cannot write " + f + ": " + e);
    }
  }

  // ---- diagnostics

  /** Logs the current call stack */
  public static void traceCall()
  {
    StringBuilder sb = new StringBuilder("call trace:");
    for (StackTraceElement e : new Throwable().getStackTrace()) sb.append("\n  at ").append(e);
    log.info(sb.toString());
  }

  // ---- formatting

  public static String formatTime(long time) { return format(time, "HH:mm:ss.SSS", timeZone); }
  public static String formatDate(long time) { return format(time, "yyyy-MM-dd", timeZone); }
  public static String formatDateTime(long time) { return format(time, "yyyy-MM-dd HH:mm:ss", timeZone); }
  public static String format(long time, String pattern, TimeZone tz)
  {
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
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }
  public static long getStartOfNextDay(long time, TimeZone tz) { return addDays(getStartOfDay(time, tz), 1, tz); }
  public static long getStartOfPreviousDay(long time, TimeZone tz) { return addDays(getStartOfDay(time, tz), -1, tz); }
  public static long addDays(long time, int days, TimeZone tz)
  {
    Calendar c = calendar(time, tz);
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTimeInMillis();
  }
  /** Monday midnight of the week that holds the time */
  public static long getStartOfWeek(long time, TimeZone tz)
  {
    Calendar c = calendar(getStartOfDay(time, tz), tz);
    int dow = c.get(Calendar.DAY_OF_WEEK);
    c.add(Calendar.DAY_OF_MONTH, -((dow + 5) % 7));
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
}
