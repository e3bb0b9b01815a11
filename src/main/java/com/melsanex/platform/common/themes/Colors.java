/*
 * Static color constants; black and white come from java.awt.Color, and blue is its own RGB value.
 */
package com.melsanex.platform.common.themes;

import java.awt.Color;

/** Named colors of the chart's text and marks. */
public class Colors
{
  public static final Color black = Color.BLACK;
  public static final Color white = Color.WHITE;
  public static final Color blue = new Color(66, 133, 244);
}
