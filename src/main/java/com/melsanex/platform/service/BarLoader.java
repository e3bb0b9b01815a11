/*
 * Loads an instrument's bars for a time range through DataHome. Each successful load is stamped in
 * a shared map keyed by instrument, minutes and session. load turns feed failures into a log line
 * and an empty list, and can drop the bar still in progress. refresh reloads up to now only to
 * renew that stamp, and getLastUpdate reads it.
 */
package com.melsanex.platform.service;

import app.bars.DataSource;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.DataHome;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bars of an instrument for the platform's services, such as the roll dates: loaded by time
 * range through DataHome and the data feed. It keeps when each instrument's bars of a size were
 * last loaded.
 */
public class BarLoader
{
  private static final Map<String, Long> lastUpdates = new ConcurrentHashMap<>();

  /**
   * e.g. 1440 minutes with ext give the instrument key followed by ":1440:ext".
   */
  private static String key(MWInstrument inst, int minutes, boolean ext) { return inst.getKey() + ":" + minutes + (ext ? ":ext" : ""); }

  /**
   * The request's bars that reach into start..end, in a list of the caller's; without includeOpen
   * less the bar whose session has not ended yet. Empty when the feed has none.
   */
  public static List<Bar> load(BarRequest req, long start, long end, boolean includeOpen)
  {
    List<Bar> bars = new ArrayList<>();
    try {
      bars.addAll(DataHome.getBarsByTime(req, start, end));
      // Stamped only after the feed answers; non-time sizes give getIntervalMinutes 0, so they all
      // share the 0 key.
      lastUpdates.put(key(req.getInstrument(), req.getBarSize().getIntervalMinutes(), req.isExtended()), TradingCalendar.getNow());
    } catch (MWException e) {
      Util.log.info("BarLoader::load() " + req.getKey() + ": " + e.getMessage());
    }
    if (!includeOpen) bars.removeIf(b -> b.getEndTime() > TradingCalendar.getNow());
    return bars;
  }

  /** When the instrument's bars of the size were last loaded, whichever source asked; 0 if never */
  public static long getLastUpdate(DataSource ds, MWInstrument inst, int minutes, boolean ext)
  {
    return lastUpdates.getOrDefault(key(inst, minutes, ext), 0L);
  }

  /** Loads the instrument's bars of the size again, from since to now */
  public static void refresh(MWInstrument inst, int minutes, long since, boolean ext)
  {
    // With no source and noRoll true, the request builds its own context and does not roll; the
    // loaded bars are discarded.
    load(new BarRequest(null, inst, minutes, ext, false, true), since, TradingCalendar.getNow(), true);
  }
}
