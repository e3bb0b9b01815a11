/*
 * Carries a computed roll date with its close difference and ratio.
 */
package com.melsanex.platform.service;

/**
 * The roll date of a contract, with the close difference (next minus current) and ratio (next over
 * current) of the two contracts on that day. Without bars of both the difference is 0 and the ratio 1.
 */
public class RollResult
{
  public long date;
  public float diff;
  public float ratio;

  /**
   * A date alone gets difference 0 and ratio 1, which leave a price unchanged whether added or
   * multiplied.
   */
  public RollResult(long date) { this(date, 0, 1); }

  public RollResult(long date, float diff, float ratio)
  {
    this.date = date;
    this.diff = diff;
    this.ratio = ratio;
  }
}
