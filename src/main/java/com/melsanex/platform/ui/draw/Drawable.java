/*
 * The contract between a drawing object and the canvas that hosts it: the host sizes it and calls
 * draw, while repaint and redraw reach the host through the update listeners. The drawing helpers
 * come from DrawHelper, with a few label, box and color helpers added on top.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.sdk.common.TextStyle;

import text.TextBlock;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;


/**
 * What a host canvas shows. The host calls onResize and draw(g), and registers a Runnable among the
 * update listeners; redraw() runs them, so the host draws again.
 */
public interface Drawable extends DrawHelper
{
  void draw(FXGraphics2D g);
  void onResize(double width, double height);
  /** Asks for a redraw soon; several requests may be merged into one */
  void repaint();
  /**
   * A raw list; redraw treats its entries as Runnables, so anything else added here fails with a
   * cast error when redraw fires.
   */
  ListenerList getUpdateListeners();
  boolean isDestroyed();

  /** Tells the host to draw again now */
  default void redraw() { ((ListenerList<Runnable>)getUpdateListeners()).fire(Runnable::run); }

  /** Runs the task on the JavaFX thread; without a started toolkit it runs at once */
  default void invokeLater(Runnable task) { com.melsanex.common.ui.UIUtil.invokeLater(task); }

  /**
   * Read from the system clock, as TradingCalendar's time is.
   */
  default long nowMillis() { return System.currentTimeMillis(); }
  /** A light text, for a label drawn on a dark box */
  default TextBlock createLabel(String text, Font font) { return createText(text, new TextStyle(font, gray(200))); }
  /**
   * The same as point, just as createRect below is the same as rect.
   */
  default Point2D createPoint(double x, double y) { return point(x, y); }
  default Rectangle2D createRect(double x, double y, double w, double h) { return rect(x, y, w, h); }
  /** A box with rounded corners */
  default Shape createBox(double x, double y, double w, double h) { return new RoundRectangle2D.Double(x, y, w, h, 6, 6); }
  /**
   * Keeps the color's RGB and replaces its alpha, which runs from 0 to 255; the source alpha is
   * dropped.
   */
  default Color withAlpha(Color c, int alpha) { return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha); }
}
