/*
 * Immutable pair of a time and a value, printed as "time,value".
 */
package com.melsanex.platform.sdk.common;

/** A point of a chart: a time and a value. */
public class Coordinate
{
  private final long time;
  private final double value;

  public Coordinate(long time, double value)
  {
    this.time = time;
    this.value = value;
  }

  public long getTime() { return time; }
  public double getValue() { return value; }

  @Override
  public String toString() { return time + "," + value; }
}
