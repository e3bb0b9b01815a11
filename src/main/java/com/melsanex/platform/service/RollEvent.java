/*
 * An immutable record of one roll, keyed by contract name instead of the contract itself, so it
 * can be rebuilt from JSON where only the name is kept.
 */
package com.melsanex.platform.service;

/** The roll from a contract to the next: its date and the close difference and ratio on that day. */
public class RollEvent
{
  private final String name;
  private final long date;
  private final float diff;
  private final float ratio;

  public RollEvent(RollContract contract, long date, float diff, float ratio) { this(contract.getName(), date, diff, ratio); }

  /**
   * Package-private, so only code in the service package, such as RollDateSeries reading JSON, can
   * build an event from a bare name.
   */
  RollEvent(String name, long date, float diff, float ratio)
  {
    this.name = name;
    this.date = date;
    this.diff = diff;
    this.ratio = ratio;
  }

  /** The contract that rolls */
  public String getName() { return name; }
  public long getDate() { return date; }
  public float getDiff() { return diff; }
  public float getRatio() { return ratio; }
}
