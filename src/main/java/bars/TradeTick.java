/*
 * Holds one trade as plain fields that the Tick getters return. The constructor derives askTick
 * from the price and the ask. For example, price 100.25 with ask 100.25 gives true, while any tick
 * with ask 0 gives false. The bar ticks in this package extend it, passing their figures as price
 * and volume.
 */
package bars;

import com.melsanex.platform.sdk.common.Tick;

/** A trade: time, price and size, with the bid and ask at that time. */
public class TradeTick implements Tick
{
  protected long time;
  protected float price;
  protected float volume;
  protected float bidPrice;
  protected float askPrice;
  protected boolean askTick;
  /**
   * Neither order id is set by the constructor, so both stay 0 unless a subclass assigns them.
   */
  protected long exchOrderId;
  protected long aggExchOrderId;

  public TradeTick(long time, float price, float volume, float bidPrice, float askPrice)
  {
    this.time = time;
    this.price = price;
    this.volume = volume;
    this.bidPrice = bidPrice;
    this.askPrice = askPrice;
    // a trade at or above the ask was bought from the offer
    this.askTick = askPrice > 0 && price >= askPrice;
  }

  public long getTime() { return time; }
  public float getPrice() { return price; }
  /**
   * The cast truncates the float volume, so 2.7 reads as 2. getVolumeAsFloat keeps the fraction.
   */
  public int getVolume() { return (int)volume; }
  public float getVolumeAsFloat() { return volume; }
  public float getBidPrice() { return bidPrice; }
  public float getAskPrice() { return askPrice; }
  /** Did the trade take the offer */
  public boolean isAskTick() { return askTick; }
  public long getExchOrderId() { return exchOrderId; }
  public long getAggExchOrderId() { return aggExchOrderId; }

  /**
   * For example, Tick[1000 100.25 x 3.0 100.0/100.25]. The volume prints as a float.
   */
  @Override
  public String toString() { return "Tick[" + time + " " + price + " x " + volume + " " + bidPrice + "/" + askPrice + "]"; }
}
