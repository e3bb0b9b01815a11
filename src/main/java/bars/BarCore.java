/*
 * Concrete bar that the builders create through static factories. Price changes go through hooks:
 * setClose widens the high and low through onHighChanged and onLowChanged, while setOpen resets
 * them to the open. Subclasses override these hooks to change how the extremes grow. Tick,
 * volume-limited and range-limited adds all end in add, which moves volume, close, count and last
 * tick time together.
 */
package bars;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/**
 * Bar that keeps open, high, low and close prices and its tick count. Bars that are not of a fixed
 * time size end at their last tick. The builders make bars through the static create methods.
 */
public class BarCore extends CountingBar
{
  private float open, high, low, close;
  private int count;
  protected long endTime;

  /**
   * For subclasses that set the fields themselves; prices start at 0.
   */
  protected BarCore() {}

  /** A bar with all four prices at the given price; with UNSET_PRICE the first close sets them */
  protected BarCore(BarSize size, long startTime, float price)
  {
    this.barSize = size;
    setStartTime(startTime);
    open = high = low = close = price;
  }

  /** A bar at the tick's time and price, without its volume */
  public static BarCore create(MWInstrument inst, Tick tick, BarSize size, BarData data)
  {
    // Delegates with a volume of 0 and a count of 0, so the tick only fixes the start and the
    // price.
    return create(inst, size, tick.getTime(), tick.getPrice(data));
  }

  /** A bar of the one tick, with its volume, linked to the previous bar; it starts after that bar */
  public static BarCore create(MWInstrument inst, Tick tick, BarCore prev, BarSize size, BarData data)
  {
    BarCore bar = create(inst, tick.getTime(), size, tick.getPrice(data), tick.getPrice(data), tick.getVolumeAsFloat());
    bar.count = 1;
    // Keeps start times strictly increasing. A previous start of 1000 and a tick time of 1000 give
    // a start of 1001, so two bars never share a start.
    if (prev!=null && bar.startTime <= prev.getStartTime()) bar.setStartTime(prev.getStartTime() + 1);
    bar.setPreviousBar(prev);
    return bar;
  }

  public static BarCore create(MWInstrument inst, BarSize size, long startTime, float price)
  {
    return create(inst, startTime, size, price, price, 0);
  }

  /** A bar from the open to the close; its high and low span the two */
  public static BarCore create(MWInstrument inst, long time, BarSize size, float open, float close, float volume)
  {
    BarCore bar = new BarCore(size, time, open);
    // Calling setClose after the constructor widens the high and low: an open of 10 and a close of
    // 12 give a high of 12 and a low of 10.
    bar.setClose(close);
    // Set directly, so the volume is not counted as a tick.
    bar.volume = volume;
    return bar;
  }

  public static BarCore createAt(MWInstrument inst, long time, BarSize size, float open, float close, float volume) { return create(inst, time, size, open, close, volume); }

  public float getOpen() { return open; }
  public void setOpen(float value) { open = value; onOpenChanged(value); }
  public float getHigh() { return high; }
  public void setHigh(float value) { high = value; }
  public float getLow() { return low; }
  public void setLow(float value) { low = value; }
  public float getClose() { return close; }
  public void setClose(float value) { close = value; onCloseChanged(value); }
  public float getOpen(BarData barData, BarType pattern) { return getOpen(); }
  public float getHigh(BarData barData, BarType pattern) { return getHigh(); }
  public float getLow(BarData barData, BarType pattern) { return getLow(); }
  public float getClose(BarData barData, BarType pattern) { return getClose(); }

  /**
   * Hooks run when the open or close changes. A new open (a brick pinned to the bar before) starts
   * the high and low over at the open, and the next close widens them again.
   */
  public void onOpenChanged(float value) { high = low = value; }
  public void onCloseChanged(float value)
  {
    // An unset open takes the first close, so a bar built at UNSET_PRICE gets real prices from its
    // first tick.
    if (open==UNSET_PRICE) open = high = low = value;
    // Goes through the hooks rather than the fields, so overriding subclasses see each new
    // extreme.
    if (value > high) onHighChanged(value);
    if (value < low) onLowChanged(value);
  }
  /** A new high or low price of the bar */
  public void onHighChanged(float value) { high = value; }
  public void onLowChanged(float value) { low = value; }
  /** The same hooks under the names OhlcBar overrides */
  public void setHighLimit(float value) { onHighChanged(value); }
  public void setLowLimit(float value) { onLowChanged(value); }

  /** Sets the high and low from the open and close */
  public void updateValues()
  {
    // Drops any wick: an open of 10, a close of 12 and a high of 15 give a high of 12 and a low of
    // 10.
    high = Math.max(open, close);
    low = Math.min(open, close);
  }

  /** The number of ticks added to the bar */
  public int getCount() { return count; }
  public int getTickCount() { return getCount(); }
  /** How much of its interval the bar holds: its ticks */
  public int getElapsedInterval() { return getTickCount(); }

  /** Bars that are not of a fixed time size end at their last tick */
  public long getEndTime() { return endTime > startTime ? endTime : super.getEndTime(); }
  public void setEndTime(long time) { endTime = time; }

  public void setLastTickTime(long time)
  {
    // Only bars without a fixed size stretch their end, and only forward. Fixed-size bars keep
    // endTime at 0 unless setEndTime is called, so getEndTime falls back to the superclass.
    if ((barSize==null || !barSize.isFixedSize()) && time > endTime) endTime = time;
    super.setLastTickTime(time);
  }

  /** Bars that are not of a fixed time size take every tick; each added tick counts */
  public synchronized boolean addTick(Tick tick, MWInstrument inst, boolean ignoreBar)
  {
    // The count rises only when the superclass took the tick.
    if (!super.addTick(tick, inst, ignoreBar || barSize==null || !barSize.isFixedSize())) return false;
    count++;
    return true;
  }

  public synchronized boolean update(Tick tick, MWInstrument inst) { return addTick(tick, inst); }

  /** Adds the tick up to the volume the bar still takes of the interval; returns the tick volume left over, 0 or less when it fit */
  public float fillVolume(Tick tick, BarData data, int interval, MWInstrument inst)
  {
    // A bar volume of 700, an interval of 1000 and a tick volume of 500 give a limit of 300; 300
    // is added and 200 returned. A bar already at 1000 adds nothing and returns 500.
    return tick.getVolumeAsFloat() - addTickAt(tick, data, computeVolumeLimit(tick, data, interval, inst), inst);
  }

  /** The volume the bar still takes before it holds the limit */
  public long computeVolumeLimit(Tick tick, BarData data, long limit, MWInstrument inst) { return limit - getVolume(); }

  /** Adds the tick with at most the given volume; returns the volume added */
  public long addTickAt(Tick tick, BarData data, long maxVolume, MWInstrument inst)
  {
    long vol = Math.min(tick.getVolume(), maxVolume);
    // A full bar is left untouched: its close, count and end time do not change.
    if (vol <= 0) return 0;
    add(tick, tick.getPrice(data), vol);
    return vol;
  }

  /**
   * Adds the tick if the bar stays within the range. Otherwise the bar is clamped to exactly the
   * range on the side the price broke out, and completes. Returns whether the tick was added.
   */
  public boolean addTickWithinRange(Tick tick, BarData data, float range, MWInstrument inst)
  {
    // A completed bar refuses every tick, so no further tick reaches it.
    if (isComplete()) return false;
    if (tryAddTick(tick, data, range, inst)) return true;
    // With low 100, high 104 and range 5, a tick at 106 fails the span check, so the high and
    // close become 105. A tick at 98 instead sets the low and close to 99. The tick's volume is
    // not added in either case.
    if (tick.getPrice(data) > high) setClose(high = inst.round(low + range));
    else setClose(low = inst.round(high - range));
    setComplete(true);
    return false;
  }

  /** Adds the tick if the bar accepts its price */
  public boolean tryAddTick(Tick tick, BarData data, float range, MWInstrument inst)
  {
    if (!acceptsVolume(tick, data, range, inst)) return false;
    add(tick, tick.getPrice(data), tick.getVolumeAsFloat());
    return true;
  }

  /** Does the tick's price keep the bar's span within the range */
  public boolean acceptsVolume(Tick tick, BarData data, float range, MWInstrument inst)
  {
    float price = tick.getPrice(data);
    // The span is rounded by the instrument before the compare. With low 100, high 104 and range
    // 5, a price of 105 (span 5) is accepted and 106 is rejected.
    return inst.round(Math.max(high, price) - Math.min(low, price)) <= range;
  }

  private void add(Tick tick, float price, float vol)
  {
    // The count rises here directly rather than through addTick, so a tick added by volume or by
    // range counts once.
    addVolume(vol);
    setClose(price);
    count++;
    setLastTickTime(tick.getTime());
  }

  public String toString()
  {
    return "start: " + Util.formatDateTime(startTime) + " end: " + Util.formatDateTime(getEndTime()) + " open: " + open + " high: " + high + " low: " + low + " close: " + close + " volume: " + volume + " size: " + barSize;
  }
}
