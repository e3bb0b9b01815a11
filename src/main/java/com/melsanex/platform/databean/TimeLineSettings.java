/*
 * Pairs a line style with a time of day; the time is a plain offset from midnight and carries no
 * time zone of its own.
 */
package com.melsanex.platform.databean;

import lines.ChartItem;

/** A line drawn every day at a time of day. */
public class TimeLineSettings
{
  private final ChartItem line;
  private final long time;

  /** @param time milliseconds after midnight */
  public TimeLineSettings(ChartItem line, long time)
  {
    this.line = line;
    this.time = time;
  }

  public ChartItem getLine() { return line; }
  /** The time of day, in milliseconds after midnight */
  public long getTime() { return time; }
}
