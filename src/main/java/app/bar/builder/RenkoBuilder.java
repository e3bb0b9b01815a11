package app.bar.builder;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import bars.RenkoBar;

/**
 * Builds Standard Brick (or Renko) bars of a specified size and reversal point.
 * The brick step is the bar-size interval times the box size (this.barStep);
 * the reversal distance is the brick step times the reverse interval
 * (this.reversalDistance).
 */
public class RenkoBuilder extends AbstractBarBuilder
{
   private float boxSize;
   private float barStep;
   private float reversalDistance;
   private boolean singleStepReversal;
   private boolean justOpened;

   // constructor will be called once at the beginning of an instrument study
   public RenkoBuilder(BarContext bc)
   {
      BarSize barSize = bc.getBarSize();

      this.boxSize = bc.getBoxSize();
      // in this case, the bar interval is actually the box size multiplier per brick
      this.barStep = barSize.getInterval() * boxSize;
      // Reversal distance is a whole number of bricks. Example: interval 2 and box size 0.25 give
      // barStep 0.5; a reverse interval of 3 then gives 1.5.
      this.reversalDistance = barStep * barSize.getReverseInterval();
      // In-place flipping is allowed only for a one-brick reversal when the interval is not in
      // points.
      this.singleStepReversal = barSize.getReverseInterval() == 1 && !barSize.isIntervalPoints();
      this.justOpened = false;
   }


   // build will be called on every tick.
   @Override
   public Bar[] build(Tick t, Bar currentBar, BarContext bc)
   {
      float price = t.getPrice(bc.getBarData());
      MWInstrument instr = bc.getInstrument();

      if (currentBar == null)
      {
         // first bar open
         RenkoBar renkoBar = new RenkoBar(t, bc.getBarSize(), bc.getBarData());

         renkoBar.setComplete(false);
         // The first bar is bracketed by the brick boundaries around the opening price. Because
         // ceilToStep never returns the price itself, the high is always above it. Example with
         // step 0.5: price 10.2 gives 10.0 and 10.5, and price 10.5 gives 10.5 and 11.0.
         renkoBar.setHigh(ceilToStep(price, barStep, instr));
         renkoBar.setLow(floorToStep(price, barStep, instr));
         justOpened = true;

         return new Bar[] {renkoBar};
      }

      // go through a bunch of checks, this portion is candle logic
      RenkoBar renkoBar = (RenkoBar) currentBar;

      if (justOpened)
      {
         // Direction is unknown while the price still equals the opening close, so only volume and
         // time are accumulated.
         if (price == renkoBar.getClose())
         {
            // wait to update these values until close != open
            renkoBar.addVolume(t.getVolumeAsFloat());
            renkoBar.setLastTickTime(t.getTime());
            return null;
         }

         justOpened = false;
         renkoBar.setClose(price);
      }

      // up candle
      if (renkoBar.getClose() > renkoBar.getOpen())
      {
         // new high
         if (price >= renkoBar.getHigh())
         {
            renkoBar.setHigh(ceilToStep(price, barStep, instr));
            renkoBar.setClose(renkoBar.getHigh());
         }
         // check for reversal for an up candle
         else if (price < renkoBar.getHigh() - reversalDistance)
         {
            // A bar that is exactly one brick tall flips in place instead of closing. The old high
            // becomes the open, and the low drops to the price's floor.
            if (singleStepReversal && instr.round(renkoBar.getHigh() - renkoBar.getLow()) == instr.round(barStep))
            {
               renkoBar.setLow(floorToStep(price, barStep, instr));
               renkoBar.setClose(renkoBar.getLow());
               renkoBar.setOpen(renkoBar.getHigh());
               renkoBar.setReversed(true);
            }
            else
            {
               // The current bar is only marked complete here. Only the new bar is returned, and
               // this tick's volume goes to it.
               renkoBar.setComplete(true);

               float lastTopBrick = renkoBar.getHigh();
               RenkoBar newBar = new RenkoBar(t, bc.getBarSize(), bc.getBarData());

               newBar.setComplete(false);
               newBar.setLow(floorToStep(price, barStep, instr));
               // The new down bar starts one brick below the old high, so the two bricks do not
               // overlap. Example: old high 12.0 with step 0.5 gives a new high of 11.5.
               newBar.setHigh(lastTopBrick - barStep);
               newBar.setOpen(newBar.getHigh());
               newBar.setClose(newBar.getLow());
               newBar.setVolume(t.getVolumeAsFloat());

               return new Bar[] {newBar};
            }
         }
         // no new high and no reversal, check for new low
         else if (price < renkoBar.getLow())
         {
            renkoBar.setLow(floorToStep(price, barStep, instr));
            // A new low in an up bar moves the open down, not the close.
            renkoBar.setOpen(renkoBar.getLow());
         }
      }
      // check for new low
      else if (price < renkoBar.getLow())
      {
         // A bar whose close is not above its open is treated as down here, including the flipped
         // bars.
         renkoBar.setLow(floorToStep(price, barStep, instr));
         renkoBar.setClose(renkoBar.getLow());
      }
      // check for reversal for a down candle
      else if (price >= renkoBar.getLow() + reversalDistance)
      {
         if (singleStepReversal && instr.round(renkoBar.getHigh() - renkoBar.getLow()) == instr.round(barStep))
         {
            renkoBar.setHigh(ceilToStep(price, barStep, instr));
            renkoBar.setClose(renkoBar.getHigh());
            renkoBar.setOpen(renkoBar.getLow());
            renkoBar.setReversed(true);
         }
         else
         {
            renkoBar.setComplete(true);

            float lastBottomBrick = renkoBar.getLow();
            RenkoBar newBar = new RenkoBar(t, bc.getBarSize(), bc.getBarData());

            newBar.setComplete(false);
            // The new up bar starts one brick above the old low.
            newBar.setLow(lastBottomBrick + barStep);
            newBar.setHigh(ceilToStep(price, barStep, instr));
            newBar.setOpen(newBar.getLow());
            newBar.setClose(newBar.getHigh());
            newBar.setVolume(t.getVolumeAsFloat());

            return new Bar[] {newBar};
         }
      }
      // no reversal and not a new low and not a new high
      else if (price > renkoBar.getHigh())
      {
         renkoBar.setHigh(ceilToStep(price, barStep, instr));
         renkoBar.setOpen(renkoBar.getHigh());
      }

      // no new bar, just update
      renkoBar.addVolume(t.getVolumeAsFloat());
      renkoBar.setLastTickTime(t.getTime());
      return null;
   }

   /**
    * Round price UP to the next brick boundary. If price is already exactly on a boundary, advance one more step.
    */
   private static float ceilToStep(float price, float step, MWInstrument instr)
   {
      float newLimit = instr.round((float) Math.ceil(price / step) * step);
      // Math.ceil leaves an exact boundary unchanged, so one step is added to keep the result
      // above the price. Example with step 0.5: 10.3 gives 10.5, and 10.5 gives 11.0.
      if (newLimit == price) newLimit += step;
      return instr.round(newLimit);
   }

   /**
    * Round price DOWN to the previous brick boundary.
    */
   private static float floorToStep(float price, float step, MWInstrument instr)
   {
      // Example with step 0.5: 10.3 gives 10.0, and 10.5 stays 10.5.
      return instr.round((float) Math.floor(price / step) * step);
   }
}
