/*
 * Measures a string once in a TextStyle and draws it so that the given y is the text's top rather
 * than its baseline.
 */
package text;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.sdk.common.TextStyle;

import java.awt.geom.Point2D;

/** A line of text laid out in a style, measured once and drawn at its top left corner. */
public class TextBlock
{
  private final String text;
  private final TextStyle style;
  private final double width;

  public TextBlock(String text, TextStyle style)
  {
    // Null text becomes empty, so the width is 0 and draw paints nothing visible.
    this.text = text == null ? "" : text;
    this.style = style;
    this.width = style.getFontMetrics().stringWidth(this.text);
  }

  public String getText() { return text; }
  public TextStyle getStyle() { return style; }
  public double getWidth() { return width; }
  public int getHeight() { return style.getHeight(); }

  /** Draws the text with its top left corner at x, y, in the style's color or else the current one */
  public void draw(FXGraphics2D g, double x, double y)
  {
    g.setFont(style.getFont());
    if (style.getColor() != null) g.setColor(style.getColor());
    // The baseline is y plus the ascent: at y 40 with an ascent of 12, the text sits on 52. The
    // font and any color set here stay on g after the call.
    g.drawString(text, (float)x, (float)(y + style.getFontMetrics().getAscent()));
  }

  public void draw(FXGraphics2D g, Point2D topLeft) { draw(g, topLeft.getX(), topLeft.getY()); }
}
