/*
 * Works on lists of Bar in ascending start-time order. findIndex binary-searches the list,
 * findBarIndex and getIndexFraction build on it to place a time, and merge joins a reloaded list
 * onto an older one.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.sdk.common.Bar;

import java.util.ArrayList;
import java.util.List;

/** Lookups and merges on lists of bars in time order. */
public class BarUtil
{
  /**
   * The index of the bar that holds the time, or of the last bar before it when the time falls
   * between bars; -1 when the time is before the first bar or after the end of the last.
   */
  public static int findIndex(List bars, long time)
  {
    int lo = 0, hi = bars.size() - 1, idx = -1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      // The search keeps the last bar that starts at or before the time; with bars starting at 0,
      // 60 and 120, time 90 gives 1.
      if (((Bar)bars.get(mid)).getStartTime() <= time) { idx = mid; lo = mid + 1; }
      else hi = mid - 1;
    }
    if (idx == bars.size() - 1 && idx >= 0)
    {
      Bar last = (Bar)bars.get(idx);
      // Only the last bar is checked against its end: if that bar ends at 180, time 200 gives -1.
      // A time in a gap between earlier bars keeps the earlier bar.
      if (!last.contains(time) && time >= last.getEndTime()) return -1;
    }
    return idx;
  }

  /** As findIndex, but a time after the last bar gives the last bar */
  public static int findBarIndex(List bars, long time)
  {
    int idx = findIndex(bars, time);
    // An empty list, or a time before the first bar, still gives -1.
    if (idx < 0 && !bars.isEmpty() && time >= ((Bar)bars.getFirst()).getStartTime()) idx = bars.size() - 1;
    return idx;
  }

  /** The position of the time in the bars: its bar's index plus the part of that bar gone by */
  public static double getIndexFraction(List bars, long time)
  {
    int idx = findBarIndex(bars, time);
    // A time before all bars, or an empty list, is placed at 0.
    if (idx < 0) return 0;
    Bar bar = (Bar)bars.get(idx);
    long length = bar.getEndTime() - bar.getStartTime();
    if (length <= 0 || time >= bar.getEndTime()) return idx;
    // Time 90 in a bar from 60 to 120 at index 1 gives 1.5; a time past the last bar stays at that
    // bar's index.
    return idx + (double)(time - bar.getStartTime()) / length;
  }

  /**
   * The older bars that start before the first newer bar, followed by the newer bars: a bar in
   * both lists is taken from the newer one.
   */
  public static List merge(List older, List newer)
  {
    List result = new ArrayList();
    // When newer is empty, every older bar is kept.
    long first = newer.isEmpty() ? Long.MAX_VALUE : ((Bar)newer.getFirst()).getStartTime();
    for (Object bar : older)
      if (((Bar)bar).getStartTime() < first) result.add(bar);
    result.addAll(newer);
    return result;
  }
}
