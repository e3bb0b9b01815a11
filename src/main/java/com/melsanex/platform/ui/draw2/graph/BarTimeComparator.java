/*
 * Lets a bare time be compared with bars, so that a binary search over bars can find the bar that
 * starts at that time; only the start time counts.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;

/** The key of a binary search of bars by start time: compares a time with the start of a bar. */
class BarTimeComparator implements Comparable<Bar>
{
  final long time;
  /** The size of the bars searched */
  final BarSize barSize;

  BarTimeComparator(long time, BarSize barSize)
  {
    this.time = time;
    this.barSize = barSize;
  }

  @Override
  public int compareTo(Bar bar) { return Long.compare(time, bar.getStartTime()); }
}
