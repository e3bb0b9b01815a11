/*
 * Immutable pair of millisecond time bounds; toString shows the half-open form, so start 0 and end
 * 60000 print as "[0, 60000)".
 */
package com.melsanex.platform.common;

/** The span of one bar period: start inclusive, end exclusive. */
public class SessionRange
{
  public final long start;
  public final long end;

  public SessionRange(long start, long end)
  {
    this.start = start;
    this.end = end;
  }

  @Override
  public String toString() { return "[" + start + ", " + end + ")"; }
}
