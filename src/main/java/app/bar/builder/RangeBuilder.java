/*
 * Builds range bars whose size is the box size times the interval, rounded by the instrument. Each
 * tick is first offered to the current bar, which absorbs it while the tick stays within the
 * range; the call then returns null. A tick outside the range starts a new bar. When gaps are
 * allowed, or there is no prior bar, that bar simply opens at the tick. Otherwise the jump is
 * bridged with intermediate bars spaced in time between the previous bar's end and the tick, and
 * all of them are returned in order.
 */
package app.bar.builder;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import bars.BarCore;
import bars.BaseBar;

/**
 * Builds Range bars of a specified size.
 */
public class RangeBuilder extends AbstractBarBuilder
{
   /**
    * Caps the number of intermediate bars; a jump that needs more than this falls through to the
    * single-bar branch.
    */
   private static final int maxFillBars = 100;
   private float baseSize;
   private float range; // size (box size * interval)
   private boolean allowGaps; // allow price gaps on extreme tick changes rather than filling in the gaps

   RangeBuilder(BarContext bc)
   {
      BarSize barSize = bc.getBarSize();
      MWInstrument instr = bc.getInstrument();
      this.baseSize = bc.getBoxSize();
      this.range = instr.round(baseSize * barSize.getInterval());
      this.allowGaps = AppSettings.getBarSettings().isRangeAllowGaps();
   }

   @Override
   public Bar[] build(Tick t, Bar bar, BarContext bc)
   {
      MWInstrument instr = bc.getInstrument();
      BarCore b = (BarCore) bar;
      if (b != null && b.addTickWithinRange(t, bc.getBarData(), range, instr)) return null;
      BaseBar prevBar = b;
      Bar[] finalBars = null;
      if (allowGaps || prevBar == null)
      {
         b = BarCore.create(instr, t, bc.getBarSize(), bc.getBarData());
         b.addVolume(t.getVolumeAsFloat());
         b.setComplete(false);
         if (prevBar != null && b.getStartTime() <= prevBar.getStartTime())
         {
            b.setStartTime(prevBar.getStartTime() + 1);
         }
         finalBars = new Bar[] {b};
      }
      else
      {
         float price = t.getPrice(bc.getBarData());
         float lastPrice = prevBar.getPrice(bc.getBarData(), bc.getBarType());
         // Counts how many ranges the jump spans, rounded up: a move of 5 with a range of 2 gives
         // a ratio of 2.5, so times is 3.
         int times = (int) Math.ceil(instr.round(Math.abs(price - lastPrice)/range));
         if (times > 1 && times <= maxFillBars)
         {
            // The time from the previous bar's end to the tick is split evenly over times-1 steps
            // and clamped to at least 1, so timestamps still advance.
            long timeStep = (t.getTime() - prevBar.getEndTime()) / (times - 1);
            if (timeStep <= 0) timeStep = 1;
            long ts = prevBar.getEndTime();
            if (ts <= prevBar.getStartTime()) ts = prevBar.getStartTime() + 1;
            List<BarCore> bars = new ArrayList<>();
            // Each filler opens one minimum tick beyond the previous bar's price, in the direction
            // of the move.
            float step = instr.getMinTickFloat();
            if (price < lastPrice) step *= -1;
            // Stops at the first filler that can absorb the tick within range; each filler becomes
            // prevBar, so the next one opens from its price.
            for (int i = 0; i < maxFillBars; i++)
            {
               float lastP = prevBar.getPrice(bc.getBarData(), bc.getBarType());
               float p = lastP + step;
               b = BarCore.create(instr, bc.getBarSize(), ts, p);
               b.setComplete(false);
               bars.add(b);
               if (b.addTickWithinRange(t, bc.getBarData(), range, instr)) break;
               ts += timeStep;
               prevBar = b;
            }
            finalBars = bars.toArray(new Bar[0]);
         }
         else
         {
            // A jump of at most one range, or one needing more than maxFillBars, gets a single bar
            // at the tick price, started after the previous bar.
            b = BarCore.create(instr, bc.getBarSize(), t.getTime(), price);
            if (b.getStartTime() <= prevBar.getStartTime())
            {
               b.setStartTime(prevBar.getStartTime() + 1);
            }
            b.setComplete(false);
            b.addTickWithinRange(t, bc.getBarData(), range, instr);
            // The last tick time is pulled up to the start time so that the end time is not before
            // the start.
            if (b.getStartTime() > b.getEndTime())
            {
               b.setLastTickTime(b.getStartTime());
            }
            finalBars = new Bar[] {b};
         }
      }
      return finalBars;
   }
}
