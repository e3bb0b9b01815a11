/*
 * A time-axis label that knows its centre x and text width. The constructor widens it by the axis
 * spacing to set its left and right reach, and draw clips it against the ends of the axis and
 * against the text of its neighbours.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;

import fonts.Fonts;

import java.awt.Color;

/**
 * A label of the time axis: its time and text, centred at x. left and right widen the text by
 * half the axis spacing on each side, so neighbouring labels keep that room between them. The
 * coordinates are relative to the axis and move when the axis scrolls.
 */
class TickLabel
{
  final TimeAxis axis;
  long time;
  String label;
  double x, width, left, right;

  TickLabel(TimeAxis axis, long time, String label, double x, double width)
  {
    this.axis = axis;
    this.time = time;
    this.label = label;
    this.x = x;
    this.width = width;
    double spacing = axis.context.getTimeAxisSettings().getAxisSpacing();
    // With x 100, width 40 and spacing 10, left is 75 and right is 125.
    left = x - width/2 - spacing/2;
    right = x + width/2 + spacing/2;
  }

  /**
   * Draws the tick mark (when drawTicks) and the text under it. Only text that lies wholly inside
   * the axis and clear of its neighbours' text is drawn.
   */
  void draw(FXGraphics2D g, Color color, double axisWidth, boolean drawTicks, TickLabel prev, TickLabel next)
  {
    // A label whose centre lies off the axis draws neither the tick nor the text.
    if (x < 0 || x > axisWidth) return;
    if (drawTicks)
    {
      g.setColor(color);
      g.drawLine(x, 0, x, 5);
    }
    // l and r are the bare text edges, without the spacing margins that left and right include.
    double l = x - width/2, r = l + width;
    if (l < 0 || r > axisWidth) return;
    // Overlap with neighbours is tested on text extents only: with prev at x 60 and width 40 (text
    // ending at 80), text starting at 78 is skipped.
    if (prev != null && prev.x + prev.width/2 > l) return;
    if (next != null && next.x - next.width/2 < r) return;
    g.setFont(Fonts.getAxisFont());
    g.setColor(axis.context.getChartTheme().AXIS_TEXT);
    // The baseline sits one font ascent below the 6-pixel tick band, so the top of the text is
    // near y 6.
    g.drawString(label, (float)l, (float)(6 + UIUtil.getFontMetrics(Fonts.getAxisFont()).getAscent()));
  }
}
