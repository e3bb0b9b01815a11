/*
 * Names the two values, from a fixed set, that a view shows for each price level; DataPoint reads
 * them.
 */
package com.melsanex.platform.databean.ofa;

/** An order-flow view: the value each price level of a bar shows first and second. */
public interface OfaModel {
  enum Value { VOLUME, DELTA, BID_VOLUME, ASK_VOLUME, TRADES }

  Value getPrimarySetting();
  Value getSecondarySetting();
}
