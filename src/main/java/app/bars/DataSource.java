/*
 * Exposes the settings a data service needs to build a request's bars: size, type, price data,
 * session hours, adjustment and roll settings. It also holds the callbacks the service reports
 * resets, closes, status messages and quotes to.
 */
package app.bars;

import app.bar.builder.BarBuilder;
import app.bar.builder.BarContext;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/**
 * The side of a bar request that asks for data: the data service builds the bars it sends with
 * the source's bar context and a builder of the source, and reports status and quotes back to it.
 */
public interface DataSource
{
  /** The context the bars of this source are built with */
  BarContext asBarSource();
  BarSize getBarSize();
  boolean isExtendedHours();
  Bar getLastBar(MWInstrument instrument);
  BarType getBarType();
  /**
   * Selects which price of a tick the bars take, as passed to Tick.getPrice(BarData).
   */
  BarData getBarData();
  Ticker getTicker();
  boolean isExtended();
  boolean isAdjusted();
  void onReset();
  void onClose();
  boolean isSupported();
  RollSettings getRollSettings();
  long getNextSessionTime();
  boolean isValidFor(MWInstrument instrument, BarSize size);
  void onStatus(String msg, String details);
  void onQuote(Tick quote);
  /** A new builder for the bars of this source */
  BarBuilder newBarSource();
}
