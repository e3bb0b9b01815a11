/*
 * A named time marker drawn as a box on the time axis: draw measures the name, centres a box on
 * the time's pixel and records the box's edges. contains tests against those recorded edges, so
 * hit tests follow the last draw; before the first draw left is 0 and right is -1, and nothing
 * matches.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;

import fonts.Fonts;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

/** A named marker on the time axis at a time: a box holding the name, centred on the time's pixel. */
class AxisOverlay
{
  private final TimeAxis2 axis;
  private final String name;
  private long time;
  private Paint background, linePaint, textPaint;
  private Font font;
  /** The box's left and right edge where it was last drawn */
  private int left, right = -1;

  AxisOverlay(TimeAxis2 axis, String name, long time, Paint background, Paint linePaint, Paint textPaint)
  {
    this.axis = axis;
    this.name = name;
    this.time = time;
    this.background = background;
    this.linePaint = linePaint;
    this.textPaint = textPaint;
  }

  String getName() { return name; }
  void setTime(long time) { this.time = time; }
  void setBackground(Paint p) { background = p; }
  void setLinePaint(Paint p) { linePaint = p; }
  void setTextPaint(Paint p) { textPaint = p; }
  /** The font of the name; null for the axis font */
  void setFont(Font font) { this.font = font; }

  /** Is x on the box as last drawn */
  boolean contains(int x) { return x >= left && x <= right; }

  /** Draws the box on the axis strip */
  void draw(Graphics2D g, Rectangle bounds)
  {
    Font f = font != null ? font : Fonts.getAxisFont();
    FontMetrics fm = UIUtil.getFontMetrics(f);
    // Four pixels of padding on each side of the name, so a 40-pixel name makes a 48-pixel box.
    int w = fm.stringWidth(name) + 8;
    int x = (int)axis.pixelForTime(time);
    // Centred on x: at x 200 with width 48, left is 176 and right is 224.
    left = x - w/2;
    right = left + w;
    g.setPaint(background);
    g.fillRect(left, bounds.y, w, bounds.height);
    g.setPaint(linePaint);
    // The outline is one pixel shorter than the fill, so its bottom edge stays inside the strip.
    g.drawRect(left, bounds.y, w, bounds.height - 1);
    g.setPaint(textPaint);
    g.setFont(f);
    // The text starts inside the left padding, and its baseline is set so the ascent and descent
    // sit evenly around the middle of the strip.
    g.drawString(name, left + 4, bounds.y + (bounds.height + fm.getAscent() - fm.getDescent())/2);
  }
}
