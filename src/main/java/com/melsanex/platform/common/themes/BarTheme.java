/*
 * Supplies fixed bar colors through one shared instance; every getter returns the same static
 * final Color, so the theme cannot change at run time.
 */
package com.melsanex.platform.common.themes;

import java.awt.Color;

/** The colors of the bars: up, down and unchanged. */
public class BarTheme
{
  private static final BarTheme theme = new BarTheme();

  public static BarTheme getTheme() { return theme; }

  private static final Color UP = new Color(38, 166, 154), DOWN = new Color(239, 83, 80), NEUTRAL = new Color(160, 160, 160);

  public Color getBarUp() { return UP; }
  public Color getBarDown() { return DOWN; }
  public Color getBarNeutral() { return NEUTRAL; }
}
