/*
 * Extends the JFree JavaFX Graphics2D bridge with double-precision line and rectangle calls. Each
 * one wraps its coordinates in a Java2D shape and passes it to draw or fill, avoiding the integer
 * drawLine and fillRect of Graphics2D.
 */
package com.melsanex.common.ui.util;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.canvas.GraphicsContext;

/**
 * The chart's drawing surface: Java2D calls rendered onto a JavaFX canvas, with the
 * double-precision line and rectangle calls the charts make.
 */
public class FXGraphics2D extends org.jfree.fx.FXGraphics2D
{
  public FXGraphics2D(GraphicsContext gc)
  {
    super(gc);
  }

  public void drawLine(double x1, double y1, double x2, double y2)
  {
    // Coordinates stay doubles all the way, so half-pixel positions are not rounded as they would
    // be by the int overload.
    draw(new Line2D.Double(x1, y1, x2, y2));
  }

  /** The same as drawLine, under the canvas's own name */
  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    drawLine(x1, y1, x2, y2);
  }

  public void fillRect(double x, double y, double w, double h)
  {
    fill(new Rectangle2D.Double(x, y, w, h));
  }

  /**
   * An alias of fillRect with identical arguments.
   */
  public void fillRectangle(double x, double y, double w, double h)
  {
    fillRect(x, y, w, h);
  }
}
