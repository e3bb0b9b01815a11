/*
 * Finds how far back an instrument's bar history reaches by asking the bar store for bars up to
 * now and reading the start of the first one returned.
 */
package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.DataHome;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;

import java.util.Collection;

/** What the data service holds for an instrument. */
public class DataService
{
  /**
   * The start of the first bar of the instrument's history at the bar size in minutes; -1 when it
   * is not known because the service has no data for the instrument.
   */
  public static long getEarliestTime(MWInstrument inst, int minutes, boolean ext)
  {
    try {
      // The first element of the returned collection supplies the time, so the collection is taken
      // to begin with its oldest bar.
      Collection<Bar> bars = DataHome.getBarsByTime(new BarRequest(null, inst, minutes, ext, false, true), -1, TradingCalendar.getNow());
      return bars.isEmpty() ? -1 : bars.iterator().next().getStartTime();
    } catch (MWException e) {
      // A failed read is reported the same way as no data, so callers cannot tell the two apart.
      return -1;
    }
  }
}
