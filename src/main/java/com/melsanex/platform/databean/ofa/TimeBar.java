package com.melsanex.platform.databean.ofa;

import bars.BaseBar;
import bars.Candle;
import bars.CountingBar;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.Tick;

import java.util.List;

/** Represents a Candlestick/Bar in a time series */
public class TimeBar extends CountingBar implements OfaBar {
  protected float high, low, open, close;
  // Cached end time; zero until it is calculated or set
  private long endTime = 0;
  private TickBuffer tickBuffer = new TickBuffer();
  private DataPoint cachedData;
  private long lastBuildTime = 0;
  private int depth = 0;

  /**
   * Prices start at the first tick's price. Depth stays 0 unless the config enables it, and data
   * points use depth only when it is above 0. Size and start time are set before addTick because
   * addTick rejects ticks after the end time.
   */
  public TimeBar(MWInstrument instrument, BarSize barSize, long startTime, Tick tick, BarData aggType,
      BarConfig cfg) {
    setBarSize(barSize);
    setStartTime(startTime);
    open = close = high = low = tick.getPrice(aggType);
    if (cfg.isDepthEnabled())
      depth = cfg.getDepth();
    tickBuffer.setDepth(depth);
    addTick(instrument, tick, aggType);
    // Runs last so the bar starts open, with no cached data point.
    setComplete(false);
  }

  /** Creates a copy of the bar */
  public TimeBar copyBar() {
    try {
      TimeBar bar = (TimeBar) super.copy();
      bar.onPreviousBarChanged();
      // Clearing the cached end time makes the copy derive it again from its own start time and
      // size.
      bar.endTime = 0;
      return bar;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Rejects null ticks and ticks after the end time. A tick exactly at the end time is accepted.
   * Returns true only when the tick was applied.
   */
  public boolean addTick(final MWInstrument instrument, final Tick tick, final BarData aggType) {
    if (tick == null || tick.getTime() > getEndTime())
      return false;

    close = tick.getPrice(aggType);
    if (close > high) high = close;
    if (close < low) low = close;
    float vol = tick.getVolumeAsFloat();
    // A tick with zero or negative volume counts as 1, so three such ticks add 3 to volume.
    if (vol <= 0) vol = 1;
    volume += vol;
    // The last tick time only moves forward, even when ticks arrive out of order.
    if (tick.getTime() > getLastTickTime())
      setLastTickTime(tick.getTime());
    tickBuffer.add(tick, aggType, instrument.isCash());
    return true;
  }

  @Override
public synchronized boolean addTick(Tick tick, MWInstrument instrument, boolean detail) {
    return addTick(instrument, tick, BarData.PRICE);
  }

  @Override
public boolean applyInstrument(MWInstrument i) {
    float close = this.close;
    if (!isValidTick(i, close))
      close = open;
    if (!isValidTick(i, close))
      close = high;
    if (!isValidTick(i, close))
      close = low;
    if (!isValidTick(i, close))
      return false;
    if (!isValidTick(i, this.close))
      this.close = close;
    if (!isValidTick(i, open))
      open = close;
    if (!isValidTick(i, high))
      high = close;
    if (!isValidTick(i, low))
      low = close;
    // Keep the high and low consistent with the open and close
    if (high < open) high = open;
    if (high < this.close) high = this.close;
    if (low > open) low = open;
    if (low > this.close) low = this.close;
    return true;
  }

  /** Returns the high price for the bar */
  @Override
  public float getHigh() {
    return high;
  }

  /** Sets the high price */
  @Override
  public void setHigh(float high) {
    this.high = high;
    onPreviousBarChanged();
  }

  /** Returns the low price for the bar */
  @Override
  public float getLow() {
    return low;
  }

  /** Sets the low price */
  @Override
  public void setLow(float low) {
    this.low = low;
    onPreviousBarChanged();
  }

  /** Returns the open price for the bar */
  @Override
  public float getOpen() {
    return open;
  }

  /** Sets the open price */
  @Override
  public void setOpen(float open) {
    this.open = open;
    onPreviousBarChanged();
  }

  /** Returns the close price for the bar */
  @Override
  public float getClose() {
    return close;
  }

  /**
   * Sets the close price for the bar. Also fills in the open, high and low if they are not set yet
   * or are exceeded by the close.
   */
  @Override
  public void setClose(float close) {
    // A zero open, low or high is treated as unset. Unlike the other setters, this one does not
    // call onPreviousBarChanged.
    this.close = close;
    if (open == 0)
      open = close;
    if (low > this.close || low == 0)
      low = this.close;
    if (high < this.close || high == 0)
      high = this.close;
  }

  @Override
public float getHigh(BarData dataType, BarType barType) {
    return high;
  }

  @Override
public final float getLow(BarData dataType, BarType barType) {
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

  /** Returns the list of tick data for this bar. */
  public List getTicks() {
    return tickBuffer.getTicks();
  }

  /** Sets the size (duration) of the bar */
  @Override
  public void setBarSize(BarSize size) {
    // Compares by identity, so only the same instance keeps the cached end time.
    if (size == getBarSize())
      return;
    super.setBarSize(size);
    endTime = 0;
  }

  /**
   * Returns the end time of this bar. If the end time has not been set, it is calculated from the
   * start time and the bar size.
   */
  @Override
  public long getEndTime() {
    // Zero means not yet derived. If the derived end is before startTime, it stays 0 and is
    // derived again on every call.
    if (endTime != 0) return endTime;
    // Start time plus the bar size
    setEndTime(startTime + getSizeMillis());
    return endTime;
  }

  @Override
  public void setEndTime(long endTime) {
    // An end equal to the start time is accepted.
    if (endTime >= startTime)
      this.endTime = endTime;
    else
      this.endTime = 0;
  }

  @Override
  public void setComplete(boolean complete) {
    super.setComplete(complete);
    // Any completion change drops the cached data point so the next request rebuilds it.
    cachedData = null;
    lastBuildTime = 0;
  }

  /** Displayable bar string */
  @Override
  public String toString() {
    String start = Util.formatDateTime(startTime);
    if (barSize == null)
      return "start: " + start;
    else {
      // Intervals of 1440 minutes (one day) or more show only the date.
      if (barSize.getIntervalMinutes() >= 60 * 24) start = Util.formatDate(startTime);
      String end = Util.formatDateTime(getEndTime());
      if (barSize.getIntervalMinutes() >= 60 * 24) end = Util.formatDate(getEndTime());
      String sizeStr =
          barSize.getIntervalType() == IntervalType.SECOND ? barSize.getInterval() + "S"
              : barSize.getIntervalType() == IntervalType.MILLISECOND
                  ? (barSize.getInterval() + "MS")
                  : ("" + barSize.getIntervalMinutes());
      return "start: " + start + " end: " + end + " open: " + open + " high: " + high + " low: "
          + low + " close: " + close + " volume: " + volume + " size: " + sizeStr;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj == this)
      return true;
    try {
      if (!(obj instanceof TimeBar))
        return false;
      TimeBar bar = (TimeBar) obj;
      // barSize is compared by reference. Volume and end time are not compared.
      return startTime == bar.startTime && barSize == bar.barSize && open == bar.open
          && close == bar.close && high == bar.high && low == bar.low;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public DataPoint getDataPoint(final MWInstrument i, final OfaModel model) {
    if (model == null) return null;
    if (cachedData != null) {
      if (isComplete()) return cachedData;
      // While the bar is open, the data point is rebuilt at most once per second. A request 800 ms
      // after the last build returns the older data. A complete bar never rebuilds its cached
      // point.
      if (System.currentTimeMillis() - lastBuildTime > 1000) {
        cachedData.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
        lastBuildTime = System.currentTimeMillis();
      }
    } else {
      DataPoint dp = new DataPoint();
      dp.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
      lastBuildTime = System.currentTimeMillis();
      cachedData = dp;
    }
    return cachedData;
  }

  @Override
  public TickBuffer getTickBuffer() {
    return tickBuffer;
  }

  @Override
  public BaseBar copy() {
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
