/*
 * Builds reversal bars whose size is barStep, the box size times the interval, rounded by the
 * instrument. A bar stays open while the price lies within the previous bar's high-low range, or
 * while its own span, including the tick, is under barStep. Otherwise the bar closes exactly
 * barStep from its open, and the rest of the move is spread over further bars, each opening at the
 * prior close and linked to it through setPreviousBar. A bar marked complete on one tick is
 * replaced by a fresh bar on the next tick. The call returns null when only the current bar
 * changed.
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
 * Builds Reversal bars of a specified size.
 */
public class ReversalBuilder extends AbstractBarBuilder
{
   float baseSize;
   float barStep; // size

   ReversalBuilder(BarContext bc)
   {
      BarSize barSize = bc.getBarSize();
      MWInstrument instr = bc.getInstrument();
      this.baseSize = bc.getBoxSize();
      this.barStep = instr.round(baseSize * barSize.getInterval());
   }

   @Override
   public Bar[] build(Tick t, Bar bar, BarContext bc)
   {
      MWInstrument instr = bc.getInstrument();
      BarCore b = (BarCore) bar;
      float price = t.getPrice(bc.getBarData());

      if (b == null)
      {
         // first bar open
         b = BarCore.create(instr, t.getTime(), bc.getBarSize(), price, price, t.getVolumeAsFloat());
         b.setLastTickTime(t.getTime());
         b.setComplete(false);
         return new Bar[] {b};
      }
      Bar[] finalBars = null;
      BarCore prevBar = (BarCore) b.getPreviousBar();
      boolean newLineStarted = false;
      // The new bar opens at the completed bar's close; it is the only bar returned from a path
      // that would otherwise return null.
      if (b.isComplete())
      {
         // We created a completed bar on a previous tick.  Open a new bar now
         prevBar = b;
         newLineStarted = true;
         b = BarCore.create(instr, t.getTime(), bc.getBarSize(), prevBar.getClose(), price, t.getVolumeAsFloat());
         if (b.getStartTime() <= prevBar.getStartTime())
         {
            b.setStartTime(prevBar.getStartTime() + 1);
         }
         b.setPreviousBar(prevBar);
         b.setComplete(false);
      }
      else
      {
         b.addVolume(t.getVolumeAsFloat());
      }
      b.setLastTickTime(t.getTime());
      b.updateValues();
      boolean touches = false;
      // The open moves to the previous bar's low or high when the price is outside that range. A
      // price inside the range becomes the open and sets touches, which keeps the bar open
      // whatever its span.
      if (prevBar != null)
      {
         float low = prevBar.getLow();
         float high = prevBar.getHigh();
         if (price < low) // Below the previous bar
            b.setOpen(low);
         else if (price > high) // Above the previous bar
         {
            b.setOpen(high);
         }
         if (price <= high && price >= low)
         {
            b.setOpen(price);
            touches = true;
         }
      }
      // The span test uses the bar's high and low widened by the current price.
      float high = Util.max(b.getHigh(), price);
      float low = Util.min(b.getLow(), price);
      if (touches || instr.round(high - low) < barStep)
      {
         // bar still in progress
         b.setClose(price);
         // A zero low or high is treated as unset and replaced by the price.
         if (b.getLowPrice() == 0 || price < b.getLowPrice())
         {
            b.setLow(price);
         }
         if (b.getHighPrice() == 0 || price > b.getHighPrice())
         {
            b.setHigh(price);
         }
         // An updated existing bar is not returned; only a bar created on this tick is.
         if (newLineStarted)
         {
            finalBars = new Bar[] {b};
         }
      }
      else
      {
         // New complete bar
         if (price > b.getOpen())
         {
            // The close is placed exactly one step from the open, in the direction of the price.
            b.setClose(instr.round(b.getOpen() + barStep));
         }
         else
         {
            b.setClose(instr.round(b.getOpen() - barStep));
         }
         b.setComplete(true);
         float priorClose = b.getClose();
         BarCore lastBar = b;
         // Counts the steps left between the completed close and the price: a close of 102, a
         // price of 107 and a step of 2 give 2.5, so barCount is 3.
         int barCount = (int) Math.ceil(Math.abs(price - priorClose) / barStep);
         if (barCount <= 1 && !newLineStarted)
         {
            // A single follow-on bar opens at the prior close and closes at the price. It is
            // complete only if the remainder is exactly one step.
            b = BarCore.create(instr, t.getTime(), bc.getBarSize(), priorClose, price, t.getVolumeAsFloat());
            if (b.getStartTime() <= lastBar.getStartTime())
            {
               b.setStartTime(lastBar.getStartTime() + 1);
            }
            b.setPreviousBar(lastBar);
            b.setLastTickTime(Math.max(b.getStartTime(), t.getTime()));
            b.setComplete(Math.abs(price - priorClose) == barStep);
            finalBars = new Bar[] {b};
         }
         else
         {
            if (barCount < 1) barCount = 1;
            List<Bar> bars = null;
            // After a new line, the bar just completed has not been returned yet, so it leads the
            // list.
            if (newLineStarted)
            {
               bars = Util.toList(new Bar[] {b});
            }
            else
            {
               bars = new ArrayList<>();
            }

            // The follow-on bars start after the last bar's end and are spread evenly up to the
            // tick time, at least 1 apart.
            long ts = lastBar.getEndTime();
            if (ts <= lastBar.getStartTime()) ts = lastBar.getStartTime()+1;
            long timeGap = t.getTime() - ts;
            if (barCount > 1) timeGap /= (barCount - 1);
            if (timeGap <= 0) timeGap = 1;
            // Each pass steps one barStep from the prior close, and the last pass closes at the
            // tick price: with 102, 107 and a step of 2 the closes are 104, 106 and 107.
            for (int i = 0; i < barCount; i++)
            {
               float close = priorClose;
               if (price > priorClose) close += barStep;
               else close -= barStep;
               if (i == barCount - 1) // Last bar
               {
                  close = price;
               }
               // This marks the bar from the previous pass, or the first completed bar, as
               // complete before b is replaced.
               b.setComplete(true);
               b = BarCore.create(instr, ts, bc.getBarSize(), priorClose, close, 0);
               b.setPreviousBar(lastBar);
               b.updateValues();
               bars.add(b);
               priorClose = close;
               ts += timeGap;
               lastBar = b;
            }
            // lastBar ends the loop pointing at the final bar, so it steps back to that bar's
            // predecessor for the checks below.
            if (lastBar == b) lastBar = (BarCore) b.getPreviousBar();
            // A final bar shorter than one step stays open.
            if (Math.abs(b.getClose() - b.getOpen()) < barStep)
            {
               b.setComplete(false);
            }
            // The final bar also stays open when it shares a high or a low with the bar before it.
            if (b.getHigh() == lastBar.getHigh() || b.getLow() == lastBar.getLow())
            {
               b.setComplete(false);
            }
            finalBars = bars == null ? null : bars.toArray(new Bar[0]);
         }
      }
      return finalBars;
   }

}
