/*
 * Stores the book as immutable PositionSummary values in a concurrent map keyed by account id and
 * instrument key, replacing the value on every fill. A position that comes back to zero is
 * removed, not stored with zero quantity.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.util.ListenerList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The position book: the open position per account and instrument, built from fills. Listeners are
 * told after each change.
 */
public class Positions
{
  private static final Map<String, PositionSummary> positions = new ConcurrentHashMap<>();
  private static final ListenerList<Runnable> listeners = new ListenerList<>();

  private static String key(MWInstrument instrument, Account account) { return account.getId() + "/" + instrument.getKey(); }

  /** The open position, or null when the account is flat in the instrument */
  public static PositionSummary getSummary(MWInstrument instrument, Account account)
  {
    return positions.get(key(instrument, account));
  }

  /**
   * Books a fill of the signed quantity (negative sells) at the price. Adding to a position averages
   * the entry price; reducing it keeps the entry price; crossing zero opens the rest at the price.
   */
  public static void addFill(Account account, MWInstrument instrument, int quantity, double price)
  {
    // compute applies the update atomically per key, so two fills on the same position cannot
    // overwrite each other.
    positions.compute(key(instrument, account), (k, p) -> {
      int q = p == null ? 0 : p.getQuantity();
      double avg = p == null ? 0 : p.getAvgPrice();
      int nq = q + quantity;
      if (nq == 0) return null;
      // A fill from flat, or one that crosses zero, starts a new position at the fill price.
      if (q == 0 || Integer.signum(nq) != Integer.signum(q)) return new PositionSummary(nq, price);
      if (Math.abs(nq) < Math.abs(q)) return new PositionSummary(nq, avg);
      // Example: long 10 at 100 plus a buy of 5 at 106 gives 15 at (1000 + 530) / 15 = 102;
      // selling 4 then leaves 11, still at 102; selling 13 of those crosses to short 2 at the sell
      // price.
      return new PositionSummary(nq, (avg * q + price * quantity) / nq);
    });
    // Listeners run after the map is updated and outside compute; they get no arguments and must
    // read the book themselves.
    listeners.fire(Runnable::run);
  }

  public static void addListener(Runnable l) { listeners.add(l); }
  public static void removeListener(Runnable l) { listeners.remove(l); }
}
