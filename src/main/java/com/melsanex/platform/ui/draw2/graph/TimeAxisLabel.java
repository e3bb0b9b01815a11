/*
 * A label on the time axis marking an indicator's time, with an optional tag drawn above the axis.
 * Its text is the axis's formatting of the time and is rebuilt when the time changes. `x` is
 * computed separately by `updateX`, which must run after the axis scale changes and before `draw`.
 * `draw` centres both label and tag on `x` and returns early for labels outside the visible range.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.TagFactory;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import text.TextBlock;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/* Time label of an indicator on the time axis, with an optional tag above it */
class TimeAxisLabel {
  TimeAxis axis;
  String text;
  long time;
  IndicatorInfo indicator;

  /**
   * Until `updateX` runs, `x` is far to the left, so the range check in `draw` skips the label.
   */
  double x = -9999;
  TextBlock label;
  TextBlock tag;

  TimeAxisLabel(String text, long time, IndicatorInfo iInfo, TimeAxis owner) {
    this.time = time;
    this.indicator = iInfo;
    this.axis = owner;
    label = new TextBlock(axis.formatLabel(time), indicator.getTextStyle());
    if(indicator.isShowTag()) tag = TagFactory.createTag(indicator.getTag(), indicator.getTagStyle());
  }

  long getTime() {
    return time;
  }

  void setTime(long time) {
    // The same time keeps the existing label. `x` is not recomputed here, so `updateX` must
    // follow.
    if(time == this.time) return;
    this.time = time;
    label = new TextBlock(axis.formatLabel(this.time), indicator.getTextStyle());
  }

  void updateX() {
    x = axis.timeToX(time);
  }

  void draw(FXGraphics2D gc) {
    if(!indicator.isShowLabel()) return;
    Rectangle2D r2 = axis.bounds;
    // `l` is the left edge of a label centred on `x`, shifted one pixel left. For x = 100 and
    // width 40, l = 79.
    double l = this.x - label.getWidth()/2 - 1;
    if(l > r2.getMaxX()) return;
    if(l+label.getWidth()+4 <= 0) return;
    int h = label.getHeight();
    // The label is centred vertically in the axis bounds, and its background extends 3 pixels at
    // the sides and 2 at top and bottom.
    double y = r2.getY()+(r2.getHeight() - h)/2;

    Color c = indicator.getLabelColor();
    if(c != null) {
      gc.setColor(c);
      gc.fill(UIUtil.createRoundRect(l-3, y-2, label.getWidth()+6, h+4));
    }
    label.draw(gc, l, y);
    if(indicator.isShowTag()) {
      int tagHeight = tag.getHeight();
      double tagWidth = tag.getWidth();
      // The tag box ends 2 pixels above the axis top, and the tag text sits 2 pixels higher inside
      // it.
      y = r2.getY() - 2;
      l = x - tagWidth/2 - 1;
      c = indicator.getTagBgColor();
      if(c != null) {
        gc.setColor(c);
        gc.fill(UIUtil.createRoundRect(l-3, y-tagHeight-4, tagWidth+6, tagHeight+4));
      }
      tag.draw(gc, l, y-tagHeight-2);
    }
  }


}
