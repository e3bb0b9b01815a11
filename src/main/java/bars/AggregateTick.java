/*
 * Trade tick extended with aggregate statistics and bar-like state: a high, a completeness flag,
 * and last tick and end times. All of these are settable after construction except the statistics.
 */
package bars;

/** A tick that aggregates trades: its trade count, the volume at the top and bottom of its range and its volume weighted price. */
public class AggregateTick extends TradeTick
{
  private float tradeCount, volumeAtTop, volumeAtBottom, vwap, high;
  private boolean complete;
  private long lastTickTime, endTime;

  /** The trade with another volume, for example that of the trades merged into it */
  public AggregateTick(TradeTick tick, float volume)
  {
    // Keeps the trade's time, price and quotes but replaces its volume. As a single trade it
    // counts as one, with the high and VWAP at its price and no volume at the top or bottom.
    super(tick.getTime(), tick.getPrice(), volume, tick.getBidPrice(), tick.getAskPrice());
    high = vwap = tick.getPrice();
    tradeCount = 1;
  }

  public AggregateTick(float price, float volume, float tradeCount, float volumeAtTop, float volumeAtBottom, float vwap, long startTime)
  {
    // Built from totals with no quotes: bid and ask are 0, and the high starts at the price.
    super(startTime, price, volume, 0, 0);
    this.tradeCount = tradeCount;
    this.volumeAtTop = volumeAtTop;
    this.volumeAtBottom = volumeAtBottom;
    this.vwap = vwap;
    this.high = price;
  }

  public float getTradeCount() { return tradeCount; }
  public float getVolumeAtTop() { return volumeAtTop; }
  public float getVolumeAtBottom() { return volumeAtBottom; }
  public float getVwap() { return vwap; }
  public float getHigh() { return high; }
  public void setHigh(float high) { this.high = high; }
  public boolean isComplete() { return complete; }
  public void setComplete(boolean complete) { this.complete = complete; }
  public long getLastTickTime() { return lastTickTime; }
  public void setLastTickTime(long time) { lastTickTime = time; }
  public long getEndTime() { return endTime; }
  public void setEndTime(long time) { endTime = time; }
}
