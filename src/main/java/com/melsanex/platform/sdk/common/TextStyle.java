/*
 * Pairs a font with an optional color, and measures text with metrics fetched on first use and
 * then cached.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import com.melsanex.common.ui.UIUtil;

/** How a text is drawn: its font and color, with the font's metrics for measuring it. */
public class TextStyle
{
  private final Font font;
  private final Color color;
  /**
   * Null until getFontMetrics first runs; styles made by withColor start without it and fetch
   * their own.
   */
  private FontMetrics metrics;

  /** A style without a color: its text is drawn in the current color */
  public TextStyle(Font font) { this(font, null); }

  public TextStyle(Font font, Color color)
  {
    this.font = font;
    this.color = color;
  }

  public Font getFont() { return font; }
  public Color getColor() { return color; }

  /** The same font in another color */
  public TextStyle withColor(Color color) { return new TextStyle(font, color); }

  public FontMetrics getFontMetrics()
  {
    if (metrics == null) metrics = UIUtil.getFontMetrics(font);
    return metrics;
  }

  /** The height of a line of text */
  public int getHeight() { return getFontMetrics().getHeight(); }
}
