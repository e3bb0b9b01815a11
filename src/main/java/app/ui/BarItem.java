/*
 * One price bar placed at screen position x on a graph. The bar type and the value axis are fixed
 * from the graph at construction, and a pixel width is derived from the view. Open and close are
 * mapped to screen points through that axis. Subclasses do the drawing.
 */
package app.ui;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.ui.draw2.graph.Graph;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;
import com.melsanex.platform.ui.draw2.graph.VerticalAxis;

import java.awt.Color;
import java.awt.geom.Point2D;

public class BarItem extends FigureBase {
  protected final Bar bar;
  protected final VerticalAxis scale;
  protected final BarType barType;
  protected final double x;
  protected Color color;
  protected final double barWidth;

  public BarItem(Graph graph, Bar bar, double x) {
    super(graph);
    AxisConfig view = graph.getView();
    this.x = x;
    this.bar = bar;
    this.barType = view.getBarType();
    this.scale = graph.getValueAxis();
    // Width is the label size minus 2, at least 1. Above 8 the minimum spacing is subtracted if at
    // least 4 remains; otherwise the width is 9. For example, label 20 with spacing 5 gives 13,
    // and label 12 with spacing 8 gives 9.
    double w = view.getLabelSize() - 2;
    if (w < 1) w = 1;
    if (w > 8) {
      if (w - view.getMinBarSpacing() >= 4)
        w -= view.getMinBarSpacing();
      else
        w = 9;
    }
    barWidth = w;
  }

  public Bar getBar() {
    return bar;
  }

  public Color getColor() {
    // An explicit color wins. Otherwise the theme's up, down or neutral color is chosen by
    // comparing close to open, and subclass overrides of those values apply.
    if (color != null) return color;
    BarTheme theme = ((Graph) getArea()).getView().getBarTheme();
    if (getClose() > getOpen())
      return theme.getBarUp();
    else if (getClose() < getOpen())
      return theme.getBarDown();
    else
      return theme.getBarNeutral();
  }

  public double getHigh() {
    return bar.getHigh();
  }

  public double getLow() {
    return bar.getLow();
  }

  public double getOpen() {
    return bar.getOpen();
  }

  public double getClose() {
    return bar.getClose();
  }

  public Point2D getOpenPoint() {
    return UIUtil.point(x, scale.valueToY(getOpen()));
  }

  public Point2D getClosePoint() {
    return UIUtil.point(x, scale.valueToY(getClose()));
  }
}
