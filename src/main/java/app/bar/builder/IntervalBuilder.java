/*
 * Groups ticks into interval bars, relying on each bar to report its elapsed interval. A tick that
 * arrives with no current bar, or after the current bar has reached the bar-size interval, starts
 * a new bar, which is returned in a one-element array. Any other tick is added to the bar in
 * progress, and the call returns null.
 */
package app.bar.builder;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import bars.BarCore;

/**
 * Builds interval bars; a bar is complete once its elapsed interval reaches
 * the bar-size interval.
 */
public class IntervalBuilder extends AbstractBarBuilder
{
   @Override
   public Bar[] build(Tick t, Bar b, BarContext bc)
   {
      BarSize barSize = bc.getBarSize();
      MWInstrument inst = bc.getInstrument();
      BarCore bar = (BarCore) b;

      if (bar == null || bar.getElapsedInterval() >= barSize.getInterval()) // We need a new bar
      {
         long startTime = t.getTime();
         if (bar != null)
         {
            startTime = bar.getEndTime();
            // If the previous bar's end is not after its start, the new bar starts 10 past the
            // previous start instead, so start times keep increasing.
            if (startTime <= bar.getStartTime())
               startTime = bar.getStartTime() + 10;
         }
         bar = BarCore.create(inst, barSize, startTime, inst.round(t.getPrice(bc.getBarData())));

         bar.setStartTime(startTime);
         bar.addTick(t, inst);
         // A single tick may already fill the interval, so completion is checked on creation as
         // well as on later ticks.
         bar.setComplete(bar.getElapsedInterval() >= barSize.getInterval());
         bar.setLastTickTime(t.getTime());
         return new Bar[] {bar};
      }
      else // bar in progress
      {
         bar.addTick(t, inst);
         bar.setLastTickTime(t.getTime());
         bar.setComplete(bar.getElapsedInterval() >= barSize.getInterval());
         return null;
      }
   }
}
