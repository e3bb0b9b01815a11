/*
 * Holds one trading day's session bounds as epoch milliseconds, with the date and zone needed to
 * turn them back into times of day. TradingHours builds it, and it never changes afterwards.
 */
package com.melsanex.platform.databean;

import java.time.LocalDate;

/** The session of one trading day. */
public class DailyHours
{
  private final LocalDate day;
  private final long start, end;
  private final java.util.TimeZone timeZone;

  public DailyHours(LocalDate day, long start, long end, java.util.TimeZone timeZone)
  {
    this.day = day;
    this.start = start;
    this.end = end;
    this.timeZone = timeZone;
  }

  public LocalDate getDay() { return day; }
  public long getStart() { return start; }
  public long getEnd() { return end; }
  /** The session start as milliseconds after the midnight that starts its trading day (negative for a session that opens the evening before) */
  public long getStartTime1() { return start - day.atStartOfDay(timeZone.toZoneId()).toInstant().toEpochMilli(); }
}
