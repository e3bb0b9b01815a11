/*
 * Builds renko-style bars from tick prices, where a bar completes once its range reaches the box
 * size (box size times interval). A move against the previous bar's direction needs the reversal
 * size instead. Each call either extends the open bar and returns null, or returns the bars it
 * started. The caller passes back the last returned bar next time, and a bar flagged complete
 * makes the next tick open a new bar linked to it. A tick that jumps several boxes produces one
 * bar per box.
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

public class HybridRenkoBarBuilder extends AbstractBarBuilder {

  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize barSize = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();    
    float boxSize = ctx.getBoxSize();
    // The box size, the reversal size and the tick price are all rounded to the instrument's price
    // steps, so the comparisons below work on rounded values.
    float size = instrument.round(boxSize * barSize.getInterval());
    BarCore current = (BarCore)bar;
    float val = instrument.round(tick.getPrice(ctx.getBarData()));
    float reversal = instrument.round(boxSize * barSize.getReverseInterval());
    
    if (current == null) {
      // The first tick opens an unfinished bar at its own price and returns it.
      current = BarCore.createAt(instrument, tick.getTime(), barSize, val, val, tick.getVolume());
      current.setComplete(false);
      current.setEndTime(tick.getTime());
      return new Bar[] {current};
    }
    
    BarCore priorBar = (BarCore) current.getPreviousBar();
    
    // Check if bar completed
    boolean isNew = false;
    // isNew records that the bar being worked on was created in this call, so it must be part of
    // what is returned.
    if (current.isComplete()) {
      isNew = true;
      priorBar = current;
      // Previous bar was completed, so create a new bar
      current = BarCore.createAt(instrument, tick.getTime(), barSize, priorBar.getClose(), val, tick.getVolume());
      if (current.getStartTime() <= priorBar.getStartTime())
        current.setStartTime(priorBar.getStartTime()+1);
      current.setPreviousBar(priorBar);
      current.setComplete(false);
    }
    else {
      // Keep adding to current bar
      current.addVolume(tick.getVolume());
    }
    current.setEndTime(tick.getTime());
    
    boolean insidePriorRange = false;
    if (priorBar != null) {
      // Open the bar at the edge of the prior bar's range, or at the price if it lies within that range
      float priorLow = instrument.round(priorBar.getLow());
      float priorHigh = instrument.round(priorBar.getHigh());
      if (val < priorLow) {
        current.setOpen(priorLow);
      }
      else if (val > priorHigh) {
        current.setOpen(priorHigh);
      }  
        
      // A price inside the prior bar's range never completes the bar on this tick; it only moves
      // the close and the extremes.
      if (val <= priorHigh && val >= priorLow) {
        current.setOpen(val);
        insidePriorRange = true;
      }
    }
    // A move against the prior bar's direction needs the reversal size
    float threshold = size;
    if (priorBar != null) {
      // The reversal size applies only if the prior bar's range differs from it, and only to a
      // move against the prior bar's direction; a prior bar with equal open and close keeps the
      // normal size.
      if (instrument.round(priorBar.getHigh() - priorBar.getLow()) != reversal) {
        if (priorBar.getClose() > priorBar.getOpen()) {
          if (val < current.getOpen()) {
            threshold = reversal;
          }
        }
        else if (priorBar.getClose() < priorBar.getOpen()) {
          if (val > current.getOpen()) {
            threshold = reversal;
          }
        }
      }
    }
    float high = Util.max(current.getHigh(), val);
    float low = Util.min(current.getLow(), val);
    
    // Below the threshold the tick only updates the close and the high or low, and a high or low
    // of zero counts as unset.
    if (insidePriorRange || instrument.round(high - low) < threshold) {
      current.setClose(val);
      if (current.getLowPrice() == 0 || val < current.getLowPrice()) {
        current.onLowChanged( val);
      }
      if (current.getHighPrice() == 0 || val > current.getHighPrice()) {
        current.onHighChanged( val);
      }
      return isNew ? new Bar[] {current} : null;
    }

    // On completion the close is set to exactly the open plus or minus the threshold, not to the
    // tick price, and the rest of the distance is carried into further bars.
    if (val > current.getOpen())
      current.setClose(instrument.round(current.getOpen()+threshold));
    else
      current.setClose(instrument.round(current.getOpen()-threshold));
    current.setComplete(true);
    
    float closeLevel = current.getClose();
    
    BarCore last = current;
    // Example with box size 1: open 100, threshold 1 and a tick at 103.5 close this bar at 101, so
    // boxes is ceil(2.5) = 3 and the loop adds bars 101 to 102, 102 to 103 and 103 to 103.5.
    int boxes = (int)Math.ceil(Math.abs(val - closeLevel)/size);
    // With at most one box left on a bar that already existed, a single follow-on bar from the
    // close to the price is returned, complete only when it spans exactly one box.
    if (boxes <= 1 && !isNew) {
      // We are just reversing, not adding any bars
      current = BarCore.createAt(instrument, tick.getTime(), barSize, closeLevel, val, tick.getVolume());
      if (current.getStartTime() <= last.getStartTime())
        current.setStartTime(last.getStartTime()+1);
      current.setPreviousBar(last);
      current.setEndTime(tick.getTime());
      current.setComplete(Math.abs(val - closeLevel) == size);
      return new Bar[] { current };
    }
    
    if (boxes < 1) boxes = 1;
    // A bar created in this call is returned first, while a bar that already existed is held by
    // the caller, so only the follow-on bars are returned for it.
    List<Bar> bars = isNew ? Util.toList(new Bar[] {current}) : new ArrayList<Bar>();
    long startTime = last.getEndTime();
    if (startTime <= last.getStartTime())
      startTime = last.getStartTime()+1;
    // Added bars get start times spread evenly from the completed bar's end to the tick time, at
    // least one apart, so they stay in order.
    long timeIncrement = tick.getTime() - startTime;
    if (boxes > 1)
      timeIncrement /= (boxes-1);
    if (timeIncrement <= 0)
      timeIncrement = 1;
    
    // Follow-on bars carry zero volume, so the tick's volume stays on the bar it was first added
    // to.
    for (int i=0; i < boxes; i++) {
      float cl = val > closeLevel ? closeLevel + size : closeLevel - size;
      if (i == boxes-1)
        cl = val;
      current.setComplete(true);
      current = BarCore.createAt(instrument, startTime, barSize, closeLevel, cl, 0);
      current.setPreviousBar(last);
      bars.add(current);
      closeLevel = cl;
      startTime += timeIncrement;
      last = current;
    }
    if (last == current)
      last = (BarCore) current.getPreviousBar();
    // The final bar is left open when it spans less than a box, or when it shares a high or a low
    // with the bar before it.
    if (Math.abs(current.getClose() - current.getOpen()) < size)
      current.setComplete(false);
    if (current.getHigh() == last.getHigh() || current.getLow() == last.getLow())
      current.setComplete(false);
    return (bars == null ? null : bars.toArray(new Bar[0]));
  }
}
