/*
 * Immutable pair of a depth switch and a depth, built by OfaConfig.getBarConfig from the shared
 * settings.
 */
package com.melsanex.platform.databean.ofa;

/** The order-flow settings of a bar series: whether bars keep the depth of their ticks, and how deep. */
public class BarConfig
{
  private final boolean depthEnabled;
  private final int depth;

  public BarConfig(boolean depthEnabled, int depth)
  {
    this.depthEnabled = depthEnabled;
    this.depth = depth;
  }

  public boolean isDepthEnabled() { return depthEnabled; }
  public int getDepth() { return depth; }
}
