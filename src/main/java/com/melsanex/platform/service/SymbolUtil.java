/*
 * Walks a future's contract list, taken either from the future or from a contract's underlying, to
 * pick the contracts that a roll covers and the contract that follows a given one.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

/** The contracts of futures, from the instrument definitions (each future lists its contracts, nearest expiry first). */
public class SymbolUtil
{
  /** The contracts of the future of the instrument (the future itself or one of its contracts) */
  private static List<MWInstrument> series(MWInstrument inst)
  {
    // A contract has an underlying and reads its future's list; an instrument without one is
    // treated as the future itself.
    return inst.getUnderlying()!=null ? inst.getUnderlying().getContracts() : inst.getContracts();
  }

  /**
   * The contracts up to the front one at the time now, newest first, leaving out those that expire
   * after expiryEOD. A time of 0 or less sets no limit.
   */
  public static List<RollContract> getContracts(MWInstrument inst, long now, long expiryEOD)
  {
    List<RollContract> list = new ArrayList<>();
    for (MWInstrument c : series(inst)) {
      // With the list in expiry order, the first contract past the limit ends the walk, since
      // every later one expires later still.
      if (expiryEOD > 0 && c.getExpiryEOD() > expiryEOD) break;
      // addFirst reverses the order, so the result starts with the newest contract taken.
      list.addFirst(new RollContract(c));
      // The contract is added before this check, so the first one still alive at now (the front
      // contract) is the last one included: with expiries on days 5, 10 and 15 and now at day 7,
      // the result is 10, 5.
      if (now > 0 && c.getExpiryEOD() >= now) break;
    }
    return list;
  }

  /** The contract after this one, or null; without includeExpired the first after it that has not expired */
  public static MWInstrument getNextContract(MWInstrument inst, boolean includeExpired)
  {
    List<MWInstrument> cs = series(inst);
    // indexOf gives -1 for an instrument that is not in the list, so i starts at 0 and the i > 0
    // test stops the loop at once, returning null instead of the first contract.
    for (int i = cs.indexOf(inst) + 1; i > 0 && i < cs.size(); i++)
      if (includeExpired || !cs.get(i).isExpired()) return cs.get(i);
    return null;
  }

  /** The instrument of an expired contract: the definitions keep it, and the feed its data, under its own symbol */
  public static MWInstrument getExpiredContract(MWInstrument inst) { return inst; }

  /** Has the instrument no roll method */
  public static boolean isNonRolling(MWInstrument inst) { return inst.getRollMethod(null)==RollMethod.NONE; }
}
