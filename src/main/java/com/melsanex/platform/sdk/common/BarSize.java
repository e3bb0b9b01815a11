/*
 * Describes a bar size by type, time unit, interval and reverse interval. It offers factories,
 * tests of the type, a length in milliseconds for time sizes and a text key. getKey and fromKey
 * turn a size into text and back, and hashCode uses the key, so equal sizes hash alike. compareTo
 * orders first by type, then time sizes by length and other sizes by interval and then reverse
 * interval.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

/**
 * The size of a bar: a time span (TIME and OFA_LINEAR), or a count of ticks, volume or price steps
 * for the other types. The reverse interval is the reversal size of the renko-like types.
 */
public class BarSize implements Comparable<BarSize>
{
  private final BarSizeType type;
  private final IntervalType intervalType;
  private final int interval;
  private final int reverseInterval;

  public BarSize(BarSizeType type, IntervalType intervalType, int interval, int reverseInterval)
  {
    this.type = type;
    this.intervalType = intervalType;
    this.interval = interval;
    this.reverseInterval = reverseInterval;
  }

  public static BarSize millisecond(int n) { return new BarSize(BarSizeType.TIME, IntervalType.MILLISECOND, n, 0); }
  public static BarSize second(int n) { return new BarSize(BarSizeType.TIME, IntervalType.SECOND, n, 0); }
  public static BarSize minute(int n) { return new BarSize(BarSizeType.TIME, IntervalType.MINUTE, n, 0); }
  /**
   * Kept as minutes: hour(2) is minute(120), keyed "120m".
   */
  public static BarSize hour(int n) { return minute(n*60); }
  public static BarSize day(int n) { return new BarSize(BarSizeType.TIME, IntervalType.DAY, n, 0); }
  public static BarSize week(int n) { return new BarSize(BarSizeType.TIME, IntervalType.WEEK, n, 0); }
  public static BarSize month(int n) { return new BarSize(BarSizeType.TIME, IntervalType.MONTH, n, 0); }
  /**
   * No unit is set whatever the type, so even a TIME size made here has getSizeMillis 0 and a key
   * of the TYPE:interval form.
   */
  public static BarSize of(BarSizeType type, int interval, int reverseInterval) { return new BarSize(type, null, interval, reverseInterval); }

  /** A time bar size of the given number of minutes; whole days, weeks and months give those units */
  public static BarSize getBarSize(int minutes)
  {
    // Tries the largest unit first: 43200 gives month(1) although it also divides by 1440, 2880
    // gives day(2), 90 gives minute(90), and 0 or less stays minute.
    if (minutes > 0 && minutes % 43200 == 0) return month(minutes/43200);
    if (minutes > 0 && minutes % 10080 == 0) return week(minutes/10080);
    if (minutes > 0 && minutes % 1440 == 0) return day(minutes/1440);
    return minute(minutes);
  }

  public BarSizeType getType() { return type; }
  public IntervalType getIntervalType() { return intervalType; }
  public int getInterval() { return interval; }
  public int getReverseInterval() { return reverseInterval; }

  /**
   * OFA_LINEAR counts as time based and fixed size, yet isLinear is true only for TIME.
   */
  public boolean isTimeBased() { return type==BarSizeType.TIME || type==BarSizeType.OFA_LINEAR; }
  public boolean isLinear() { return type==BarSizeType.TIME; }
  public boolean isFixedSize() { return isTimeBased(); }
  /**
   * Non-time sizes always count as intraday; time sizes count only when shorter than a day, so
   * day(1) does not and minute(1439) does.
   */
  public boolean isIntraday() { return !isFixedSize() || getSizeMillis() < IntervalType.DAY.getMillis(); }
  public boolean isTick() { return type==BarSizeType.TICK; }
  public boolean isConstantVolume() { return type==BarSizeType.VOLUME; }
  public boolean isBidAsk() { return type==BarSizeType.BID_ASK; }
  public boolean isRange() { return type==BarSizeType.RANGE; }
  public boolean isRenko() { return type==BarSizeType.RENKO; }
  public boolean isHybridRenko() { return type==BarSizeType.HYBRID_RENKO; }
  public boolean isPointAndFigure() { return type==BarSizeType.POINT_AND_FIGURE; }
  public boolean isReversal() { return type==BarSizeType.REVERSAL; }
  public boolean isOFAProbe() { return type==BarSizeType.OFA; }
  public boolean isOFALinear() { return type==BarSizeType.OFA_LINEAR; }
  /** Is the interval a number of price steps */
  public boolean isIntervalPoints()
  {
    switch (type)
    {
      case RANGE: case RENKO: case NT_RENKO: case HYBRID_RENKO: case POINT_AND_FIGURE: case REVERSAL: case OFA: return true;
      default: return false;
    }
  }

  /** The length of a time bar in milliseconds, 0 for the other types */
  public long getSizeMillis() { return isFixedSize() && intervalType!=null ? intervalType.getMillis()*interval : 0; }
  /**
   * The int forms truncate: second(30) gives 30 seconds but 0 minutes.
   */
  public long getIntervalMillis() { return getSizeMillis(); }
  public int getIntervalSeconds() { return (int)(getSizeMillis()/1000); }
  public int getIntervalMinutes() { return (int)(getSizeMillis()/60000); }

  /** A key that fromKey reads back, e.g. "5m", "1D", "RANGE:4", "RENKO:4:2" */
  public String getKey()
  {
    // Time sizes write the interval and the unit code, e.g. minute(5) gives "5m", with
    // "OFA_LINEAR:" in front for that type.
    if (isFixedSize() && intervalType!=null)
      return (type==BarSizeType.OFA_LINEAR ? "OFA_LINEAR:" : "") + interval + intervalType.getCode();
    // Other sizes write the type name and the interval, adding the reverse interval only when it
    // is not 0: "TICK:100", "RENKO:4:2".
    return type.name() + ":" + interval + (reverseInterval!=0 ? ":" + reverseInterval : "");
  }

  public static BarSize fromKey(String key)
  {
    if (key==null || key.isEmpty()) return null;
    BarSizeType type = BarSizeType.TIME;
    // Strips the 11-character prefix and keeps OFA_LINEAR as the type for the unit key that
    // follows.
    if (key.startsWith("OFA_LINEAR:")) { type = BarSizeType.OFA_LINEAR; key = key.substring(11); }
    String[] parts = key.split(":");
    // A colon marks a type key: "RENKO:4:2" gives of(RENKO, 4, 2), and an unknown type name makes
    // valueOf throw IllegalArgumentException.
    if (parts.length > 1)
      return of(BarSizeType.valueOf(parts[0]), Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
    // Splits the leading digits from the unit code: "15m" gives 15 and "m". Codes are matched
    // case-sensitively, so "1M" is a month and "1m" a minute.
    int i = 0;
    while (i < key.length() && Character.isDigit(key.charAt(i))) i++;
    String code = key.substring(i);
    for (IntervalType it : IntervalType.values())
      if (it.getCode().equals(code)) return new BarSize(type, it, Integer.parseInt(key.substring(0, i)), 0);
    throw new IllegalArgumentException("bad bar size key: " + key);
  }

  @Override
  public int compareTo(BarSize o)
  {
    // Sizes of different types order by their place in BarSizeType, e.g. TIME before TICK.
    if (type!=o.type) return type.compareTo(o.type);
    // Time sizes compare by length alone, so minute(1440) and day(1) compare as 0.
    if (isFixedSize()) return Long.compare(getSizeMillis(), o.getSizeMillis());
    if (interval!=o.interval) return Integer.compare(interval, o.interval);
    return Integer.compare(reverseInterval, o.reverseInterval);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BarSize)) return false;
    BarSize b = (BarSize)o;
    return type==b.type && intervalType==b.intervalType && interval==b.interval && reverseInterval==b.reverseInterval;
  }

  @Override
  public int hashCode() { return getKey().hashCode(); }

  @Override
  public String toString() { return getKey(); }
}
