/*
 * Collects a bar's ticks as entries under a lock. add records the bar-data price, the volume and,
 * only when depth is above 0, the quote. getTicks hands out a copy for DataPoint.build to read.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/** The ticks of an order-flow bar; with a depth above 0 each one keeps the bid and ask at its time. */
public class TickBuffer {
  /** One tick: its price for the bar data, its volume, and the quote when depth is kept */
  public static class Entry {
    public final long time;
    /**
     * bid and ask are 0 when depth is not kept, which DataPoint reads as no quote.
     */
    public final float price, volume, bid, ask;

    Entry(long time, float price, float volume, float bid, float ask) {
      this.time = time;
      this.price = price;
      this.volume = volume;
      this.bid = bid;
      this.ask = ask;
    }
  }

  private final List<Entry> ticks = new ArrayList<>();
  private int depth;

  /**
   * Affects only the ticks added afterwards; until the first call depth is 0 and no quotes are
   * kept.
   */
  public void setDepth(int depth) {
    this.depth = depth;
  }

  /** Cash instruments report no trade sizes, so each of their ticks counts once */
  public synchronized void add(Tick tick, BarData data, boolean isCash) {
    boolean quote = depth > 0;
    ticks.add(new Entry(tick.getTime(), tick.getPrice(data), isCash ? 1 : tick.getVolumeAsFloat(),
        quote ? tick.getBidPrice() : 0, quote ? tick.getAskPrice() : 0));
  }

  public synchronized List<Entry> getTicks() {
    // A copy, so the caller can iterate over it while add keeps appending.
    return new ArrayList<>(ticks);
  }
}
