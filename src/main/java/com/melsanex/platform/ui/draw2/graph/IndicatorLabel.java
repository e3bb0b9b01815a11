/*
 * Draws the value label of one indicator at the y pixel of its value: inside the graph near its
 * right edge, on the vertical axis, or both, each with an optional filled shape, an outline and a
 * tag. The text layout is built lazily from axis.formatTickValue(value) and cached. setValue and
 * invalidate drop it and record its width, and the cached label paths are kept when the new text
 * is as wide as the old. updatePixelY must run before draw, because draw places every shape from
 * pixelY.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.PathUtil;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.TextBlockFactory;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import text.TextBlock;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

class IndicatorLabel {
    String text;
    IndicatorInfo info;
    double value;
    /**
     * Placeholder position used until updatePixelY stores a real one.
     */
    double pixelY = -9999;
    /**
     * The width of the last discarded text layout, or -1 when there was none.
     */
    double discardedWidth = -1;
    Path2D labelPath, sidePath;
    TextBlock textLayout, tagLayout;
    VerticalAxis axis;

    IndicatorLabel(String text, double value, IndicatorInfo info, VerticalAxis axis) {
        this.text = text;
        this.value = value;
        this.info = info;
        this.axis = axis;
        // The tag text does not depend on value, so its layout is built once here and never
        // rebuilt.
        if(info.isShowTag()) this.tagLayout = TextBlockFactory.create(info.getTag(), info.getTagStyle());
    }

    TextBlock getTextLayout() {
        if(textLayout != null) return textLayout;
        textLayout = TextBlockFactory.create(axis.formatTickValue(value), info.getTextStyle());
        // A rebuild with the same width keeps the cached paths; for example, going from "12.50" to
        // "12.75" with equal widths reuses them, while the first build, with discardedWidth -1,
        // clears them.
        if(discardedWidth != textLayout.getWidth()) labelPath = sidePath = null;
        return textLayout;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        // NaN never equals itself, so setting NaN always drops the cached layout.
        if(value == this.value) return;
        this.value = value;
        discardedWidth = textLayout == null ? -1 : textLayout.getWidth();
        textLayout = null;
    }

    public void invalidate() {
        // Records the old width before dropping the layout, so getTextLayout can decide whether
        // the cached paths still fit.
        discardedWidth = textLayout == null ? -1 : textLayout.getWidth();
        textLayout = null;
    }

    public boolean isInRange() {
        // Both ends are inclusive, and a NaN value is never in range.
        return value >= axis.getDisplayMin() && value <= axis.getDisplayMax();
    }

    public void updatePixelY() {
        // A NaN value leaves pixelY and the cached paths untouched, and an unchanged pixel keeps
        // the paths as well.
        if(Double.isNaN(value)) return;
        double pixelY = axis.valueToY(value);
        if(pixelY == this.pixelY) return;
        this.pixelY = pixelY;
        sidePath = labelPath = null;
    }

    public void draw(FXGraphics2D g, Rectangle2D graphBounds, Rectangle2D vaBounds) {
        // pixelY can only be NaN if axis.valueToY returned NaN for some value.
        if(Double.isNaN(value) || Double.isNaN(pixelY)) return; // Missing data so don't draw

        TextBlock textLayout = getTextLayout();
        int h = textLayout.getHeight();
        Color labelColor = IndicatorHome.getLabelColor(info);
        Color outlineColor = IndicatorHome.getOutlineColor(info);

        if(graphBounds != null) {
            // Only the text position is clamped into the axis height; the shape still uses the raw
            // pixelY. Example: h 14 and pixelY 3 give y = 3 + 7 - 1 = 9, below h + 2, so y becomes
            // 16.
            double y = pixelY + h / 2 - 1;
            if(y >= axis.getHeight()) y = axis.getHeight() - 4;
            if(y < h + 2) y = h + 2;
            g.translate(graphBounds.getX(), 0);

            // Puts the right end of the text 9 pixels short of graphBounds.getWidth() plus
            // graphBounds.getX().
            double x = graphBounds.getWidth() - textLayout.getWidth() - 9 + graphBounds.getX();
            if(info.isShowLabel()) {
                // The path is built once and reused until updatePixelY or a width change clears
                // it.
                if(labelPath == null) labelPath = PathUtil.createGraphLabelPath(x - 2, pixelY-h/2, textLayout.getWidth(), h+1);
                if(labelColor != null) {
                    g.setColor(labelColor);
                    g.fill(labelPath);
                }
                if(info.isOutlineEnabled()) {
                    g.setColor(outlineColor);
                    g.setStroke(Strokes.SOLID_LINE);
                    g.draw(labelPath);
                }
                textLayout.draw(g, x, y);
            }
            if(info.isShowTag()) {
                // The tag sits just past the right edge of the graph and uses the clamped y of the
                // text.
                x = graphBounds.getMaxX() + 1;
                h = tagLayout.getHeight();
                double w = tagLayout.getWidth();
                labelColor = info.getTagBgColor();
                if(labelColor != null) {
                    g.setColor(labelColor);
                    g.fill(UIUtil.createRoundRect(x, y - h/2 - 1, x + w + 6 + 1, y + h/2 + 1 + 1, 4 ));
                }
                tagLayout.draw(g, x + 3, y - h/2 + 1);
            }
            g.translate(-graphBounds.getX(), 0);
        }
        if(vaBounds != null) {
            double y = 0;
            double x = 9;
            // lb and ub are the top and bottom of the label; when it crosses the bottom edge of
            // vaBounds it moves up by the overflow, and when it crosses the top edge it moves
            // down. Example: maxY 400, pixelY 398, h 14 give lb 391, ub 406, so y is -6.
            double lb = pixelY - h / 2, ub = lb + h + 1;
            if(lb < vaBounds.getMaxY() && ub > vaBounds.getMaxY())
                y = vaBounds.getMaxY() - ub;
            else if(lb < vaBounds.getY() && ub > vaBounds.getY())
                y = vaBounds.getY() - lb;

            // This offset shifts the shape and the text together, and the translate at the end of
            // the block undoes it.
            g.translate(vaBounds.getX(), y);
            if(info.isShowLabel()) {
                Path2D lp = sidePath;
                if(lp == null) lp = sidePath = PathUtil.createAxisLabelPath(x-3, pixelY-h/2, textLayout.getWidth(), h + 1);
                if(labelColor != null) {
                    g.setColor(labelColor);
                    g.fill(lp);
                }
                if(info.isOutlineEnabled()) {
                    g.setColor(outlineColor);
                    g.setStroke(Strokes.SOLID_LINE);
                    g.draw(lp);
                }
                textLayout.draw(g, x-2, pixelY-h/2+1);
            }
            if(info.isShowTag()) {
                // The tag is right-aligned at x - 10, so it extends left from just before the axis
                // bounds.
                x -= 10;
                h = tagLayout.getHeight();
                double w = tagLayout.getWidth();
                labelColor = info.getTagBgColor();
                if(labelColor != null) {
                    g.setColor(labelColor);
                    g.fill(UIUtil.createRoundRect(x - w - 6 - 1, pixelY - h / 2 - 1, x, pixelY + h / 2 + 1 + 1, 4));
                }
                tagLayout.draw(g, x - w - 3 - 1, pixelY - h / 2);
            }
            g.translate(-vaBounds.getX(), -y);
        }
    }

}
