/*
 * An immutable value object whose getters return exactly what the constructor received.
 */
package lines;

import java.awt.Color;
import java.awt.Stroke;

/** The style of a line drawn across the chart (grid and session lines): shown or not, label, color and stroke. */
public class ChartItem
{
  private final String label;
  private final Color color;
  private final Stroke stroke;
  /**
   * Because the object is immutable, showing or hiding a line means building a new ChartItem with
   * the same label, color and stroke.
   */
  private final boolean visible;

  public ChartItem(String label, Color color, Stroke stroke, boolean visible)
  {
    this.label = label;
    this.color = color;
    this.stroke = stroke;
    this.visible = visible;
  }

  public boolean isVisible() { return visible; }
  public String getLabel() { return label; }
  public Color getColor() { return color; }
  public Stroke getStroke() { return stroke; }
}
