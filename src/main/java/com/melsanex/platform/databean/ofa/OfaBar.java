/*
 * Bar contract for order flow: the ticks it kept, and the DataPoint a model makes from them for an
 * instrument.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.MWInstrument;

/** A bar that keeps the ticks it was built from, for order-flow analysis. */
public interface OfaBar {
  /** The bar's order flow as the model shows it */
  DataPoint getDataPoint(MWInstrument instrument, OfaModel model);
  TickBuffer getTickBuffer();
}
