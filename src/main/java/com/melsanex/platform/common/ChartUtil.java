/*
 * Draws and labels the time axis. Roll markers are triangles built at the origin and moved into
 * place while they are filled, and times are formatted as month or trading-day labels in US
 * English.
 */
package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.Position;

import items.RollMarker;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

/** Labels and markers of the time axis. */
public class ChartUtil
{
  private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
  private static final DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.US);

  /** A triangle with its tip at 0,0: pointing down for a marker at the top, up for one at the bottom */
  public static Shape createMarkerShape(RollMarker marker, Position position)
  {
    int s = marker.getSize();
    // TOP puts the base above the tip; size 5 gives the corners -5,-5 and 5,-5.
    int dy = position == Position.TOP ? -s : s;
    Path2D p = new Path2D.Double();
    p.moveTo(0, 0);
    p.lineTo(-s, dy);
    p.lineTo(s, dy);
    p.closePath();
    return p;
  }

  /** Fills the marker's shape with its tip at x, y */
  public static void drawMarker(Graphics2D g, RollMarker marker, Shape shape, int x, int y)
  {
    // The shape is built around 0,0, so the graphics are moved to the tip and moved back in
    // finally, even if filling throws.
    g.translate(x, y);
    try {
      g.setPaint(marker.getColor());
      g.fill(shape);
    } finally {
      g.translate(-x, -y);
    }
  }

  /** The month and year, e.g. "Mar 2026" */
  public static String formatMonth(long time, TimeZone tz) { return Util.format(time, monthFormat, tz); }

  /** The trading day of the instrument's session that holds the time (the calendar day without an instrument), e.g. "20-Mar-26" */
  public static String formatDay(long time, MWInstrument instrument, TimeZone tz)
  {
    // With an instrument, the day comes from its trading hours and tz is not used; without one, it
    // is the calendar date in tz.
    LocalDate day = instrument != null ? instrument.getTradingHours().getTradingDay(time, true)
      : java.time.Instant.ofEpochMilli(time).atZone(tz.toZoneId()).toLocalDate();
    // One shared DateTimeFormatter serves every call.
    return day.format(dayFormat);
  }

  /** Is the time in the current year of the display time zone */
  public static boolean isThisYear(long time) { return Util.getYear(time) == Util.getYear(com.melsanex.platform.service.TradingCalendar.getCurrentTime()); }
}
