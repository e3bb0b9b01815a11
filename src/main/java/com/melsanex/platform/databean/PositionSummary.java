/*
 * Holds one immutable snapshot of a position; Positions stores a new instance on every fill
 * instead of changing one.
 */
package com.melsanex.platform.databean;

/** The open position of an account in an instrument: its signed quantity and average entry price. */
public class PositionSummary
{
  private final int quantity;
  private final double avgPrice;

  public PositionSummary(int quantity, double avgPrice)
  {
    this.quantity = quantity;
    this.avgPrice = avgPrice;
  }

  /** Positive when long, negative when short */
  public int getQuantity() { return quantity; }
  public double getAvgPrice() { return avgPrice; }
}
