/*
 * Callback interface for a chart's data. Every method has an empty default, so an implementation
 * overrides only the events it needs. Bar events carry the ticker they came from, and load events
 * carry the BarLoader whose list changed.
 */
package app.bars;

import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.Tick;

/**
 * Receives a chart's data: the loads of its BarLoaders, the bar events of live ticks and the ticks
 * themselves (through DataManager). Each method does nothing unless overridden.
 */
public interface TickListener
{
  /** A tick arrived on a ticker of the chart's requests */
  default void onTick(Tick tick) {}
  /** A live tick opened a bar */
  default void onBarOpened(Bar bar, Ticker ticker) {}
  /** A live tick changed the current bar */
  default void onBarUpdated(Bar bar, Ticker ticker) {}
  /** A bar is complete */
  default void onBarClosed(Bar bar, Ticker ticker) {}
  /** A load failed: what failed and the error */
  default void onError(String file, String errorMsg) {}
  /**
   * These bracket a load. The defaults do nothing, so a listener that shows progress has to
   * override both.
   */
  default void onLoadStarted() {}
  default void onLoadFinished() {}
  /** A loader's bars were loaded; newData is true when they were merged onto the bars it had */
  default void onHistoricalData(BarLoader loader, boolean newData) {}
  /** A loader's display list was rebuilt from the same bars (bar type or percent base changed) */
  default void onDataReloaded(BarLoader loader) {}
  /** Live ticks added bars to a loader */
  default void onRealtimeData(BarLoader loader) {}
}
