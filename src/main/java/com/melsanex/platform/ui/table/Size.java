/*
 * An immutable width and height with value equality, usable as a map key.
 */
package com.melsanex.platform.ui.table;

/** A width and a height; two sizes are equal when both are. */
public class Size
{
  private final double width, height;

  public Size(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public double getWidth() { return width; }
  public double getHeight() { return height; }

  @Override
  public boolean equals(Object o)
  {
    // Compared with ==, so the doubles must match exactly: 0.1+0.2 and 0.3 are not equal.
    return o instanceof Size s && s.width == width && s.height == height;
  }

  @Override
  public int hashCode() { return Double.hashCode(width) * 31 + Double.hashCode(height); }

  @Override
  public String toString() { return width + "x" + height; }
}
