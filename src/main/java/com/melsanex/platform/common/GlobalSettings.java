/*
 * Holds the single ChartSettings instance that every chart starts from; it is shared, so a chart
 * must clone it before changing it.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.databean.ChartSettings;

/** The settings shared by every chart. */
public class GlobalSettings
{
  private static final ChartSettings defaultChartSettings = new ChartSettings();

  /** The default chart settings; a chart clones them */
  public static ChartSettings getDefaultChartSettings() { return defaultChartSettings; }
}
