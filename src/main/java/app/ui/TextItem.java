/*
 * A text figure laid out as a TextBlock at a top-left anchor, optionally clipped to a maximum
 * width. setText and setLocation only flag a change; update rebuilds the block, height and bounds,
 * so draw shows those changes only after update has run.
 */
package app.ui;

import com.melsanex.common.Util;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;

import text.TextBlock;

import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Point2D;

public class TextItem extends FigureBase {
  private Point2D anchor = createPoint(0.0, 0.0);
  private TextBlock textBlock;
  private String text;
  private TextStyle textStyle;
  private int alignment;
  /**
   * A value of zero or below means no width limit.
   */
  private double maxWidth;
  private double height;

  public TextItem(DrawableArea area, String text, double maxWidth, Font font) {
    this(area, text, maxWidth, new TextStyle(font), -1);
  }

  public TextItem(DrawableArea area, String text, double maxWidth, TextStyle textStyle) {
    this(area, text, maxWidth, textStyle, -1);
  }

  public TextItem(DrawableArea area, String text, double maxWidth, TextStyle textStyle, int alignment) {
    super(area);
    this.text = text;
    this.maxWidth = maxWidth;
    this.alignment = alignment;
    this.textStyle = textStyle;
    changed = true;
    update();
  }

  public double getWidth() {
    // Example: a block 120 wide with maxWidth 80 reports 80; with maxWidth 0 it reports 120.
    return (maxWidth > 0) ? Math.min(textBlock.getWidth(), maxWidth) : textBlock.getWidth();
  }

  public double getHeight() {
    return height;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    if (this.text == text) return;
    this.text = text;
    changed = true;
  }

  @Override
  public void update() {
    if (!changed) return;
    textBlock = new TextBlock(text, textStyle);
    height = textBlock.getHeight();
    bounds = createRect(anchor.getX(), anchor.getY(), getWidth(), getHeight());
  }

  @Override
  public void draw(FXGraphics2D gc) {
    if (Util.isEmpty(text)) return;
    // Text wider than the limit is clipped to the bounds width plus 10 pixels below the text
    // height, and the previous clip is restored afterward.
    if (maxWidth > 0 && textBlock.getWidth() > maxWidth) {
      Shape clip = gc.getClip();
      gc.setClip(createRect(bounds.getX(), bounds.getY(), bounds.getWidth(), height + 10.0));
      textBlock.draw(gc, anchor);
      gc.setClip(clip);
    } else {
      textBlock.draw(gc, anchor);
    }
  }

  /** Places the text's top left corner */
  public void setLocation(double x, double y) {
    // The new anchor reaches the bounds and the drawing position only after the next update.
    anchor = createPoint(x, y);
    changed = true;
  }
}
