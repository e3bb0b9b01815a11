/*
 * Finds the bar period for a time. It picks the trading day, moving past a session's end if
 * needed. It then either cuts the session into bar-size steps, or widens the day to its week or
 * month and trims that span to trading days.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * The bar period that holds a time. Intraday bars are aligned to the start of the instrument's
 * session and the last bar of a session ends with it; daily bars span one session, weekly bars the
 * sessions of a week and monthly bars those of a month. A time between sessions gives the first
 * period of the next session.
 */
public class SessionTimes
{
  public static SessionRange getSessionRange(MWInstrument instr, BarSize size, long time, boolean ext)
  {
    long millis = size.getSizeMillis();
    if (instr==null || millis<=0)
    {
      // Without an instrument or a positive size, periods are aligned to the epoch; floorDiv keeps
      // negative times in the right period, and a size of 0 gives an empty range at the time.
      long start = millis > 0 ? Math.floorDiv(time, millis)*millis : time;
      return new SessionRange(start, start + millis);
    }
    TradingHours th = instr.getTradingHours();
    LocalDate day = th.getTradingDay(time, ext);
    // a time at the end of a session belongs to the next one
    if (time >= th.sessionEnd(day, ext)) day = th.getTradingDay(time + 1, ext);
    if (size.isIntraday())
    {
      long sessionStart = th.sessionStart(day, ext);
      long sessionEnd = th.sessionEnd(day, ext);
      // A time before the session's start gets the first bar; otherwise steps are counted from the
      // start, so with a 9:30 start and 5-minute bars, 9:47 gives 9:45.
      long start = time < sessionStart ? sessionStart : sessionStart + (time - sessionStart)/millis*millis;
      return new SessionRange(start, Math.min(start + millis, sessionEnd));
    }
    LocalDate first = day, last = day;
    if (size.getIntervalType()==IntervalType.WEEK)
    {
      first = day.with(DayOfWeek.MONDAY);
      last = day.with(DayOfWeek.FRIDAY);
    }
    else if (size.getIntervalType()==IntervalType.MONTH)
    {
      first = day.withDayOfMonth(1);
      last = day.withDayOfMonth(day.lengthOfMonth());
    }
    while (!th.isTradingDay(first)) first = first.plusDays(1);
    while (!th.isTradingDay(last)) last = last.minusDays(1);
    return new SessionRange(th.sessionStart(first, ext), th.sessionEnd(last, ext));
  }
}
