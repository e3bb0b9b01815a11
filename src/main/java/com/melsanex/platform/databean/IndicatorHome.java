/*
 * Derives both label colors from the IndicatorInfo, so the outline always follows the fill; a null
 * fill gives a null outline instead of failing on darker().
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;

/** The colors of an indicator's label on the value axis. */
public class IndicatorHome
{
  /** The label's fill */
  public static Color getLabelColor(IndicatorInfo info) { return info.getLabelColor(); }

  /** The label's outline: a darker shade of its fill */
  public static Color getOutlineColor(IndicatorInfo info)
  {
    Color c = getLabelColor(info);
    return c == null ? null : c.darker();
  }
}
