/*
 * Bar contract whose defaults derive its length and test whether a time falls inside it.
 */
package com.melsanex.platform.sdk.common;

/** A bar of a price series: its time span, prices and volume. */
public interface Bar
{
  long getStartTime();
  long getEndTime();
  float getOpen();
  float getHigh();
  float getLow();
  float getClose();
  long getVolume();
  BarSize getBarSize();
  boolean isComplete();

  default long getSizeMillis() { return getEndTime() - getStartTime(); }

  /** Does this bar contain the given time */
  default boolean contains(long time)
  {
    // The start always counts, even for a bar whose end equals its start; e.g. start 1000 and end
    // 2000 hold 1999 but not 2000.
    if (getStartTime()==time) return true;
    return getStartTime() <= time && getEndTime() > time;
  }
}
