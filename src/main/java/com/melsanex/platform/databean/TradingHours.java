/*
 * Turns a fixed daily session into epoch milliseconds: sessionStart and sessionEnd place a session
 * on a date in the instrument's zone, and getTradingDay maps any instant to the trading day whose
 * session holds it or comes next. The start, end and next/previous helpers all go through
 * getTradingDay, so a time between sessions counts toward the following day. Only weekends are
 * skipped, and every weekday has a session.
 */
package com.melsanex.platform.databean;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * The daily trading sessions of an instrument: one session per trading day (Monday to Friday), in
 * the instrument's time zone. A session whose start is not before its end opens on the evening of
 * the previous calendar day. The extended (electronic) session and the regular session each have
 * their own hours; "ext" selects the extended one.
 */
public class TradingHours
{
  private final TimeZone timeZone;
  private final LocalTime start, end, rthStart, rthEnd;

  public TradingHours(TimeZone timeZone, LocalTime start, LocalTime end, LocalTime rthStart, LocalTime rthEnd)
  {
    this.timeZone = timeZone;
    this.start = start;
    this.end = end;
    // Missing regular hours fall back to the extended ones, and then ext makes no difference.
    this.rthStart = rthStart==null ? start : rthStart;
    this.rthEnd = rthEnd==null ? end : rthEnd;
  }

  public TimeZone getTimeZone() { return timeZone; }
  private ZoneId zone() { return timeZone.toZoneId(); }
  private LocalTime open(boolean ext) { return ext ? start : rthStart; }
  private LocalTime close(boolean ext) { return ext ? end : rthEnd; }
  /**
   * Example: extended hours of 18:00 to 17:00 are overnight, so the Tuesday session runs from
   * Monday 18:00 to Tuesday 17:00; equal start and end also count as overnight and give a 24-hour
   * session.
   */
  private boolean overnight(boolean ext) { return !open(ext).isBefore(close(ext)); }

  public boolean isTradingDay(LocalDate day)
  {
    return day.getDayOfWeek()!=DayOfWeek.SATURDAY && day.getDayOfWeek()!=DayOfWeek.SUNDAY;
  }

  /** Does the Monday session open on Sunday evening */
  public boolean isTradeOnSunday(boolean ext) { return overnight(ext); }

  public long sessionStart(LocalDate day, boolean ext)
  {
    LocalDate d = overnight(ext) ? day.minusDays(1) : day;
    // atZone resolves local times in a daylight-saving gap or overlap by the java.time rules, so a
    // session can be an hour longer or shorter on a transition day.
    return d.atTime(open(ext)).atZone(zone()).toInstant().toEpochMilli();
  }

  public long sessionEnd(LocalDate day, boolean ext)
  {
    // The end always falls on the trading day itself; only the start moves back a day.
    return day.atTime(close(ext)).atZone(zone()).toInstant().toEpochMilli();
  }

  /** The trading day of the first session that ends at or after the time */
  public LocalDate getTradingDay(long time, boolean ext)
  {
    // The search starts a calendar day early and moves forward past weekends and sessions that
    // ended before the time. With 18:00 to 17:00 hours, Tuesday 18:30 skips Monday and Tuesday,
    // whose sessions ended at 17:00, and lands on Wednesday, whose session opened Tuesday 18:00; a
    // Saturday time lands on Monday.
    LocalDate d = Instant.ofEpochMilli(time).atZone(zone()).toLocalDate().minusDays(1);
    while (!isTradingDay(d) || sessionEnd(d, ext) < time) d = d.plusDays(1);
    return d;
  }

  /**
   * Each helper steps at most three days, because only Saturday and Sunday are skipped.
   */
  private LocalDate next(LocalDate d) { d = d.plusDays(1); while (!isTradingDay(d)) d = d.plusDays(1); return d; }
  private LocalDate previous(LocalDate d) { d = d.minusDays(1); while (!isTradingDay(d)) d = d.minusDays(1); return d; }

  public long getStartOfDay(long time, boolean ext) { return sessionStart(getTradingDay(time, ext), ext); }
  public long getEndOfDay(long time, boolean ext) { return sessionEnd(getTradingDay(time, ext), ext); }
  public long getStartOfNextDay(long time, boolean ext) { return sessionStart(next(getTradingDay(time, ext)), ext); }
  public long getEndOfNextDay(long time, boolean ext) { return sessionEnd(next(getTradingDay(time, ext)), ext); }
  public long getStartOfPreviousDay(long time, boolean ext) { return sessionStart(previous(getTradingDay(time, ext)), ext); }
  public long getEndOfPreviousDay(long time, boolean ext) { return sessionEnd(previous(getTradingDay(time, ext)), ext); }

  public boolean isInsideTradingHours(long time, boolean ext)
  {
    LocalDate d = getTradingDay(time, ext);
    // The start is inclusive and the end exclusive; a time between sessions maps to the next
    // trading day and so falls before its start.
    return time >= sessionStart(d, ext) && time < sessionEnd(d, ext);
  }

  /** The start of the first session of the week that holds the time */
  public long getStartOfWeek(long time, boolean ext)
  {
    // Steps back from the trading day to its Monday and takes that day's session, which opens
    // Sunday evening when the hours are overnight.
    LocalDate d = getTradingDay(time, ext);
    while (d.getDayOfWeek()!=DayOfWeek.MONDAY) d = d.minusDays(1);
    return sessionStart(isTradingDay(d) ? d : next(d), ext);
  }

  /** The hours of the trading day of the time's date, or null when no session trades that day */
  public DailyHours getHours(long time, boolean ext)
  {
    // Uses the calendar date of the time, not getTradingDay, so with overnight hours an evening
    // time gets the session that ended that afternoon; a weekend date gives null.
    LocalDate d = Instant.ofEpochMilli(time).atZone(zone()).toLocalDate();
    if (!isTradingDay(d)) return null;
    return new DailyHours(d, sessionStart(d, ext), sessionEnd(d, ext), timeZone);
  }

  /** The time inside sessions between two times */
  public long calcTradingTime(long from, long to, boolean ext)
  {
    // An empty or reversed range gives 0.
    if (to <= from) return 0;
    long total = 0;
    // Walks from the trading day of from through each following session that starts before to,
    // adding the session's overlap with from..to and counting a negative overlap as 0. With 09:30
    // to 16:00 hours, Monday 15:00 to Tuesday 10:00 gives 60 + 30 = 90 minutes.
    for (LocalDate d = getTradingDay(from, ext); sessionStart(d, ext) < to; d = next(d))
      total += Math.max(0, Math.min(to, sessionEnd(d, ext)) - Math.max(from, sessionStart(d, ext)));
    return total;
  }

  /** A calendar in the time zone of the hours */
  public java.util.Calendar getCalendar() { return java.util.Calendar.getInstance(timeZone); }

  /** The hours of the weekday, on the date of the time; null when that weekday has no session */
  public DailyHours getHours(boolean ext, com.melsanex.platform.common.Enums.DayOfWeek day, long time)
  {
    LocalDate d = Instant.ofEpochMilli(time).atZone(zone()).toLocalDate();
    // A null day returns null before any date arithmetic.
    if (day == null || !isTradingDay(d.plusDays(Math.floorMod(day.ordinal() - d.getDayOfWeek().getValue(), 7)))) return null;
    return new DailyHours(d, sessionStart(d, ext), sessionEnd(d, ext), timeZone);
  }
}
