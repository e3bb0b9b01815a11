/*
 * Builds closed outlines for chart value labels; both shapes add 4 pixels to the width and use
 * half the height for the point.
 */
package com.melsanex.common.util;

import java.awt.geom.Path2D;

/** Outlines of the value labels drawn on a chart. */
public class PathUtil
{
  /** A label inside the plot: a box whose right end points right, toward the value axis */
  public static Path2D createGraphLabelPath(double x, double y, double w, double h)
  {
    Path2D p = new Path2D.Double();
    p.moveTo(x, y);
    // With x 10, y 20, w 30 and h 12, the box runs to 44 and the point sits at 50, 26.
    p.lineTo(x + w + 4, y);
    p.lineTo(x + w + 4 + h / 2, y + h / 2);
    p.lineTo(x + w + 4, y + h);
    p.lineTo(x, y + h);
    p.closePath();
    return p;
  }

  /** A label on the value axis: a box whose left end points left, at the value's line */
  public static Path2D createAxisLabelPath(double x, double y, double w, double h)
  {
    Path2D p = new Path2D.Double();
    // The tip lies half the height left of x, at the middle height: x 10, y 20 and h 12 put it at
    // 4, 26.
    p.moveTo(x - h / 2, y + h / 2);
    p.lineTo(x, y);
    p.lineTo(x + w + 4, y);
    p.lineTo(x + w + 4, y + h);
    p.lineTo(x, y + h);
    p.closePath();
    return p;
  }
}
