/*
 * Carries what to load: the source, instrument, bar size and session, plus a cancel flag that
 * another thread may set. The minutes constructor builds its own trade-bar context and decides
 * about rolling through noRoll. The first constructor leaves the context to the source and rolls
 * with the source's settings, or the instrument's when there is no source. getKey names the
 * request by instrument, size key and session.
 */
package com.melsanex.platform.service;

import app.bar.builder.BarContext;
import app.bars.DataSource;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

/**
 * One request for bars to the data service: the source that asks (it gives the bar context), the
 * instrument, the bar size and the session (extended hours or not). The source cancels it when a
 * newer request supersedes it.
 */
public class BarRequest
{
  private final DataSource source;
  private final MWInstrument instrument;
  private final BarSize barSize;
  private final boolean extended;
  /**
   * Volatile, so a cancel set on one thread is seen by the thread loading the bars.
   */
  private volatile boolean cancelled;

  public BarRequest(DataSource source, MWInstrument instrument, BarSize barSize, boolean extended)
  {
    this.source = source;
    this.instrument = instrument;
    this.barSize = barSize;
    this.extended = extended;
  }

  public DataSource getDataSource() { return source; }
  public MWInstrument getInstrument() { return instrument; }
  public BarSize getBarSize() { return barSize; }
  public boolean isExtended() { return extended; }
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

  /**
   * e.g. a 5-minute extended request gives the instrument key, then ":5m" and ":ext".
   */
  public String getKey() { return instrument.getKey() + ":" + barSize.getKey() + (extended ? ":ext" : ""); }

  /** The request's own bar context (trade bars of its instrument, size and session); null: the source's */
  private BarContext context;
  /**
   * False unless the minutes constructor sets it; when true, getSettings gives null.
   */
  private boolean noRoll;

  /**
   * A request of the platform's services for an instrument's bars of a size in minutes (1440: daily
   * bars), built from its trades. historical: the contract has expired (the feed serves its history
   * like any other's). noRoll: the contract's own bars, so the request does not roll.
   */
  public BarRequest(DataSource source, MWInstrument instrument, int minutes, boolean extended, boolean historical, boolean noRoll)
  {
    // The minutes map to a bar size through BarSize.getBarSize, e.g. 1440 gives day(1) with the
    // key "1D".
    this(source, instrument, BarSize.getBarSize(minutes), extended);
    this.noRoll = noRoll;
    context = new BarContext() {
      public boolean isExtendedHours() { return extended; }
      public MWInstrument getInstrument() { return instrument; }
      public BarSize getBarSize() { return barSize; }
      // Asked on each call, so the context's time follows the trading calendar.
      public long getTime() { return TradingCalendar.getCurrentTime(); }
      public BarData getBarData() { return BarData.PRICE; }
      public BarType getBarType() { return BarType.OHLC; }
      public BarConfig getOfaSettings() { return null; }
      public float getBoxSize() { return instrument.getMinTickFloat(); }
    };
  }

  /** The context the bars are built with */
  public BarContext getBarContext() { return context!=null ? context : source.asBarSource(); }
  /** The roll settings of the series the request asks for: the source's, else the instrument's; null when it does not roll */
  public RollSettings getSettings() { return noRoll ? null : source!=null ? source.getRollSettings() : instrument.getRollSettings(); }
  /**
   * NONE whenever getSettings is null: noRoll is set, or the source or the instrument has no roll
   * settings.
   */
  public RollMethod getRollMethod() { return getSettings()==null ? RollMethod.NONE : getSettings().getRollMethod(); }
}
