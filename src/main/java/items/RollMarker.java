/*
 * Immutable settings of the roll-over marker, fixed at construction.
 */
package items;

import java.awt.Color;

/** A triangle marking a futures roll-over at the top or bottom of the chart. */
public class RollMarker
{
  private final boolean enabled;
  private final Color color;
  /**
   * Not checked here, so a zero or negative size reaches whatever draws the triangle.
   */
  private final int size;

  public RollMarker(boolean enabled, Color color, int size)
  {
    this.enabled = enabled;
    this.color = color;
    this.size = size;
  }

  public boolean isEnabled() { return enabled; }
  public Color getColor() { return color; }
  /** The height of the triangle in pixels */
  public int getSize() { return size; }
}
