/*
 * A check that the price axis runs to decide when a pan ends.
 */
package com.melsanex.platform.ui.draw2.graph;

/** A test on the price axis that ends a pan once it holds. */
public interface PriceCondition
{
  boolean check();
}
