/*
 * Holds the latest quote of one instrument and passes every tick on to two kinds of listener:
 * property listeners get one event per value that changed, and TickOperation listeners get the
 * tick itself. onTick writes each field before firing its event, so a listener that reads the
 * ticker sees the new values. A zero field means no value yet, and getDouble, getMidpoint and the
 * high/low updates rely on that.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.TradingCalendar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The live quote of an instrument: last, bid and ask prices and the session's high and low. Each
 * tick updates the values, fires a property change per changed value ("lastPrice", "bidPrice",
 * "askPrice", "high", "low") and reaches the tick listeners.
 */
public class Ticker
{
  private final MWInstrument instrument;
  private final ListenerList<TickOperation> listeners = new ListenerList<>();
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  /**
   * Volatile so that readers on other threads see the latest writes; 0 stands for not yet
   * received.
   */
  private volatile float lastPrice, bidPrice, askPrice, high, low;
  private volatile long lastTime;

  public Ticker(MWInstrument instrument) { this.instrument = instrument; }

  public MWInstrument getInstrument() { return instrument; }
  public String getSymbol() { return instrument.getSymbol(); }

  public void addListener(TickOperation l) { listeners.add(l); }
  public void removeListener(TickOperation l) { listeners.remove(l); }
  public void addPropertyChangeListener(String name, PropertyChangeListener l) { changes.addPropertyChangeListener(name, l); }
  public void removePropertyChangeListener(String name, PropertyChangeListener l) { changes.removePropertyChangeListener(name, l); }

  /** The time of the last tick, or the current time before any tick */
  public long getCurrentTime() { return lastTime > 0 ? lastTime : TradingCalendar.getCurrentTime(); }
  public float getLastPrice() { return lastPrice; }
  public float getBidPrice() { return bidPrice; }
  public float getAskPrice() { return askPrice; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  /** The bid/ask midpoint, or the last price without a quote */
  public double getMidpoint() { return bidPrice > 0 && askPrice > 0 ? (bidPrice + askPrice)/2.0 : lastPrice; }
  public float getMidOrLast() { return (float)getMidpoint(); }
  public double round(double price) { return instrument.round(price); }

  /** A value by its property name, or null when unknown or not set */
  public Double getDouble(String name)
  {
    float v;
    switch (name)
    {
      case "lastPrice": case "last": v = lastPrice; break;
      case "bidPrice": case "bid": v = bidPrice; break;
      case "askPrice": case "ask": v = askPrice; break;
      case "high": v = high; break;
      case "low": v = low; break;
      // The midpoint is offered only once a last price exists, even when bid and ask are set.
      case "midpoint": return lastPrice > 0 ? getMidpoint() : null;
      default: return null;
    }
    // A stored 0 reads as unset, so the caller gets null instead of zero.
    return v > 0 ? Double.valueOf(v) : null;
  }

  /** Takes a tick: updates the quote, fires the changes and hands the tick to the listeners */
  public void onTick(Tick tick)
  {
    // Keeping the tick's own time makes getCurrentTime follow feed time once ticks arrive.
    lastTime = tick.getTime();
    float p = tick.getPrice();
    set("lastPrice", lastPrice, lastPrice = p);
    // Bid and ask change only when the tick carries a positive value, so a trade-only tick keeps
    // the last quote. Java evaluates arguments left to right, so the old value is passed before
    // the assignment inside the call runs; the last-price update relies on the same order.
    if (tick.getBidPrice() > 0) set("bidPrice", bidPrice, bidPrice = tick.getBidPrice());
    if (tick.getAskPrice() > 0) set("askPrice", askPrice, askPrice = tick.getAskPrice());
    // high starts at 0, so the first positive price sets it.
    if (p > high) set("high", high, high = p);
    // low == 0 marks an unset low, so the first tick sets it and later ticks only lower it.
    if (low == 0 || p < low) set("low", low, low = p);
    // Tick listeners run after all property events of this tick.
    listeners.fire(l -> l.onTick(tick));
  }

  private void set(String name, float old, float value)
  {
    // Only real changes are fired, so a repeated price raises no event.
    if (old != value) changes.firePropertyChange(name, old, value);
  }

  @Override
  public String toString() { return "Ticker " + getSymbol(); }
}
