/*
 * Holds the immutable paints and font of a time-axis overlay. The animating flag decides which of
 * the background and text paints fills which role.
 */
package style;

import com.melsanex.platform.sdk.common.FontInfo;

import java.awt.Paint;

/** The look of a time-axis overlay: line, background, text and font. While it animates, background and text swap. */
public class OverlayStyle
{
  private final Paint line, background, text;
  private final FontInfo fontInfo;

  public OverlayStyle(Paint line, Paint background, Paint text, FontInfo fontInfo)
  {
    this.line = line;
    this.background = background;
    this.text = text;
    this.fontInfo = fontInfo;
  }

  public Paint getLinePaint() { return line; }
  /**
   * With animating true, getBackground returns the text paint and getTextPaint returns the
   * background paint, inverting the colors.
   */
  public Paint getBackground(boolean animating) { return animating ? text : background; }
  public Paint getTextPaint(boolean animating) { return animating ? background : text; }
  public FontInfo getFontInfo() { return fontInfo; }
}
