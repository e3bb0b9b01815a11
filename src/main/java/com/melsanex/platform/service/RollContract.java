/*
 * Wraps a contract instrument for roll work and names it by the instrument's key, the name that
 * RollEvent and RollDateSeries match on.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

/** A contract of a future in the roll of the series. */
public class RollContract
{
  private final MWInstrument instrument;

  public RollContract(MWInstrument instrument) { this.instrument = instrument; }

  public MWInstrument getInstrument() { return instrument; }
  /**
   * Two contracts with the same key count as one contract in a RollDateSeries.
   */
  public String getName() { return instrument.getKey(); }
}
