/*
 * Keeps one roll event per contract name, with the time of the last add, and reads back the JSON
 * that RollJsonCodec writes. Every method that touches the event list is synchronized on the
 * series, and getRollDates hands out a copy, so callers can iterate while others add. add stamps
 * lastUpdate with the current time, and contains uses that stamp to treat an event dated later as
 * provisional. Call sort after adding for getRollDates to come back in date order.
 */
package com.melsanex.platform.service;

import com.melsanex.common.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roll dates of a future under one roll setting, one event per contract, as the roll-date cache
 * keeps them. An event computed before its date (a roll still to come) is provisional: the series
 * does not count it as held, so it is computed again.
 */
public class RollDateSeries
{
  private final List<RollEvent> events = new ArrayList<>();
  /** When an event was last added; 0 for none */
  private long lastUpdate;
  private boolean forced;

  /** Reads what RollJsonCodec wrote */
  public synchronized void fromJSON(JSONObject o)
  {
    // optLong and optBoolean give 0 and false when the keys are absent, so an empty object reads
    // as a series that was never updated, which isStale reports as stale.
    lastUpdate = o.optLong("lastUpdate");
    forced = o.optBoolean("forced");
    events.clear();
    JSONArray arr = o.optJSONArray("events");
    // A missing events array leaves the series empty instead of failing.
    for (int i = 0; arr!=null && i < arr.length(); i++) {
      JSONObject e = arr.getJSONObject(i);
      // diff and ratio come back from JSON as doubles and are narrowed to float; a missing
      // contract, date, diff or ratio key makes the getter throw.
      events.add(new RollEvent(e.getString("contract"), e.getLong("date"), (float)e.getDouble("diff"), (float)e.getDouble("ratio")));
    }
  }

  /** Built before today began, so the daily bars may have moved on since */
  public boolean isStale() { return lastUpdate < Util.getStartOfDay(TradingCalendar.getNow(), Util.timeZone); }
  public long getLastUpdate() { return lastUpdate; }
  public boolean isForced() { return forced; }
  public void setForced(boolean forced) { this.forced = forced; }

  /** The events in their order (by date after sort) */
  public synchronized List<RollEvent> getRollDates() { return new ArrayList<>(events); }

  /** Does the series hold a settled roll of the contract */
  public synchronized boolean contains(RollContract rc)
  {
    // An event counts only if its date is no later than lastUpdate: with lastUpdate at day 10, an
    // event dated day 12 was computed ahead of its roll and is reported as absent.
    for (RollEvent e : events) if (e.getName().equals(rc.getName()) && e.getDate() <= lastUpdate) return true;
    return false;
  }

  /** Adds the contract's roll in place of an earlier one of the same contract */
  public synchronized void add(RollEvent event)
  {
    // Removing first keeps at most one event per contract name; the replacement goes to the end,
    // so date order is lost until sort is called.
    events.removeIf(e -> e.getName().equals(event.getName()));
    events.add(event);
    // Each add moves lastUpdate to now, which settles every stored event dated up to now for
    // contains and clears isStale until the next day starts.
    lastUpdate = TradingCalendar.getNow();
  }

  public synchronized void sort() { events.sort(Comparator.comparingLong(RollEvent::getDate)); }
}
