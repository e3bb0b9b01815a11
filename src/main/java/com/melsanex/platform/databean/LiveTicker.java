/*
 * Extends Ticker with one shared instance per instrument key and a bounded record of the trade
 * ticks seen. Ticks enter through onTick, which records a trade before the base class updates the
 * quote and notifies listeners, so a listener that reads the history already finds the tick.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import bars.TradeTick;

/** The live ticker of an instrument; it keeps the ticks of the session so bars can be back-filled. */
public class LiveTicker extends Ticker
{
  private static final int MAX_HISTORY = 100000;
  private static final ConcurrentHashMap<String, LiveTicker> tickers = new ConcurrentHashMap<>();
  private final ArrayDeque<TradeTick> history = new ArrayDeque<>();

  public LiveTicker(MWInstrument instrument) { super(instrument); }

  /** The one live ticker of the instrument */
  public static LiveTicker get(MWInstrument instrument)
  {
    // computeIfAbsent keys on the instrument key, so concurrent callers for the same symbol get
    // the same ticker.
    return tickers.computeIfAbsent(instrument.getKey(), k -> new LiveTicker(instrument));
  }

  /** A copy of the ticks received, oldest first */
  public List<TradeTick> getTickHistory()
  {
    synchronized (history) { return new ArrayList<>(history); }
  }

  @Override
  public void onTick(Tick tick)
  {
    if (tick instanceof TradeTick)
    {
      synchronized (history)
      {
        // Once 100000 ticks are held, the oldest is dropped before the new one is added; other
        // tick types are never recorded.
        if (history.size() >= MAX_HISTORY) history.removeFirst();
        history.add((TradeTick)tick);
      }
    }
    // Every tick, recorded or not, still updates the quote.
    super.onTick(tick);
  }
}
