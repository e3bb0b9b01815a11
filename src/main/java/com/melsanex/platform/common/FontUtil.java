package com.melsanex.platform.common;

import fonts.Fonts;

import java.awt.Font;

/** The fonts of the user interface around the charts. */
public class FontUtil
{
  /** The plain font of controls such as tabs: the chart's label font */
  public static Font getDefaultFont() { return Fonts.getLabelFont(); }
}
