/*
 * One shared instance holds the chart's colors as public final fields, which drawing code reads
 * directly. It also holds the IndicatorInfo used for the crosshair's labels on the axes.
 */
package com.melsanex.platform.common.themes;

import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;

/** The colors of a chart: a dark background with light axes and text. */
public class ChartTheme
{
  private static final ChartTheme theme = new ChartTheme();

  public final Color BACKGROUND = new Color(22, 26, 32);
  /** The axis lines and tick marks */
  public final Color AXIS_LINE = new Color(128, 132, 140);
  /** The second, fainter axis line of the INSIDE and OUTSIDE axis styles */
  public final Color AXIS_LINE2 = new Color(70, 74, 80);
  public final Color AXIS_TEXT = new Color(200, 204, 210);
  public final Color GRID_LINE = new Color(52, 58, 66);
  public final Color CHART_LABEL_TEXT = new Color(230, 230, 230);
  public final Color CROSS_HAIR = new Color(170, 170, 170);

  /**
   * One IndicatorInfo is made per theme and returned on every call, so all charts share it.
   */
  private final IndicatorInfo crossHairInd = new IndicatorInfo("__CROSSHAIR__", null, new Color(90, 96, 106), true, false, true);

  public static ChartTheme getTheme() { return theme; }

  /** Is the background a gradient (drawn by the chart) rather than the plain BACKGROUND */
  public boolean isGradient() { return false; }

  /** The crosshair's labels on the axes; the chart draws the crosshair's lines itself */
  public IndicatorInfo getCrossHairInd() { return crossHairInd; }
}
