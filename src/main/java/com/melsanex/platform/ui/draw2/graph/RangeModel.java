/*
 * Holds the price-range settings; Padding is an immutable pair of a tick count and an on/off flag.
 */
package com.melsanex.platform.ui.draw2.graph;

/** The price range a chart shows. */
public class RangeModel
{
  /** Room kept above and below the prices in the price-range scaling: a number of ticks, and whether it applies */
  public static class Padding
  {
    private final int ticks;
    private final boolean enabled;

    public Padding(int ticks, boolean enabled)
    {
      this.ticks = ticks;
      this.enabled = enabled;
    }

    public int getTicks() { return ticks; }
    public boolean isEnabled() { return enabled; }
  }
}
