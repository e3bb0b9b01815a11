/*
 * Lets a drawn item report the rectangle it occupies.
 */
package com.melsanex.common.util;

import java.awt.geom.Rectangle2D;

/** Something drawn inside a rectangle of its own. */
public interface Bounded
{
  Rectangle2D getBounds();
}
