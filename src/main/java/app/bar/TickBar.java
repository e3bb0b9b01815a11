/*
 * Mutable bar that builders grow tick by tick. addTick(tick, barData) moves prices, volume and
 * trade count together. addTick(tick) touches only volume and trades, and updateTick only the last
 * tick, leaving prices to the setters. Every path ends in setLastTick, the one place the end time
 * moves, and only forward. Volume is kept as a float and truncated by getVolume.
 */
package app.bar;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/** Bar built from ticks: prices, volume and trade count come from the ticks added to it. The end time follows the last tick. */
public class TickBar implements Bar
{
  protected float open, high, low, close, volume;
  protected int trades;
  protected long endTime;
  protected Tick lastTick;
  private final BarSize barSize;
  private long startTime;
  private boolean complete;
  private float volumeAtBid, volumeAtAsk;

  public TickBar(BarSize barSize, long startTime)
  {
    this.barSize = barSize;
    this.startTime = startTime;
    // The end starts at the start, so a bar with no ticks spans zero time.
    this.endTime = startTime;
  }

  /** Records the tick as the last one; the end time moves forward to its time. */
  public void setLastTick(Tick tick)
  {
    lastTick = tick;
    // An older tick arriving late is still recorded as the last one, but it cannot pull the end
    // time back.
    if(tick.getTime() > endTime) endTime = tick.getTime();
  }

  /**
   * Records the tick again without counting its volume or trade a second time.
   */
  public void updateTick(Tick tick) { setLastTick(tick); }

  /** Adds the tick's volume and trade, and its time; prices are left to the caller. */
  public void addTick(Tick tick)
  {
    volume += tick.getVolumeAsFloat();
    trades++;
    setLastTick(tick);
  }

  /** Adds the tick at its bar data price. The first price of a bar without an open opens it. */
  public void addTick(Tick tick, BarData barData)
  {
    float price = tick.getPrice(barData);
    // A zero open marks a bar with no price yet. Ticks at 10, 12 and 9 give open 10, high 12, low
    // 9 and close 9.
    if(open == 0) open = high = low = price;
    if(price > high) high = price;
    if(price < low) low = price;
    close = price;
    volume += tick.getVolumeAsFloat();
    trades++;
    setLastTick(tick);
  }

  @Override
  public BarSize getBarSize() { return barSize; }

  @Override
  public boolean isComplete() { return complete; }
  public void setComplete(boolean complete) { this.complete = complete; }

  @Override
  public long getStartTime() { return startTime; }
  public void setStartTime(long startTime) { this.startTime = startTime; }

  @Override
  public long getEndTime() { return endTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }

  @Override
  public float getOpen() { return open; }
  public void setOpen(float open) { this.open = open; }

  @Override
  public float getHigh() { return high; }
  public void setHigh(float high) { this.high = high; }

  @Override
  public float getLow() { return low; }
  public void setLow(float low) { this.low = low; }

  @Override
  public float getClose() { return close; }
  public void setClose(float close) { this.close = close; }

  /** The extremes price reached; subclasses whose high and low are not the extremes keep them apart. */
  public float getBodyHigh() { return high; }
  public float getBodyLow() { return low; }

  @Override
  public long getVolume() { return (long)volume; }
  public float getVolumeAsFloat() { return volume; }
  public void setVolume(float volume) { this.volume = volume; }
  public void addVolume(float volume) { this.volume += volume; }

  public float getVolumeAtBid() { return volumeAtBid; }
  /**
   * Bid and ask volumes are tallied apart from the total volume; addTick never touches them.
   */
  public void addVolumeAtBid(float volume) { volumeAtBid += volume; }
  public void addVolumeAtAsk(float volume) { volumeAtAsk += volume; }

  public int getTrades() { return trades; }
  public void setTrades(int trades) { this.trades = trades; }
}
