/*
 * Immutable value describing one load; each with method copies it with one field replaced, so
 * requests can be shared. getCapacity clamps a negative reserve to 0. A linked request with 50
 * study bars therefore holds 50 bars, and a primary request with a reserve of 200 and 50 study
 * bars holds 250.
 */
package app.bars;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;

/**
 * What a chart asks to load for one instrument and bar size. The primary request is the chart's
 * own bars; reserveBars is how many bars it holds (a negative count links a secondary request to
 * the primary's time span), barCount how many more bars a study needs before that, and startTime
 * the earliest time wanted (-1 for none). A request never changes: the with methods make new ones.
 */
public class DataRequest
{
  private final Ticker ticker;
  private final BarSize barSize;
  private final boolean primary;
  private final int reserveBars;
  private final int barCount;
  private final long startTime;

  public DataRequest(Ticker ticker, BarSize barSize, boolean primary, int reserveBars, int barCount, long startTime)
  {
    this.ticker = ticker;
    this.barSize = barSize;
    this.primary = primary;
    this.reserveBars = reserveBars;
    this.barCount = barCount;
    this.startTime = startTime;
  }

  /** The key of the requests of an instrument and bar size: one loader serves them */
  public static String keyOf(MWInstrument instrument, BarSize size) { return instrument.getKey() + ":" + size.getKey(); }

  /**
   * Goes through the ticker's instrument, so two tickers on one instrument at the same size share
   * a key and so a loader.
   */
  public String getKey() { return keyOf(getInstrument(), barSize); }
  public Ticker getTicker() { return ticker; }
  public MWInstrument getInstrument() { return ticker.getInstrument(); }
  public BarSize getBarSize() { return barSize; }
  public boolean isPrimary() { return primary; }
  public int getReserveBars() { return reserveBars; }
  public int getBarCount() { return barCount; }
  public long getStartTime() { return startTime; }
  /** The number of bars that meet the request */
  public int getCapacity() { return Math.max(reserveBars, 0) + barCount; }

  /**
   * Every other field is copied unchanged, and the receiver is left as it was.
   */
  public DataRequest withBarCount(int count) { return new DataRequest(ticker, barSize, primary, reserveBars, count, startTime); }
  public DataRequest withStartTime(long time) { return new DataRequest(ticker, barSize, primary, reserveBars, barCount, time); }
  /** The request holding the given number of bars */
  public DataRequest withPadding(int reserve) { return new DataRequest(ticker, barSize, primary, reserve, barCount, startTime); }

  public String getDescription()
  {
    // toString returns this too, so a logged request shows each field except the ticker itself.
    return getKey() + (primary ? " primary" : "") + " reserve: " + reserveBars + " bars: " + barCount + " start: " + startTime;
  }

  @Override
  public String toString() { return getDescription(); }
}
