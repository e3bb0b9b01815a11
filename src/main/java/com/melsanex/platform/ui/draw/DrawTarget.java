/*
 * The bounds of a drawing area and, from getSize, the plot rectangle inside them, so figures can
 * place themselves.
 */
package com.melsanex.platform.ui.draw;

import java.awt.geom.Rectangle2D;

/** An area of a chart that figures draw into: its bounds, and the plot rectangle inside them. */
public interface DrawTarget
{
  Rectangle2D getBounds();
  Rectangle2D getSize();
}
