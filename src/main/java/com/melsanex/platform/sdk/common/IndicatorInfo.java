/*
 * Bundles the display settings of one axis indicator. The line always uses the dashed stroke, the
 * label is always shown and outlined, and the tag appears only when one was given. The line, label
 * and tag colors all come from the one color, and the tag background is a darker shade of it.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.Strokes;

import fonts.Fonts;

import java.awt.Color;
import java.awt.Stroke;

/**
 * A value marked on a chart's axis (the last price, the midpoint, the average entry, the
 * crosshair): its id, whether it is shown, its line and its label. The label and the tag are
 * filled with the indicator's color and written in white.
 */
public class IndicatorInfo
{
  private final String id;
  private final Color color;
  private final boolean enabled, showLine, top;
  private final String tag;
  private final TextStyle textStyle;

  /**
   * @param id the ticker value it shows ("last", "midpoint", "avgEntry", or a ticker property name)
   * @param tag a short name drawn beside the label, or null for none
   * @param top is the label drawn over the other labels
   */
  public IndicatorInfo(String id, String tag, Color color, boolean enabled, boolean showLine, boolean top)
  {
    this.id = id;
    this.tag = tag;
    this.color = color;
    this.enabled = enabled;
    this.showLine = showLine;
    this.top = top;
    // Built once per indicator and returned for both the label and the tag text.
    this.textStyle = new TextStyle(Fonts.getAxisFont(), Color.WHITE);
  }

  public String getId() { return id; }
  public boolean isEnabled() { return enabled; }
  public boolean isTop() { return top; }

  public boolean isShowLine() { return showLine; }
  public Color getLineColor() { return color; }
  public Stroke getLineStroke() { return Strokes.DASH_LINE; }

  /**
   * Fixed to true, unlike the line, which follows showLine.
   */
  public boolean isShowLabel() { return true; }
  public Color getLabelColor() { return color; }
  public TextStyle getTextStyle() { return textStyle; }
  /** Is the label outlined in a darker shade of its fill */
  public boolean isOutlineEnabled() { return true; }

  public boolean isShowTag() { return tag != null; }
  public String getTag() { return tag; }
  public TextStyle getTagStyle() { return textStyle; }
  public Color getTagBgColor() { return color.darker(); }
}
