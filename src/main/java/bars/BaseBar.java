package bars;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.TradingCalendar;

import java.util.List;

/** Base implementation of a bar with default implementations of the bar methods. */
public class BaseBar implements app.bar.BuiltBar, Candle
{
  final static float UNSET_PRICE=-99999f;
  /**
   * Static, so the future-start warning is printed at most once a minute across all bars, not per
   * bar.
   */
  private static long lastWarningTime=0;

  protected long startTime;
  protected BarSize barSize;

  /**
   * The start time is written directly, so the future-time check in setStartTime does not run for
   * bars made here.
   */
  public static BaseBar create(BarSize barSize, long startTime)
  {
    BaseBar bar = new BaseBar();
    bar.setBarSize(barSize);
    bar.startTime = startTime;
    return bar;
  }

  /** Create a bar instance for the given instrument and bar size.
   * Linear bar sizes give a linear bar, or a bid/ask bar when the instrument has historical bid/ask data and is not custom.
   * Other bar sizes give a point and figure bar, or a tick bar when the instrument has historical bid/ask data,
   * is not custom and the bar size is not a renko type.
   * @param inst the instrument for which we want to create a bar. This may be null
   * @param barSize the bar size to create
   * @param startTime the bar start-time
   * @param open the open price for the bar
   * @return the new bar or null if barSize is null
   */
  public static BaseBar createForInstrument(MWInstrument inst, BarSize barSize, long startTime, float open, float bid, float ask)
  {
    // Check order matters. A null instrument always gives the plain linear or point and figure
    // bar. Renko-like sizes stay point and figure even with bid/ask history. Only BidAskBar
    // receives the bid and ask prices, and it is not given the open price.
    if (barSize==null) return null;
    if (barSize.isLinear())
    {
      if (inst==null) return new LinearBar(barSize, startTime, open);
      if (inst.hasHistoricalBidAskData() && !inst.isCustom()) return new BidAskBar(barSize, startTime, bid, ask);
      return new LinearBar(barSize, startTime, open);
    }
    else
    {
      if (inst==null) return new PointFigureBar(barSize, startTime, open);
      if (inst.hasHistoricalBidAskData() && !inst.isCustom()) 
      {
        if (isRenkoType(barSize)) return new PointFigureBar(barSize, startTime, open);
        return new TickBar(barSize, startTime, open);
      }
      return new PointFigureBar(barSize, startTime, open);
    }
  }

  /**
   * This list includes OFA, which isRangeOrRenko does not count.
   */
  protected static boolean isRenkoType(BarSize size)
  {
    return Util.isOneOf(size.getType(), BarSizeType.RENKO, BarSizeType.NT_RENKO, BarSizeType.RANGE, BarSizeType.HYBRID_RENKO, 
      BarSizeType.POINT_AND_FIGURE, BarSizeType.OFA, BarSizeType.REVERSAL);
  }

  /**
   * Instances come from create, createForInstrument or subclasses.
   */
  protected BaseBar() {}

  /**
   * Any exception from clone gives null rather than propagating, so copy, clone and copyCandle
   * callers must handle null.
   */
  public BaseBar copy()
  {
    try {
      return (BaseBar)super.clone();
    } catch (Exception e) {
      return null;
    }
  }

  /** The start time for the bar */
  public final long getStartTime() { return startTime; }
  /**
   * The time is stored before any check, so it is kept even when barSize is null and the method
   * returns early.
   */
  public final void setStartTime(long time)
  {
    this.startTime = time;
    if (barSize==null)
    {
      System.err.println("Bar::setStartTime() barSize is null!");
      Util.traceCall();
      return;
    }
    // no check for fixed size bars that are not intraday
    if (barSize.isFixedSize() && !barSize.isIntraday()) return;
    // for intraday bars warn about start times more than five minutes in the future
    long now = TradingCalendar.getCurrentTime();
    // Warns only for starts more than 300000 ms past now. With now at 1,000,000, a start of
    // 1,300,001 warns and 1,300,000 does not. A second warning needs now to pass lastWarningTime +
    // 60000.
    if (now - lastWarningTime > 60000 && startTime > now + 300000) // don't warn more than once a minute
    {
      lastWarningTime = now;
      System.err.println("Bar::setStartTime() bad bar? " + toString() + " now: " + Util.formatDateTime(now));
      Util.traceCall();
    }
  }

  /**
   * A plain bar always reports complete and flagged, and the setters ignore their value.
   * CountingBar stores real flags.
   */
  public boolean isComplete() { return true; }
  public void setComplete(boolean state) { }
  public boolean isFlagged() { return true; }
  public void setFlagged(boolean state) { }

  // Accessors for open, high, low, close based bars
  public float getHighPrice() { return getHigh(); }
  public float getLowPrice() { return getLow(); }
  /**
   * The defaults return zero and the setters ignore their value. Subclasses override only the
   * fields they keep.
   */
  public float getHigh() { return 0f; }
  public void setHigh(float value) {}
  public float getLow() { return 0f; }
  public void setLow(float value) {}
  public float getOpen() { return 0f; }
  public void setOpen(float value) {} 
  public float getClose() { return 0f; }
  public void setClose(float value) {}
  public float getOfferVolume() { return 0; }
  public void setVolumeAtOffer(float value) {}
  public float getBidVolume() { return 0; }
  public void setVolumeAtBid(float value) {}
  public float getOfferTrades() { return 0; }
  public void setTradesAtOffer(float value) {}
  public float getBidTrades() { return 0; }
  public void setTradesAtBid(float value) {}
  public float getVwapValue() { return 0; }
  public void setVWAP(float value) {}
  public float getSettlementValue() { return 0; }
  public void setSettlement(float value) {}
  public float getSpreadValue() { return 0; }
  public void setSpreadValue(float value) {}
  public float getMedian() { return 0; }
  public void setMedian(float value) {}
  public float getSpread() { return 0; }
  public void setSpread(float value) {}
  public float getTickSize() { return 0; }
  public void setTickSize(float value) {}
  public float getMidpoint() { return 0; }
  public void setMidpoint(float value) {}
  public float getAverage() { return 0; }
  public void setAverage(float value) {}
  public void setInstrument(MWInstrument instrument) {}
  public boolean isGenerated() { return false; }
  public long getVolume() { return 0; }
  public void setVolume(float value) {}
  public float getVolumeAsFloat() { return 0; }
  public void addVolume(float v) {}
  public int getTrades() { return 0; }
  public void setTrades(int value) {};
  /**
   * This and the barSize-based queries below assume a non-null barSize.
   */
  public int getIntervalMinutes() { return barSize.getIntervalMinutes(); }
  public int getOpenInterest() { return 0; }
  public void setOpenInterest(int openInterest) {}
  public float getSettlement() { return 0; }
  public float getVolumeAtOffer() { return 0; }
  public float getVolumeAtBid() { return 0; }
  public int getTradesAtOffer() { return 0; }
  public int getTradesAtBid() { return 0; }
  public float getVWAP() { return 0; }
  public void setTypicalPrice(float value) {}

  /** Is this bar sampled using one of the range-based techniques (range or renko) */
  public boolean isRangeOrRenko()
  {
    // Both barSize and its type must be non-null. A null type in the switch throws.
    switch(barSize.getType())
    {
      case RANGE:
      case RENKO:
      case NT_RENKO:
      case HYBRID_RENKO:
      case POINT_AND_FIGURE:
      case REVERSAL:
        return true;
      default: return false;
    }
  }
  /** Is this a range-based bar (it uses the bar-size range parameter) */
  public boolean isRange()
  {
    return barSize.isRange();
  }
  /** Returns true if this is a renko bar */
  public boolean isRenko()
  {
    // NT_RENKO is counted as renko in addition to whatever barSize.isRenko() reports.
    return barSize.isRenko() || barSize.getType() == BarSizeType.NT_RENKO;
  }

  public boolean isHybridRenko()
  {
    return barSize.isHybridRenko();
  }
  public boolean isOfaProbe() { return barSize.isOFAProbe(); }
  /** Is this a tick transactional bar */
  public boolean isTick() { return barSize.isTick(); }
  /** Does this bar transact a given volume amount */
  public boolean isConstantVolume() { return barSize.isConstantVolume(); }
  /** The bar interval if this is a time based bar */
  public int getIntervalMinutesValue() { return barSize.getIntervalMinutes(); }
  public BarSize getBarSize() { return barSize; }
  public void setBarSize(BarSize barSize)
  {
    this.barSize = barSize;
  }
  /**
   * The base bar keeps no links. The next bar is ignored and both getters return null.
   */
  public void setNextBar(Candle bar) {};
  /** Returns the bar set by setNextBar, or null */
  public Candle getNextBar() { return null; }
  /** An event that's called when the previousBar field is changed */
  protected void onPreviousBarChanged() {}
  /** Sets the previous bar in a chain. This is used to construct a linked list of bars. */
  public void setPreviousBar(Candle b) {}
  /** Returns the previous bar if this bar supports such a concept */
  public Candle getPreviousBar() { return null; }
  /** Does this bar contain the given time */
  public final boolean contains(long time)
  {
    // The equality test keeps the start time inside a bar even when its end equals its start.
    // Otherwise the range is half-open: with start 1000 and size 60000, 60999 is inside and 61000
    // is not.
    if (startTime==time) return true;
    return startTime <= time && getEndTime() > time;
  }

  /** Returns the middle of the high and low price for the bar.
   * @param barData Data type (transactional=TRADES, bidasks=BID,ASK, etc)
   * @param pattern Pattern to use when resolving data; may be null
   * */
  public float getMidPrice(BarData barData, BarType pattern) { return (getHigh(barData, pattern) + getLow(barData, pattern))/2f; }
  /**
   * The one-argument getters pass a null pattern.
   */
  public float getHigh(BarData barData) { return getHigh(barData, null); }

  public float getHigh(BarData barData, BarType pattern) { return 0; }
  public float getLow(BarData barData) { return getLow(barData, null); }

  public float getLow(BarData barData, BarType pattern) { return 0; }
  public float getOpen(BarData barData) { return getOpen(barData, null); }

  public float getOpen(BarData barData, BarType pattern) { return 0; }
  public float getClose(BarData barData) { return getClose(barData, null); }

  public float getClose(BarData barData, BarType pattern) { return 0f; }

  public float getInputPrice(BarInput input, BarData barData, BarType pattern)
  {
    // WAP falls through to the midpoint. With high 10, low 6 and close 9, TP is 25/3, about 8.33,
    // and WP is (10+6+18)/4 = 8.5. Inputs not listed return 0.
    switch (input)
    {
      case WAP:
      case MIDPOINT: return (getHigh(barData, pattern) + getLow(barData, pattern))/2f;
      case OPEN: return getOpen(barData, pattern);
      case CLOSE: return getClose(barData, pattern);
      case HIGH: return getHigh(barData, pattern);
      case LOW: return getLow(barData, pattern);
      case TP: return (getHigh(barData, pattern) + getLow(barData, pattern) + getClose(barData, pattern))/3f;
      case WP: return (getHigh(barData, pattern) + getLow(barData, pattern) + getClose(barData, pattern)*2f)/4f;
      case VOLUME: return getVolume();
    }
    return 0f;
  }

  public final double getInputPriceAsDouble(Instrument inst, BarInput input, BarData barData, BarType pattern)
  {
    // Same formulas as getInputPrice, evaluated in float and then widened, so the double carries
    // no extra precision.
    switch (input)
    {
      case WAP:
      case MIDPOINT: return (getHigh(barData, pattern) + getLow(barData, pattern))/2f;
      case OPEN: return getOpen(barData, pattern);
      case CLOSE: return getClose(barData, pattern);
      case HIGH: return getHigh(barData, pattern);
      case LOW: return getLow(barData, pattern);
      case TP: return (getHigh(barData, pattern) + getLow(barData, pattern) + getClose(barData, pattern))/3f;
      case WP: return (getHigh(barData, pattern) + getLow(barData, pattern) + getClose(barData, pattern)*2f)/4f;
      case VOLUME: return getVolume();
    }
    return 0f;
  }
  /** The end-time of this bar */
  public long getEndTime()
  {
    // For example, start 1000 with a size of 60000 ms ends at 61000.
    return startTime + getSizeMillis();
  }

  public void setEndTime(long time) {}

  /////////////////////////////////////////////////////////////////////////////////////

  // Local helper methods

  /** Add the given tick to the bar. Returns true if the tick was added. If false is returned the tick
   * lies after the end of this bar */
  public synchronized boolean addTick(Tick tick, MWInstrument inst)
  {
    return addTick(tick, inst, false);
  }

  public synchronized boolean addTick(Tick tick, MWInstrument inst, boolean ignoreBar)
  {
    // A tick exactly at the end time is still accepted. ignoreBar skips the time check entirely.
    if (ignoreBar || tick.getTime() <= getEndTime())
    {
      addVolume(tick.getVolumeAsFloat());
      setClose(tick.getPrice());
      applyInstrument(inst);
      // The last tick time only moves forward, so an earlier tick arriving late does not move it
      // back.
      if (tick.getTime() > getLastTickTime()) setLastTickTime(tick.getTime());
      return true;
    }
    return false;
  }

  public synchronized boolean addTicksFromTicker(LiveTicker ticker, long streamingStartTime, long streamingEndTime)
  {
    if (ticker == null) return false;
    // Complete bars take nothing and keep their last tick time.
    if (!isComplete())
    {
      long lastTickTime = getLastTickTime();
      if (lastTickTime >= streamingEndTime) return false; // we're past the end-time so nothing to do
      // Accepted ticks lie strictly after max(last tick time, streamingStartTime) and strictly
      // before streamingEndTime.
      if (lastTickTime < streamingStartTime) lastTickTime = streamingStartTime;
      List<TradeTick> ticks = ticker.getTickHistory();
      if (Util.isEmpty(ticks)) return false;
      int ticksAdded=0;
      // Ends as the time of the last accepted tick in list order. If none qualify, it stays at the
      // adjusted start, so the last tick time can still advance to streamingStartTime.
      long lastTime = lastTickTime;
      for (TradeTick tick : ticks)
      {
        if (tick.getTime() > lastTickTime && tick.getTime() < streamingEndTime)
        {
          // The result of addTick is not checked. A tick after getEndTime still counts toward
          // ticksAdded and still sets lastTime.
          addTick(tick, ticker.getInstrument());
          lastTime = tick.getTime();
          ++ticksAdded;
        }
      }
      setLastTickTime(lastTime); // remember the time of the last added tick
      return ticksAdded>0;
    }
    return false;
  }

  /** Returns the last tick time while streaming */
  protected long getLastTickTime() { return 0; }
  /** Sets the last tick time while streaming */
  protected void setLastTickTime(long time) {}

  /////////////////////////////////////////////////////////////////////////////////////
  // BaseBar's internal utility methods

  /** The bar interval in milliseconds */
  public long getSizeMillis() { return barSize.getSizeMillis(); }

  /** Compare the start-time of this bar to another */
  public int compareStartTime(Bar bar)
  {
    // A null bar sorts before this one.
    if (bar==null) return 1;
    return Long.compare(getStartTime(), bar.getStartTime());
  }

  public boolean applyInstrument(MWInstrument inst) { return true; }

  public boolean isValidPrice(double val) { return true; }
  /** Returns true if the price is a valid tick based on the instrument minTick */
  protected boolean isValidTick(MWInstrument inst, float price)
  {
    // Without an instrument every price is accepted.
    if (inst==null) return true;
    return isValidTickPrice(inst.getMinTick(), price);
  }

  /** Returns true if the price is a valid tick/penny size */
  protected boolean isValidTickPrice(double minTick, float price)
  {
    // A zero minTick accepts everything, even NaN, because it returns before the NaN check. With
    // minTick 0.25, the prices 0, 0.1 and -0.2 are rejected and 0.25 is accepted.
    if (minTick==0) return true;
    if (price < minTick && price > -minTick) return false;
    if (Float.isNaN(price) || Float.isInfinite(price) || price==Float.POSITIVE_INFINITY || price==Float.MIN_VALUE || price==Float.MAX_VALUE) // Absorb garbage data here!
      return false;
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////////////

  public Object clone()
  {
    return copy();
  }

  public Candle copyCandle()
  {
    return copy();
  }

  public int compareTo(Object o)
  {
    // A non-Bar argument throws ClassCastException, and null compares as greater.
    return compareStartTime((Bar)o);
  }

  /** The bid and ask prices the bar keeps, 0 when it keeps none */
  public float getBid() { return 0; }
  public float getAsk() { return 0; }
  /** The price of the bar for the given bar data: its close */
  public float getPrice(BarData barData, BarType pattern) { return getClose(barData, pattern); }
}
