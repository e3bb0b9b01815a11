/*
 * Builds point and figure columns as TickCountBar instances. A column grows until its high-low
 * span covers the bar size interval in minimum moves. It is then marked ready, with
 * isTickDepthEnabled set by whether the price is at or above its open. That flag decides whether
 * retracement is measured down from the high or up from the low. Once the retracement reaches the
 * reverse interval the column completes, and that same tick starts a new column linked to it.
 */
package app.builder;

import app.bar.builder.BarContext;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.TickCountBar;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/** PointFigureBarBuilder implementation */
public class PointFigureBarBuilder extends AbstractBarBuilder
{
  float boxSize, reversalSize, minMove; 
  PointFigureBarBuilder(BarContext context)
  {
    BarSize barSize = context.getBarSize();
    MWInstrument inst = context.getInstrument();
    boxSize = context.getBoxSize();

    // Cash instruments use the point size as the minimum move, others the min tick
    minMove = inst.round(inst.isCash() ? (float)inst.getPointSize() : (float)inst.getMinTick());
    reversalSize = inst.round(boxSize*barSize.getInterval());
  }

  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    BarSize barSize = context.getBarSize();
    MWInstrument inst = context.getInstrument();
    BarData bd = context.getBarData();
    int numBoxes = barSize.getInterval();
    int rev = barSize.getReverseInterval();
    TickCountBar bar = (TickCountBar)lastBar;
    if(bar == null)
    {
      bar = new TickCountBar(inst, tick, barSize, bd, context.getOfaSettings());
      bar.setComplete(false);
      return new Bar[] { bar };
    }
    if(bar.isReady())
    {
      if(bar.isTickDepthEnabled())
      {
        // Example: high 50.00, min move 0.25, price 49.25 gives 3 boxes, completing the column
        // when the reverse interval is 3 or less.
        int boxCount = Util.toInt((bar.getHigh()-tick.getPrice(bd))/minMove);
        if(boxCount >= rev)
          bar.setComplete(true);
      }
      else
      {
        int boxCount = Util.toInt((tick.getPrice(bd)-bar.getLow())/minMove);
        if(boxCount >= rev)
          bar.setComplete(true);
      }
    }
    else // not reversed
    {
      // The span is counted in minimum moves, not in boxSize.
      int spanBoxes = Util.toInt((bar.getHigh()-bar.getLow())/minMove);
      if(spanBoxes >= numBoxes)
      {
        bar.setReady(true);
        bar.setTickDepthEnabled(tick.getPrice(bd) >= bar.getOpen());
      }
    }
    
    if(bar.isComplete())
    {
      TickCountBar newBar = new TickCountBar(inst, tick, barSize, bd, context.getOfaSettings());
      // When the new bar would not start after the old one, its start is moved one ms past the
      // old bar's start.
      if(newBar.getStartTime() <= bar.getStartTime())
        newBar.setStartTime(bar.getStartTime() + 1);
      newBar.setPreviousBar(bar);
      newBar.setComplete(false);
      return new Bar[] { newBar };
    }
    else
    {
      // Ticks are added only while the column is incomplete; the reversing tick goes into the new
      // column instead.
      bar.addTick(inst, tick, bd);
      return null;
    }
  }
}
