package com.melsanex.platform.common.themes;

import java.awt.Color;

/** The colors of the bars: up, down and unchanged. */
public class BarTheme
{
  private static final BarTheme theme = new BarTheme();

  public static BarTheme getTheme() { return theme; }

  public Color getBarUp() { return new Color(38, 166, 154); }
  public Color getBarDown() { return new Color(239, 83, 80); }
  public Color getBarNeutral() { return new Color(160, 160, 160); }
}
