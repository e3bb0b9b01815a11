/*
 * Gathers static helpers for shapes, colors, off-screen font measuring and getting work onto the
 * JavaFX thread. invokeLater always queues and falls back to running in place when the toolkit is
 * down. runLater runs in place when already on the FX thread and otherwise defers to invokeLater.
 */
package com.melsanex.common.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javafx.application.Platform;

/** Shapes, colors, fonts and threads of the user interface. */
public class UIUtil
{
  /**
   * A 1 by 1 off-screen image supplies a Graphics2D for measuring text without any window. It is
   * shared, so every use locks it.
   */
  private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  public static Rectangle2D createRect(double x, double y, double w, double h) { return new Rectangle2D.Double(x, y, w, h); }

  /** A rectangle with corners rounded by 4 pixels */
  public static Shape createRoundRect(double x, double y, double w, double h) { return new RoundRectangle2D.Double(x, y, w, h, 4, 4); }

  /** The rectangle between the corners x1, y1 and x2, y2, its corners rounded by arc pixels */
  public static Shape createRoundRect(double x1, double y1, double x2, double y2, double arc)
  {
    // min and abs accept the corners in either order: (10, 20) and (4, 5) give x 4, y 5, width 6,
    // height 15.
    return new RoundRectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2-x1), Math.abs(y2-y1), arc, arc);
  }

  public static Point2D point(double x, double y) { return new Point2D.Double(x, y); }

  /** Black with the given alpha (0 to 255): a shade laid over the chart */
  public static Color getAlphaColor(int alpha) { return new Color(0, 0, 0, alpha); }

  /** The metrics of the font, measured without a screen */
  public static FontMetrics getFontMetrics(Font font)
  {
    // The lock keeps concurrent callers from using the shared graphics at the same time.
    synchronized (measure) { return measure.getFontMetrics(font); }
  }

  /** Runs the task later on the JavaFX thread; at once when the toolkit is not running */
  public static void invokeLater(Runnable r)
  {
    try {
      Platform.runLater(r);
    } catch (IllegalStateException e) {
      // Platform.runLater throws IllegalStateException when the toolkit is not initialized, so
      // here the task runs on the caller's thread instead.
      r.run();
    }
  }

  /** Runs the task on the JavaFX thread: at once when called there */
  public static void runLater(Runnable r)
  {
    // On the FX thread the task finishes before this returns. From any other thread it only
    // queues.
    if (Platform.isFxApplicationThread()) r.run();
    else invokeLater(r);
  }
}
