/*
 * Holds one bar built from successive ticks, with its own open, high, low, close, tick count and
 * volume, plus a TickBuffer of those ticks. The constructor seeds the bar from the first tick, and
 * addTick extends it with later ticks, moving the end time and last tick time forward.
 * getDataPoint builds a DataPoint from the buffer on first use and caches it. While the bar is
 * incomplete it rebuilds that DataPoint at most once a second, and setComplete drops the cache
 * when the flag changes.
 */
package com.melsanex.platform.databean.ofa;

import bars.BarCore;
import bars.BaseBar;
import bars.Candle;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

import java.util.List;

/** Represents a tick bar in a series */
public class TickCountBar extends BarCore implements OfaBar {
  /**
   * Every getter overload returns these fields, whatever data or bar type is asked for.
   */
  private float high, low, open, close;
  private int tickCount = 0;
  private boolean ready = false;
  private boolean tickDepthEnabled = true;
  private TickBuffer tickBuffer = new TickBuffer();
  private DataPoint cachedData;
  /**
   * Wall-clock millis of the last DataPoint build, used to limit rebuilds.
   */
  private long lastBuildTime = 0;
  /**
   * Stays zero unless the config enables depth; depth > 0 is what tells DataPoint.build to use
   * depth.
   */
  private int depth = 0;

  public TickCountBar(MWInstrument i, Tick tick, BarSize barSize, BarData aggType, BarConfig cfg) {
    this.barSize = barSize;
    this.setStartTime(tick.getTime());
    this.volume = tick.getVolumeAsFloat();
    // The first tick always adds at least 1 to volume.
    if (this.volume <= 0) this.volume = 1;
    // The end time starts 10 ms after the first tick and is then pushed forward by addTick.
    // Example: a first tick at 1000 gives 1010, and a later tick at 1500 moves it to 1500.
    endTime = tick.getTime() + 10;
    open = close = high = low = tick.getPrice(aggType);
    tickCount = 1;
    if (cfg.isDepthEnabled())
      depth = cfg.getDepth();
    tickBuffer.setDepth(depth);
    tickBuffer.add(tick, aggType, i.isCash());
  }

  /**
   * Returns true if this bar was updated with the specified tick, false otherwise
   */
  public boolean addTick(MWInstrument i, Tick tick, BarData aggType) {
    // Ignore ticks older than the last tick of this bar
    if (tick.getTime() < getLastTickTime())
      return false;
    close = tick.getPrice(aggType);
    if (close > high) high = close;
    if (close < low) low = close;
    float vol = tick.getVolumeAsFloat();
    // A later tick with no positive volume adds nothing, so only the first tick is floored at 1.
    if (vol <= 0) vol = 0;
    volume += vol;
    tickCount++;
    // The end time only ever grows.
    if (tick.getTime() > endTime) endTime = tick.getTime();
    if (tick.getTime() > getLastTickTime())
      setLastTickTime(tick.getTime());
    tickBuffer.add(tick, aggType, i.isCash());
    return true;
  }

  /** Create a copy of the bar */
  public TickCountBar copyBar() {
    try {
      // Any failure in the base copy yields null rather than an exception.
      return (TickCountBar) super.copy();
    } catch (Exception e) {
      return null;
    }
  }

  /** Returns the list of tick data for this bar. */
  public List getTicks() {
    return tickBuffer.getTicks();
  }

  @Override
public TickBuffer getTickBuffer() {
    return tickBuffer;
  }

  /** Returns the high price for the bar */
  @Override
  public float getHigh() {
    return high;
  }

  /** Returns the low price for the bar */
  @Override
  public float getLow() {
    return low;
  }

  /** Returns the open price for the bar */
  @Override
  public float getOpen() {
    return open;
  }

  /**
   * The new open widens high and low when it falls outside them but never narrows them.
   */
  @Override
  public void setOpen(float open) {
    this.open = open;
    if (this.open < low)
      low = this.open;
    if (this.open > high)
      high = this.open;
  }

  @Override
  public void onOpenChanged(float open) {}

  /** Returns the close price for the bar */
  @Override
  public float getClose() {
    return close;
  }

  /**
   * The close widens the range in the same way as setOpen.
   */
  @Override
  public void setClose(float close) {
    this.close = close;
    if (this.close < low)
      low = this.close;
    if (this.close > high)
      high = this.close;
  }

  @Override
  public void onCloseChanged(float close) {}

  /** Returns the number of ticks that took place in this bar */
  @Override
  public int getTickCount() {
    return tickCount;
  }

  @Override
public float getHigh(BarData dataType, BarType barType) {
    return high;
  }

  @Override
public float getLow(BarData dataType, BarType barType) {
    return low;
  }

  @Override
public float getOpen(BarData dataType, BarType barType) {
    return open;
  }

  @Override
public float getClose(BarData dataType, BarType barType) {
    return close;
  }

  /**
   * The tick is not applied to the bar; the call is only traced and reported as handled.
   */
  @Override
public synchronized boolean update(Tick tick, MWInstrument instrument) {
    Util.traceCall();
    return true;
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Tells the chart if ticks should be propagated to this bar or not
   */
  public boolean isTickDepthEnabled() {
    return tickDepthEnabled;
  }

  public void setTickDepthEnabled(boolean enabled) {
    this.tickDepthEnabled = enabled;
  }

  @Override
  public long computeVolumeLimit(Tick initialTick, BarData aggType, long lastVolume,
      MWInstrument instrument) {
    // Volume-based sizing plays no part here: the limit is 0 and acceptsVolume always refuses.
    return 0L;
  }

  @Override
  public boolean acceptsVolume(Tick tick, BarData aggType, float price, MWInstrument i) {
        return false;
  }

  @Override
public String toString() {
    return "start: "
        + Util.formatDateTime(startTime) + " end: "
        + Util.formatDateTime(getEndTime()) + " open: "
        + open + " high: "
        + high + " low: "
        + low + " close: "
        + close + " volume: "
        + volume + " size: "
        + (barSize == null ? "null" : barSize.getIntervalMinutes());
  }

    @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    try {
        if (!(obj instanceof TickCountBar))
        return false;
      TickCountBar bar = (TickCountBar) obj;
      // A null barSize throws inside the try and is reported as not equal.
      return startTime == bar.startTime && barSize.equals(bar.barSize)
          && open == bar.open && close == bar.close
          && high == bar.high && low == bar.low;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
public void setComplete(boolean complete) {
    // Returning early keeps the cached DataPoint when the flag does not change. A real change
    // drops it so the next getDataPoint rebuilds from the buffer.
    if (complete == isComplete()) return;
    super.setComplete(complete);
    cachedData = null;
    lastBuildTime = 0;
  }

  @Override
public DataPoint getDataPoint(MWInstrument i, OfaModel model) {
    if (cachedData != null) {
      if (isComplete())
        return cachedData;
      // Example: with a build at 5000 ms, a call at 5800 returns the older data and a call at 6001
      // rebuilds it in place.
      if (System.currentTimeMillis() - lastBuildTime > 1000) {
        cachedData.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
        lastBuildTime = System.currentTimeMillis();
      }
      return cachedData;
    }
    // First request: the DataPoint is built now and reused by later calls.
    cachedData = new DataPoint();
    cachedData.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
    lastBuildTime = System.currentTimeMillis();
    return cachedData;
  }

  @Override
  public BaseBar copy() {
    // copy, clone and copyCandle all go through copyBar, so each returns null on failure.
    return copyBar();
  }

  @Override
  public Object clone() {
    return copyBar();
  }

  @Override
  public Candle copyCandle() {
    return copyBar();
  }

}
