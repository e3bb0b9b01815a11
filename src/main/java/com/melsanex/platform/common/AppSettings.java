/*
 * Reads settings.json from the class path once, on first use, and answers typed questions about
 * it. The parsed object, and the time zone and bar settings built from it, are cached in static
 * fields. Every cache is filled under the class lock, so concurrent first calls read the file only
 * once.
 */
package com.melsanex.platform.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONObject;

/** The application settings, read from the resource settings.json. */
public class AppSettings
{
  /** Settings of bar building and loading */
  public static class BarSettings
  {
    private final boolean rangeAllowGaps;
    private final boolean restartDaily;

    BarSettings(JSONObject o)
    {
      // Missing keys read as false.
      rangeAllowGaps = o.optBoolean("rangeAllowGaps");
      restartDaily = o.optBoolean("restartDaily");
    }

    /** Do range bars jump over price gaps rather than filling them with bars */
    public boolean isRangeAllowGaps() { return rangeAllowGaps; }
    /** Do bars that are not of a fixed size close at the end of each trading day */
    public boolean isRestartDaily() { return restartDaily; }
  }

  private static JSONObject settings;
  private static BarSettings barSettings;
  private static TimeZone timeZone;

  private static synchronized JSONObject settings()
  {
    if (settings==null)
    {
      // The resource is read as UTF-8 text, and try-with-resources closes the stream even when
      // parsing fails.
      try (InputStream in = AppSettings.class.getResourceAsStream("/settings.json")) {
        settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        // A read failure becomes an unchecked exception, so any getter can throw it on first use.
        throw new IllegalStateException("cannot read settings.json", e);
      }
    }
    return settings;
  }

  /** Are times shown on the 24-hour clock */
  public static boolean is24Hour() { return settings().optBoolean("use24Hour", true); }
  /** The time zone times are shown in */
  public static synchronized TimeZone getTimeZone()
  {
    // Without a timeZone setting the JVM's default zone is used; an ID that TimeZone does not know
    // gives GMT.
    if (timeZone==null) timeZone = TimeZone.getTimeZone(settings().optString("timeZone", TimeZone.getDefault().getID()));
    return timeZone;
  }

  public static synchronized BarSettings getBarSettings()
  {
    // A missing "bars" object is replaced by an empty one, so both bar settings read as false.
    if (barSettings==null) barSettings = new BarSettings(settings().optJSONObject("bars", new JSONObject()));
    return barSettings;
  }

  /** Is the price-axis indicator with this id shown, as the "indicators" object of settings.json says; def when it does not */
  public static boolean isShown(String indicator, boolean def) { return settings().optJSONObject("indicators", new JSONObject()).optBoolean(indicator, def); }

  /** A yes-or-no setting of settings.json; def when it is not there */
  public static boolean is(String key, boolean def) { return settings().optBoolean(key, def); }
}
