/*
 * Draws a bar either as an OHLC line or as a candle body with wicks, depending on the bar type.
 * The high, low and open of renko and hybrid renko bars are adjusted according to the view's
 * settings. update caches the bounds and the open/close y positions, and draw uses only those
 * cached values, so what is drawn reflects the last update.
 */
package app.ui;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw2.graph.Graph;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;

import bars.RenkoBar;

import java.awt.geom.Rectangle2D;

public class CandleBarItem extends BarItem {
  private double openY = 0, closeY = 0;
  private boolean up = false;

  /**
   * This bar doesn't have to be hooked up to the prior, but it can be
   */
  public CandleBarItem(Graph graph, Bar bar, Bar prior, double x) {
    super(graph, bar, x);
    // Compares the close with the prior bar's close when one is given, otherwise with this bar's
    // open; only TRENDSTICK uses the result.
    up = (prior == null) ? (getClose() > getOpen()) : (getClose() > prior.getClose());
    update();
  }

  public boolean isRenkoBar() {
    return bar.getBarSize().isRenko();
  }

  public boolean isHybridRenkoBar() {
    return bar.getBarSize().isHybridRenko();
  }

  @Override
  public double getHigh() {
    AxisConfig view = ((Graph) area).getView();
    float high = bar.getHigh();
    // The extended high is used for renko bars when the view is hidden, or for hybrid renko bars
    // when it snaps to the grid; the cast relies on such bars being RenkoBar.
    if ((isRenkoBar() && view.isHidden()) || (isHybridRenkoBar() && view.isSnapToGrid())) {
      // Renko bars supply their own high
      high = ((RenkoBar) bar).getExtendedHigh();
    }
    // A completed animated hybrid bar's derived open can lie above the high, so the high is
    // widened to include it.
    if (isHybridRenkoBar() && view.isAnimated() && bar.isComplete() && getOpen() > high) return getOpen();
    return high;
  }

  @Override
  public double getLow() {
    AxisConfig view = ((Graph) area).getView();
    float low = bar.getLow();
    if ((isRenkoBar() && view.isHidden()) || (isHybridRenkoBar() && view.isSnapToGrid())) {
      // Renko bars supply their own low
      low = ((RenkoBar) bar).getExtendedLow();
    }
    // The same widening as in getHigh, but downward for an open below the low.
    if (isHybridRenkoBar() && view.isAnimated() && bar.isComplete() && getOpen() < low) return getOpen();
    return low;
  }

  @Override
  public double getOpen() {
    AxisConfig view = ((Graph) area).getView();
    if (isHybridRenkoBar() && view.isAnimated() && bar.isComplete()) {
      // Derive the open from the close and the reversal size
      float close = bar.getClose();
      MWInstrument instr = view.getInstrument2();
      BarSize bs = bar.getBarSize();
      // Example: min tick 0.25 and a reverse interval of 4 give a range of 1.0. A close of 101
      // above the stored open 100 yields an open of 100.0, and a lower close yields close plus
      // 1.0.
      double range = instr.round(instr.getMinTick() * bs.getReverseInterval());
      if (close > bar.getOpen())
        return instr.round(close - range);
      else
        return instr.round(close + range);
    }
    return bar.getOpen();
  }

  @Override
  public void update() {
    double y1 = scale.valueToY(getHigh());
    double y2 = scale.valueToY(getLow());

    double height = Math.abs(y1 - y2);
    // A flat bar still gets a one-pixel-high box.
    if (height < 1) height = 1;
    bounds = createRect(x - barWidth / 2.0, y1, barWidth, height);
    openY = scale.valueToY(getOpen());
    closeY = scale.valueToY(getClose());
  }

  @Override
  public void draw(FXGraphics2D gc) {
    double y1 = Math.min(openY, closeY);
    double y2 = Math.max(openY, closeY);
    AxisConfig view = ((Graph) area).getView();
    gc.setColor(getColor());
    gc.setStroke(Strokes.SOLID_LINE);

    // At one pixel wide or less every bar type collapses to a single high-low line.
    if (bounds.getWidth() <= 1) {
      gc.drawLine(x, bounds.getY(), x, bounds.getMaxY());
      return;
    }
    if (barType.isBar()) {
      // Draw the OHLC bar
      gc.drawLine(x, bounds.getY(), x, bounds.getMaxY());
      // Ticks appear only when the label size is above 2, each at most 8 pixels long. The open
      // tick is drawn only for OHLC, while the close tick is drawn for every bar-style type.
      if (view.getLabelSize() > 2) {
        double w = bounds.getWidth() / 2.0;
        if (w > 8) w = 8;
        if (barType == BarType.OHLC) gc.drawLine(x - w, openY, x, openY);
        gc.drawLine(x + w, closeY, x, closeY);
      }
    } else {
      // A wick above or below the body is drawn only when it is at least one pixel long.
      if (y1 - bounds.getY() >= 1)
        gc.drawLine(x, bounds.getY(), x, y1);
      if (bounds.getMaxY() - y2 >= 1)
        gc.drawLine(x, y2, x, bounds.getMaxY());

      // The +1 keeps a body one pixel tall when open and close are equal.
      Rectangle2D r = createRect(bounds.getX(), y1, bounds.getWidth(), Math.abs(openY - closeY) + 1);
      // Draw the body
      switch (barType) {
        case CANDLESTICK -> gc.fill(r);
        case HOLLOWSTICK -> gc.draw(r);
        case TRENDSTICK -> {
          // TRENDSTICK draws a hollow body when the close rose against the prior bar and a filled
          // body otherwise; types not listed draw only wicks.
          if (up)
            gc.draw(r);
          else
            gc.fill(r);
        }
      }
    }
  }
}
