/*
 * Builds open/close box bars whose body may span at most reverseStep, the box size times the bar
 * size interval. While the span including the new price stays under reverseStep, the current bar
 * just follows the price. Once the span reaches reverseStep, the bar closes at exactly open plus
 * or minus reverseStep and the rest of the move becomes new bars. The lastBar field holds the
 * latest completed bar between calls.
 */
package app.builder;

import app.bar.OpenCloseBar;
import app.bar.builder.BarContext;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/** BoxBarBuilder implementation */
public class BoxBarBuilder extends AbstractBarBuilder
{
  float step, reverseStep; 
  OpenCloseBar lastBar;
  BoxBarBuilder(BarContext context)
  {
    BarSize barSize = context.getBarSize();
    MWInstrument inst = context.getInstrument();
    step = context.getBoxSize();
    reverseStep = inst.round(step*barSize.getInterval());
  }

  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    MWInstrument inst = context.getInstrument();
    BarSize barSize = context.getBarSize();
    OpenCloseBar bar = (OpenCloseBar)lastBar;
    float price = tick.getPrice(context.getBarData());
    if(bar == null)
    {
      bar = new OpenCloseBar(barSize, tick, price);
      bar.setComplete(false);
      return new Bar[] { bar };
    }
    boolean barComplete = bar.isComplete(); 
    if(barComplete)
    {
      this.lastBar = bar;
      long time = tick.getTime();
      if(time < this.lastBar.getStartTime()) time = this.lastBar.getStartTime() + 1;
      bar = new OpenCloseBar(barSize, time, this.lastBar.getClose(), price);
      bar.setLastTick(tick);
      bar.setComplete(false);
    }
    else
      bar.setLastTick(tick);
    bar.setEndTime(tick.getTime());
    // The span includes the new price; below reverseStep the tick is absorbed, returning the bar
    // only when it was started on this call, otherwise null.
    if(inst.round(Util.max(bar.getHigh(), price) - Util.min(bar.getLow(), price)) < reverseStep)
    {
      bar.setClose(price);
      if(bar.getBodyLow() == 0 || price < bar.getBodyLow()) bar.setBodyLow(price);
      if(bar.getBodyHigh() == 0 || price > bar.getBodyHigh()) bar.setBodyHigh(price);
      if(barComplete)
        return new Bar[] { bar };
      return null;
    }

    if(price > bar.getOpen()) bar.setClose(inst.round(bar.getOpen()+reverseStep));
    else bar.setClose(inst.round(bar.getOpen()-reverseStep));
    bar.setComplete(true);
    // The next bar opens at the midpoint of the completed bar; e.g. open 100, close 101 gives
    // 100.5.
    float open = (bar.getClose()+bar.getOpen())/2;
    this.lastBar = bar;

    long time = tick.getTime();
    if(time < this.lastBar.getStartTime()) time = this.lastBar.getStartTime() + 1;

    // Number of reverseStep-sized bars needed to reach the price from that midpoint, rounded up;
    // e.g. price 103, open 100.5, step 1 gives 3.
    int numBars = (int)Math.ceil(Math.abs(price-open)/reverseStep);
    if(numBars <= 1 && !barComplete)
    {
      bar = new OpenCloseBar(barSize, time, open, price);
      bar.setLastTick(tick);
      bar.setComplete(Math.abs(price-open) == reverseStep);
      return new Bar[] { bar };
    }
    
    List<Bar> bars = null;
    if(numBars < 1) numBars = 1;
    if(barComplete)
    {
      bars = Util.toList(new Bar[] { bar });
    }
    else
    {
      bars = new ArrayList<Bar>();
    }

    long startTime = this.lastBar.getEndTime();
    if(startTime <= this.lastBar.getStartTime()) startTime = this.lastBar.getStartTime() + 1;
    // Spreads the new bars' start times evenly from the completed bar's end to the tick time, at
    // least 1 ms apart.
    long timeInterval = tick.getTime()-startTime;
    if(numBars > 1) timeInterval = timeInterval/(numBars-1);
    if(timeInterval <= 0) timeInterval = 1;

    for(int j = 0; j < numBars; j++)
    {
      float close = price > open ? open+reverseStep : open-reverseStep;
      if(j == numBars-1) close = price;
      bar.setComplete(true);
      this.lastBar = bar;
      bar = new OpenCloseBar(barSize, startTime, open, close);
      bars.add(bar);
      open = close;
      startTime = startTime + timeInterval; 
    }
    
    // The final bar stays open if its body is shorter than reverseStep or it shares a high or low
    // with the bar before it.
    if(Math.abs(bar.getClose()-bar.getOpen()) < reverseStep)
      bar.setComplete(false);
    if(bar.getHigh() == this.lastBar.getHigh() || bar.getLow() == this.lastBar.getLow()) // this handles times when a big price move spans multiple candles
      bar.setComplete(false);
    return bars == null ? null : bars.toArray(new Bar[0]);
  }
}
