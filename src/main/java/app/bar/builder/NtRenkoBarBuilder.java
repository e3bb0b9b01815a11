/*
 * Builds fixed-size price bars, each completing when its range reaches a step of box size times
 * interval in either direction. Until then the open bar is extended and null returned. On
 * completion, the move beyond the step is split into extra bars that start from the midpoint of
 * the completed bar's open and close. The caller feeds the last returned bar back in, and a
 * complete bar makes the next tick open a new one.
 */
package app.bar.builder;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import bars.BarCore;

/**
 * Note, this class uses the average price of the thresholds. 
 */
public class NtRenkoBarBuilder extends AbstractBarBuilder {
  /**
   * step is fixed when the builder is made, so the builder serves the bar size of the context it
   * was created with.
   */
  float boxSize, step;
  
  NtRenkoBarBuilder(BarContext ctx) {
    BarSize barSize = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();
    boxSize = ctx.getBoxSize();
    step = instrument.round(boxSize * barSize.getInterval());
  }
  
  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    MWInstrument instrument = ctx.getInstrument();
    
    BarCore current = (BarCore)bar;
    
    float val = tick.getPrice(ctx.getBarData());

    if (current == null) {
      // The first tick opens an unfinished bar at its price and returns it.
      current = BarCore.createAt(instrument, tick.getTime(), ctx.getBarSize(), val, val, tick.getVolume());
      current.setEndTime(tick.getTime());
      current.setComplete(false);
      return new Bar[] {current};
    }

    BarCore priorBar = (BarCore) current.getPreviousBar();
    boolean isNew = false;
    if (current.isComplete()) {
      isNew = true;
      BarCore prev = current;
      // Previous bar was completed, so create a new bar
      current = BarCore.createAt(instrument, tick.getTime(), ctx.getBarSize(), prev.getClose(), val, tick.getVolume());
      if (current.getStartTime() <= prev.getStartTime())
        current.setStartTime(prev.getStartTime()+1);
      current.setPreviousBar(prev);
      current.setComplete(false);
    }
    else {
      // Keep adding to current bar
      current.addVolume(tick.getVolume());
    }
    current.setEndTime(tick.getTime());
    
    float high = Util.max(current.getHigh(), val);
    float low = Util.min(current.getLow(), val);
    // Under one step of range the tick only updates the close and the extremes, and a high or low
    // of zero counts as unset; the range is rounded here although the tick price is not.
    if (instrument.round(high - low) < step) {
      current.setClose(val);
      if (current.getLowPrice() == 0 || val < current.getLowPrice()) {
        current.onLowChanged( val);
      }
      if (current.getHighPrice() == 0 || val > current.getHighPrice()) {
        current.onHighChanged( val);
      }
      return isNew ? new Bar[] {current} : null;
    }

    if (val > current.getOpen())
      current.setClose(instrument.round(current.getOpen()+step));
    else
      current.setClose(instrument.round(current.getOpen()-step));
    current.setComplete(true);
    
    // Example: open 100, step 2 and a tick at 105 give a close of 102 and a closeLevel of 101, so
    // boxes is ceil(4 / 2) = 2 and the loop adds bars 101 to 103 and 103 to 105.
    float closeLevel = (current.getClose() + current.getOpen())/2f;
    
    BarCore last = current;
    int boxes = (int)Math.ceil(Math.abs(val - closeLevel)/step);
    // With at most one step left on a bar that already existed, one follow-on bar from closeLevel
    // to the price is returned, complete only at exactly one step, and its end is kept at or after
    // its adjusted start.
    if (boxes <= 1 && !isNew) {
      // We are just reversing, not adding any bars
      current = BarCore.createAt(instrument, tick.getTime(), ctx.getBarSize(), closeLevel, val, tick.getVolume());
      if (current.getStartTime() <= last.getStartTime())
        current.setStartTime(last.getStartTime()+1);
      current.setPreviousBar(last);
      current.setEndTime(Math.max(current.getStartTime(), tick.getTime()));
      current.setComplete(Math.abs(val - closeLevel) == step);
      return new Bar[] { current };
    }
    
    if (boxes < 1) boxes = 1;
    List<Bar> bars = isNew ? Util.toList(new Bar[] {current}) : new ArrayList<Bar>();
    long startTime = last.getEndTime();
    if (startTime <= last.getStartTime())
      startTime = last.getStartTime()+1;
    // Follow-on bars get start times spread evenly between the completed bar's end and the tick
    // time, at least one apart.
    long timeIncrement = tick.getTime() - startTime;
    if (boxes > 1)
      timeIncrement /= (boxes-1);
    if (timeIncrement <= 0)
      timeIncrement = 1;
    
    for (int i=0; i < boxes; i++) {
      float cl = val > closeLevel ? closeLevel + step : closeLevel - step;
      if (i == boxes-1)
        cl = val;
      current.setComplete(true);
      current = BarCore.createAt(instrument, startTime, ctx.getBarSize(), closeLevel, cl, 0);
      current.setPreviousBar(last);
      bars.add(current);
      closeLevel = cl;
      startTime += timeIncrement;
      last = current;
    }
    if (last == current)
      last = (BarCore) current.getPreviousBar();
    // The final bar stays open when it covers less than a step, or when it shares a high or a low
    // with the bar before it.
    if (Math.abs(current.getClose() - current.getOpen()) < step)
      current.setComplete(false);
    if (current.getHigh() == last.getHigh() || current.getLow() == last.getLow())
      current.setComplete(false);
    return (bars == null ? null : bars.toArray(new Bar[0]));
  }  
}
