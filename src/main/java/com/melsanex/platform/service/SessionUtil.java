/*
 * Works out when the next bar of an interval opens, from the instrument's session times and the
 * platform clock.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

/** Session times of instruments. */
public class SessionUtil
{
  /**
   * When the next bar of the interval opens: the end of the current intraday bar inside a
   * session, otherwise the start of the next session.
   */
  public static long getNextSessionTime(MWInstrument instrument, int intervalMinutes, boolean ext)
  {
    long now = TradingCalendar.getCurrentTime();
    // Only intraday intervals (1 to 1439 minutes) during trading hours use bar boundaries; daily
    // and larger sizes, 0 or less, and times outside the session go to a session start.
    if (intervalMinutes > 0 && intervalMinutes < 1440 && instrument.isInsideTradingHours(now, ext))
    {
      long end = SessionTimes.getSessionRange(instrument, BarSize.minute(intervalMinutes), now, ext).end;
      // A bar that ends at or after the end of the day would close the session, so the next
      // session start is used instead.
      if (end < instrument.getEndOfDay(now, ext)) return end;
    }
    long start = instrument.getStartOfDay(now, ext);
    // Before today's session opens, its start comes next; once it has opened, the following day's
    // start does.
    return start > now ? start : instrument.getStartOfNextDay(now, ext);
  }
}
