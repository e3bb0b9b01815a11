/*
 * Default factories for geometry, colors, text styles and text blocks, so classes that draw charts
 * can mix them in without helpers of their own. Each call builds a new object.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.common.TextStyle;

import text.TextBlock;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Shapes, colors and text layouts for the objects that draw parts of a chart. */
public interface DrawHelper
{
  default Rectangle2D rect(double x, double y, double w, double h) { return new Rectangle2D.Double(x, y, w, h); }
  default Point2D point(double x, double y) { return new Point2D.Double(x, y); }
  /**
   * A rectangle is already a Shape, so it is returned as it is.
   */
  default Shape toShape(Rectangle2D r) { return r; }
  /** An opaque gray of the given level, 0 (black) to 255 (white) */
  default Color gray(int level) { return new Color(level, level, level); }
  /**
   * Like gray, with alpha from 0 (transparent) to 255 (opaque).
   */
  default Color grayAlpha(int level, int alpha) { return new Color(level, level, level, alpha); }
  default TextStyle createStyle(Font font, Color color) { return new TextStyle(font).withColor(color); }
  /** The laid-out text, measured so it can be placed before it is drawn */
  default TextBlock createText(String text, TextStyle style) { return new TextBlock(text, style); }
}
