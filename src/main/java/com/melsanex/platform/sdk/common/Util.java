/*
 * Maps a bar's time span to the session-based start of the fixed-size bar that holds it, using
 * SessionTimes.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.Ticker;

/** Helpers of the bar API. */
public class Util
{
  /**
   * The start of the bar of the given size that holds a bar spanning time to endTime (the bar
   * holding its middle), in the ticker's instrument sessions. Sizes not fixed in time have no such
   * bar: the time is returned.
   */
  public static long getStartOfBar(long time, long endTime, Ticker ticker, BarSize size, boolean ext)
  {
    if (!size.isFixedSize()) return time;
    // e.g. a span from 1000 to 3000 gives 2000; an end at or before time gives time itself.
    long middle = endTime > time ? time + (endTime - time) / 2 : time;
    return SessionTimes.getSessionRange(ticker.getInstrument(), size, middle, ext).start;
  }
}
