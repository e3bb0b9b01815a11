/*
 * Shared stroke constants, all one pixel wide except SOLID_LINE7; the dashed strokes alternate 4
 * on and 4 off, and the grid stroke 1 on and 3 off, both starting at phase 0.
 */
package com.melsanex.platform.common;

import java.awt.BasicStroke;
import java.awt.Stroke;

/** The strokes of the chart's lines. */
public class Strokes
{
  public static final Stroke SOLID_LINE = new BasicStroke(1f);
  public static final Stroke DASH_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f);
  /** Grid lines: thin and dotted */
  public static final Stroke GRID_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {1f, 3f}, 0f);
  /** A wide solid line, for a highlighted pane separator */
  public static final Stroke SOLID_LINE7 = new BasicStroke(7f);
}
