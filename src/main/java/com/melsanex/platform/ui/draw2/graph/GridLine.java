/*
 * A vertical grid line with an optional label, drawn down the panel. It orders by time alone, so a
 * sorted set holds one line per time, whatever the x or label.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Strokes;

import fonts.Fonts;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * A vertical line of the time axis's grid (start of a year, month, week or session, or a time of
 * day) at a time and its x. Lines order by time, so a set keeps one line per time.
 */
class GridLine implements Comparable<GridLine>
{
  String label;
  Color color;
  double x;
  long time;

  GridLine(String label, Color color, double x, long time)
  {
    this.label = label;
    this.color = color;
    this.x = x;
    this.time = time;
  }

  /** Draws the line down the panel's height, with its label (if any) at the top */
  void draw(FXGraphics2D g, Rectangle2D bounds)
  {
    g.setColor(color);
    g.setStroke(Strokes.GRID_LINE);
    g.drawLine(x, 0, x, bounds.getHeight());
    // Goes back to the solid stroke so that later drawing on g does not inherit the grid stroke.
    g.setStroke(Strokes.SOLID_LINE);
    // Null and empty labels both draw only the line.
    if (label == null || label.isEmpty()) return;
    g.setFont(Fonts.getAxisFont());
    // The label sits 2 pixels to the right of the line, with its baseline 12 pixels from the top.
    g.drawString(label, (float)(x + 2), 12f);
  }

  /**
   * Lines with equal times compare as 0 even when their x or label differ.
   */
  @Override
  public int compareTo(GridLine o) { return Long.compare(time, o.time); }
}
