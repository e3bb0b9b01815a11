/*
 * Draws the chart's in-chart button icons as vector shapes. Each constant scales the graphics from
 * its design grid to the requested box, strokes or fills a few shapes, and restores the caller's
 * transform afterward.
 */
package com.melsanex.common;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.ui.util.FXIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class Enums
{
  /** Icons of the buttons drawn inside a chart; each is drawn on a 24 by 24 design grid */
  public enum Icon implements FXIcon
  {
    /** Two panes pulled apart: the studies leave their tabs and stack again */
    UNGROUP_STUDIES,
    /** Three dots: more tabs than fit */
    SEPARATOR;

    @Override
    public void draw(FXGraphics2D g, double w, double h, int size)
    {
      // The transform is saved so the scaling below does not leak into the caller's later drawing.
      AffineTransform old = g.getTransform();
      // Grid coordinates map onto the box. With size 24 and a 12 by 12 box, both scales are 0.5,
      // so the point (12, 12) lands at (6, 6).
      g.scale(w / size, h / size);
      g.setColor(new Color(220, 220, 220));
      g.setStroke(new BasicStroke(1.5f));
      try
      {
        switch (this)
        {
          case UNGROUP_STUDIES -> {
            // Two 16 by 6 bars, at rows 4 to 10 and 14 to 20, are joined by a short vertical line
            // at x 12 that spans the gap between them.
            g.draw(new Rectangle2D.Double(4, 4, 16, 6));
            g.draw(new Rectangle2D.Double(4, 14, 16, 6));
            g.draw(new Line2D.Double(12, 10, 12, 14));
          }
          case SEPARATOR -> {
            // Three 3-wide dots sit at x 5, 11 and 17 and span y 10.5 to 13.5, so they are
            // centered on row 12 of the grid.
            for (int i = 0; i < 3; i++) g.fill(new Ellipse2D.Double(5 + i * 6, 10.5, 3, 3));
          }
        }
      }
      finally
      {
        // Runs in finally, so the transform is restored even when a draw call throws.
        g.setTransform(old);
      }
    }
  }
}
