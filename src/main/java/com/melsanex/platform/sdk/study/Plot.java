/*
 * Exposes a study plot's axis settings: insets taken from the PlotSettings margins, plus the
 * minimum tick and the K/M flag given at construction.
 */
package com.melsanex.platform.sdk.study;

import settings.PlotSettings;

/** How a study's values are shown on a value axis: its margins, step and number format. */
public class Plot
{
  private final PlotSettings settings;
  private final Number minTick;
  private final boolean formatMK;

  public Plot(PlotSettings settings, Number minTick, boolean formatMK)
  {
    this.settings = settings;
    this.minTick = minTick;
    this.formatMK = formatMK;
  }

  /**
   * Read from the settings on each call, so later changes to the PlotSettings show here.
   */
  public int getTopInsetPixels() { return settings.getTopMargin(); }
  public int getBottomInsetPixels() { return settings.getBottomMargin(); }

  /** The smallest step between two values */
  public Number getMinTick() { return minTick; }

  /** Are large values written with K (thousands) and M (millions) */
  public boolean isFormatMK() { return formatMK; }
}
