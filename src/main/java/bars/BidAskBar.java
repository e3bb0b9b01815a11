/*
 * Keeps a time bar's latest bid and ask beside its prices. The constructor seeds both, and addTick
 * overwrites them from each tick that the base bar accepts.
 */
package bars;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

/** A time bar of an instrument with bid/ask history: it keeps the last bid and ask prices, and its first tick sets its prices. */
public class BidAskBar extends BarCore
{
  private float bid, ask;

  public BidAskBar(BarSize size, long startTime, float bid, float ask)
  {
    // The bar opens at UNSET_PRICE rather than at a price. The bid and ask passed in stand until a
    // tick carries a positive one.
    super(size, startTime, UNSET_PRICE);
    this.bid = bid;
    this.ask = ask;
  }

  public float getBid() { return bid; }
  public float getAsk() { return ask; }

  public synchronized boolean addTick(Tick tick, MWInstrument inst, boolean ignoreBar)
  {
    // When the base bar refuses the tick, bid and ask stay untouched and false is returned.
    if (!super.addTick(tick, inst, ignoreBar)) return false;
    // A zero or negative quote keeps the last value. For example, a tick with bid 0 and ask 101.5
    // changes only the ask.
    if (tick.getBidPrice() > 0) bid = tick.getBidPrice();
    if (tick.getAskPrice() > 0) ask = tick.getAskPrice();
    return true;
  }
}
