/*
 * Builds Renko bricks as OpenCloseBar instances. A brick continuing the prior direction needs step
 * (box size times interval), while one moving against it may need reverseStep (box size times
 * reverse interval). The lastBar field keeps the latest completed brick between calls. Each call
 * extends the open brick, returns a freshly started one, or completes it and emits follow-on
 * bricks with evenly spaced start times.
 */
package app.builder;

import app.bar.OpenCloseBar;
import app.bar.builder.BarContext;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;

/** RenkoBarBuilder implementation */
public class RenkoBarBuilder extends AbstractBarBuilder
{
  float step, reverseStep;
  OpenCloseBar lastBar;
  RenkoBarBuilder(BarContext context)
  {
    MWInstrument inst = context.getInstrument();
    BarSize barSize = context.getBarSize();
    step = inst.round(context.getBoxSize()*barSize.getInterval());
    reverseStep = inst.round(context.getBoxSize()*barSize.getReverseInterval());
  }
  
  /**
   * Returns null when the tick only updates the open brick. Otherwise it returns the bricks
   * started on this tick.
   */
  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    float open;
    OpenCloseBar bar = (OpenCloseBar)lastBar;
    BarSize barSize = context.getBarSize();
    long time = tick.getTime();
    if(bar == null)
    {
      this.lastBar = null;
      bar = new OpenCloseBar(barSize, tick, tick.getPrice(context.getBarData()));
      return new Bar[] { bar };
    }
    OpenCloseBar last = this.lastBar;
    boolean isNew = bar.isComplete();
    if(bar.isComplete())
    {
      this.lastBar = bar;
      last = bar;
      if(time <= last.getStartTime()) time = last.getStartTime()+1;
      bar = new OpenCloseBar(barSize, time, bar.getClose(), bar.getClose());
    }

    MWInstrument inst = context.getInstrument();
    boolean insideLastRange = false;
    float price = tick.getPrice(context.getBarData());
    float interval = step;
    if(last != null)
    {
      float lastLow = last.getLow(), lastHigh =  last.getHigh();
      // The new brick opens at the edge of the previous brick that the price has left; a price
      // still inside it opens the brick at the price and keeps it from completing.
      if(price < lastLow)
      {
        open = lastLow;
        bar.setOpen(open);
      }
      else if(price > lastHigh)
      {
        open = lastHigh;
        bar.setOpen(open);
      }
      else
      {
        bar.setOpen(open = price);
        insideLastRange = true;
      }
      // A move against the previous brick's direction needs reverseStep, unless that brick's span
      // already equals reverseStep.
      if(inst.round(last.getHigh()-last.getLow()) != reverseStep)
        if(last.getClose() > last.getOpen() && price < bar.getOpen()) interval = reverseStep;
        else if(last.getClose() < last.getOpen() && price > bar.getOpen()) interval = reverseStep;
    }

    float high = Math.max(bar.getHigh(), price);
    float low = Math.min(bar.getLow(), price);
    // Below the threshold the brick only follows the price; a brick started on this call is
    // returned, otherwise null.
    if(insideLastRange || inst.round(high-low) < interval)
    {
      bar.setClose(price);
      bar.setLastTick(tick);
      if(price > bar.getBodyHigh()) bar.setBodyHigh(price);
      if(price < bar.getBodyLow()) bar.setBodyLow(price);
      return isNew ? new Bar[] { bar } : null;
    }
    // Completion caps the close at exactly one interval from the open, e.g. open 100, interval 2,
    // price 103.5 closes at 102.
    if(price > bar.getOpen()) bar.setClose((inst.round(bar.getOpen()+interval)));
    else bar.setClose((inst.round(bar.getOpen()-interval)));
    if(price > bar.getBodyHigh()) bar.setBodyHigh(price);
    if(bar.getClose() > bar.getBodyHigh()) bar.setBodyHigh(bar.getClose());
    if(price < bar.getBodyLow()) bar.setBodyLow(price);
    if(bar.getClose() < bar.getBodyLow()) bar.setBodyLow(bar.getClose());
    bar.setComplete(true);
    open = bar.getClose();
    this.lastBar = bar;

    OpenCloseBar last_bar = bar;
    // Remaining bricks from the capped close to the price, rounded up; with close 102, price
    // 103.5, step 2 this is 1.
    int numBars = (int)Math.ceil(Math.abs((price-open)/step));
    // A single remaining brick on an existing bar is returned alone, starting after the completed
    // one and complete only if it spans exactly step.
    if(numBars <= 1 && !isNew)
    {
      OpenCloseBar newBar = new OpenCloseBar(barSize, tick, price);
      newBar.setOpen(open);
      if(time <= last_bar.getStartTime()) time = last_bar.getStartTime()+1;
      newBar.setStartTime(time);
      newBar.setComplete(Math.abs(price-open) == step);
      return new Bar[] { newBar };
    }
    if(numBars < 1) numBars = 1;

    ArrayList<OpenCloseBar> bars = new ArrayList<OpenCloseBar>();
    // A brick started on this call is emitted too, ahead of the follow-on bricks.
    if(isNew) bars.add(bar);
    long startTime = last_bar.getEndTime();
    if(startTime <= last_bar.getStartTime()) startTime = last_bar.getStartTime()+1;
    long timeInterval = tick.getTime()-startTime;
    if(numBars > 1) timeInterval = timeInterval/(numBars-1);
    if(timeInterval <= 0) timeInterval = 1;
    
    for(int j = 0; j < numBars; j++)
    {
      float close = price > open ? open+step : open-step;
      if(j == numBars-1) close = price;
      bar.setComplete(true);
      bar = new OpenCloseBar(barSize, startTime, open, close);
      bars.add(bar);
      open = close;
      startTime = startTime + timeInterval; 
    }
    // lastBar becomes the second to last brick, so the next call compares against it.
    if(bars.size() > 1)
      last_bar = this.lastBar = bars.get(bars.size()-2);
    bar.setLastTick(tick);
    if(Math.abs(bar.getClose()-bar.getOpen()) < step || bar.getHigh() == last_bar.getHigh() || bar.getLow() == last_bar.getLow()) // this handles times when a big price move spans multiple candles
      bar.setComplete(false);
    return bars.toArray(new Bar[0]);
  }
}
