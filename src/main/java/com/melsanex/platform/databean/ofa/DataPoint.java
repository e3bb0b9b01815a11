/*
 * Rebuilds one bar's order flow from a TickBuffer snapshot and answers values by price. build
 * sorts each tick into a buy or a sell, adds its volume to that side of its rounded price level
 * and counts the trade. getPrimary and getSecondary read the two values that the last build was
 * given. build and getValue share the object's lock, so no read sees a half-built map.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OfaModel.Value;

import java.util.TreeMap;

/**
 * The order flow of one bar: per price level the volume sold at the bid and bought at the ask and
 * the trade count. With depth the side of a trade comes from the quote at its time, otherwise from
 * the tick rule (an uptick buys, a downtick sells, an unchanged price keeps the last side).
 */
public class DataPoint {
  /**
   * Per price, ascending: [0] sell volume at the bid, [1] buy volume at the ask, [2] trade count;
   * keyed by instrument.round of the price, so getValue only finds a level by that same rounded
   * value.
   */
  private final TreeMap<Float, float[]> levels = new TreeMap<>();
  private Value primary, secondary;

  public synchronized void build(MWInstrument instrument, TickBuffer buffer, Value primary, Value secondary, boolean useDepth) {
    levels.clear();
    this.primary = primary;
    this.secondary = secondary;
    // When no quote decides, the first tick counts as a buy.
    float last = Float.NaN;
    boolean buy = true;
    for (TickBuffer.Entry t : buffer.getTicks()) {
      // Depth decides only when both quote sides are above 0 and the price reaches one of them;
      // e.g. with bid 10 and ask 10.5, a price of 10.5 buys, 10 sells, and 10.25 uses the tick
      // rule.
      if (useDepth && t.bid > 0 && t.ask > 0 && (t.price >= t.ask || t.price <= t.bid)) buy = t.price >= t.ask;
      else if (!Float.isNaN(last) && t.price != last) buy = t.price > last;
      last = t.price;
      float[] level = levels.computeIfAbsent(instrument.round(t.price), p -> new float[3]);
      level[buy ? 1 : 0] += t.volume;
      level[2]++;
    }
  }

  /** The value of a price level: 0 for a price the bar did not trade */
  public synchronized float getValue(float price, Value value) {
    float[] l = levels.get(price);
    if (l == null) return 0;
    switch (value) {
      // e.g. 3 sold at the bid and 5 bought at the ask give a delta of 2 and, by default, a volume
      // of 8.
      case DELTA: return l[1] - l[0];
      case BID_VOLUME: return l[0];
      case ASK_VOLUME: return l[1];
      case TRADES: return l[2];
      default: return l[0] + l[1];
    }
  }

  public float getPrimary(float price) { return getValue(price, primary); }
  public float getSecondary(float price) { return getValue(price, secondary); }

}
