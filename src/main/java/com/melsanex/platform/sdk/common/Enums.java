/*
 * Groups the sdk's enums for bar data, time units, bar size types, bar inputs and positions.
 * IntervalType carries each unit's length in milliseconds and the code that BarSize keys use.
 */
package com.melsanex.platform.sdk.common;

public class Enums
{
  /** Which price of a tick a bar is built from */
  public enum BarData { PRICE, BID, ASK, MIDPOINT }

  /** The unit of a time bar size */
  public enum IntervalType
  {
    /**
     * MONTH is 30 days and WEEK 7; "m" and "M" differ only in case, so keys rely on exact
     * matching.
     */
    MILLISECOND(1L, "ms"), SECOND(1000L, "s"), MINUTE(60000L, "m"), DAY(86400000L, "D"), WEEK(7*86400000L, "W"), MONTH(30*86400000L, "M");

    IntervalType(long millis, String code) { this.millis = millis; this.code = code; }
    public long getMillis() { return millis; }
    public String getCode() { return code; }
    private final long millis;
    private final String code;
  }

  /** How a bar size samples ticks */
  public enum BarSizeType { TIME, TICK, VOLUME, BID_ASK, RANGE, RENKO, NT_RENKO, HYBRID_RENKO, POINT_AND_FIGURE, REVERSAL, OFA, OFA_LINEAR }

  /** A price derived from a bar */
  public enum BarInput { OPEN, HIGH, LOW, CLOSE, MIDPOINT, WAP, TP, WP, VOLUME }

  public enum Position { TOP, BOTTOM }
}
