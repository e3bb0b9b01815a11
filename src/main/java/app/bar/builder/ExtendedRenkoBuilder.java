package app.bar.builder;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import bars.RenkoBar;

/**
 * Builds Extended Brick bars of a specified size and reversal point.  This
 * type of renko bar maintains the high, low, and close of the candle and
 * extended high and lows for the next brick cast.
 */
public class ExtendedRenkoBuilder extends AbstractBarBuilder
{
   private float boxSize;
   private float barStep;
   private float reversalDistance;
   private boolean singleStepReversal;
   private boolean justOpened;

   // constructor will be called once at the beginning of an instrument study
   public ExtendedRenkoBuilder(BarContext bc)
   {
      BarSize barSize = bc.getBarSize();

      this.boxSize = bc.getBoxSize();
      // in this case, the bar interval is actually the box size multiplier per brick
      this.barStep = barSize.getInterval() * boxSize;
      this.reversalDistance = barStep * barSize.getReverseInterval();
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
         RenkoBar renko = new RenkoBar(t, bc.getBarSize(), bc.getBarData());
         renko.setComplete(false);
         // Only the extended bounds are snapped to brick boundaries. High, low and close keep the
         // raw traded prices.
         renko.setExtendedHigh(ceilToStep(price, barStep, instr));
         renko.setExtendedLow(floorToStep(price, barStep, instr));
         justOpened = true;
         return new Bar[] {renko};
      }

      // go through a bunch of checks, this portion is candle logic
      RenkoBar renko = (RenkoBar) currentBar;

      if (justOpened)
      {
         if (price == renko.getClose())
         {
            // wait to update these values until close != open
            renko.addVolume(t.getVolumeAsFloat());
            renko.setLastTickTime(t.getTime());
            return null;
         }

         justOpened = false;
         renko.setClose(price);
         // Direction is fixed once, on the first price that differs from the open. Every later
         // branch tests isUp instead of comparing close with open.
         renko.setUp(renko.getClose() > renko.getOpen());
      }

      if (renko.isUp())
      {
         if (price >= renko.getExtendedHigh())
         {
            // The extended high snaps to the next boundary, while the high keeps the raw price
            // that was traded.
            renko.setExtendedHigh(ceilToStep(price, barStep, instr));
            renko.setHigh(price);
            renko.setClose(renko.getHigh());
         }
         // check for reversal for an up candle
         else if (price < renko.getExtendedHigh() - reversalDistance)
         {
            // The one-brick test uses the extended bounds, not the raw high and low.
            if (singleStepReversal && instr.round(renko.getExtendedHigh() - renko.getExtendedLow()) == instr.round(barStep))
            {
               renko.setExtendedLow(floorToStep(price, barStep, instr));
               renko.setLow(price);
               renko.setClose(renko.getLow());
               renko.setOpen(renko.getHigh());
               renko.setReversed(true);
               renko.setUp(false);
            }
            else
            {
               renko.setComplete(true);

               float high = renko.getHigh();
               float extHigh = renko.getExtendedHigh();

               RenkoBar newBar = new RenkoBar(t, bc.getBarSize(), bc.getBarData());

               newBar.setComplete(false);
               // The new down bar takes the old bar's extended high and raw high, each shifted one
               // brick down. Its low sits one brick above its floored extended low. Example with
               // step 0.5 and price 10.2: extended low 10.0, low 10.5.
               newBar.setExtendedLow(floorToStep(price, barStep, instr));
               newBar.setLow(newBar.getExtendedLow() + barStep);
               newBar.setClose(newBar.getLow());
               newBar.setExtendedHigh(extHigh - barStep);
               newBar.setHigh(high - barStep);
               newBar.setOpen(newBar.getHigh());
               newBar.setUp(false);

               return new Bar[] {newBar};
            }
         }
         // no new high and no reversal, check for new low
         else if (price < renko.getExtendedLow())
         {
            // Within an up bar, a break below the extended low moves the open down.
            renko.setExtendedLow(floorToStep(price, barStep, instr));
            renko.setLow(price);
            renko.setOpen(renko.getLow());
         }
         // no new high or low, only need to check new high for the close
         else if (price > renko.getHigh())
         {
            // Inside the extended range, only a higher raw price moves the high and the close.
            renko.setHigh(price);
            renko.setClose(price);
         }
      }
      // at this point we know the renko is a down renko
      // check for new low
      else if (price < renko.getExtendedLow())
      {
         // A down bar extends on a new low, and the close follows it.
         renko.setExtendedLow(floorToStep(price, barStep, instr));
         renko.setLow(price);
         renko.setClose(renko.getLow());
      }
      // check for reversal for a down candle
      else if (price >= renko.getExtendedLow() + reversalDistance)
      {
         if (singleStepReversal && instr.round(renko.getExtendedHigh() - renko.getExtendedLow()) == instr.round(barStep))
         {
            renko.setExtendedHigh(ceilToStep(price, barStep, instr));
            renko.setHigh(price);
            renko.setClose(renko.getHigh());
            renko.setOpen(renko.getLow());
            renko.setReversed(true);
            renko.setUp(true);
         }
         else
         {
            renko.setComplete(true);

            float extLow = renko.getExtendedLow();
            float low = renko.getLow();

            RenkoBar newBar = new RenkoBar(t, bc.getBarSize(), bc.getBarData());

            newBar.setComplete(false);
            // This mirrors the up reversal: the extended low and raw low move one brick up, and
            // the high sits one brick below the snapped extended high.
            newBar.setExtendedLow(extLow + barStep);
            newBar.setLow(low + barStep);
            newBar.setOpen(newBar.getLow());
            newBar.setExtendedHigh(ceilToStep(price, barStep, instr));
            newBar.setHigh(newBar.getExtendedHigh() - barStep);
            newBar.setClose(newBar.getHigh());
            newBar.setUp(true);

            return new Bar[] {newBar};
         }
      }
      // no reversal and not a new low and not a new high
      // need to check for new high and new low values
      else if (price > renko.getExtendedHigh())
      {
         // A down bar pushed above its extended high moves the open up.
         renko.setExtendedHigh(ceilToStep(price, barStep, instr));
         renko.setHigh(price);
         renko.setOpen(renko.getHigh());
      }
      else if (price < renko.getLow())
      {
         // Inside the range, a down bar tracks a lower raw price in both its low and its close.
         renko.setLow(price);
         renko.setClose(price);
      }

      // no new bar, just update
      renko.addVolume(t.getVolumeAsFloat());
      renko.setLastTickTime(t.getTime());
      return null;
   }

   private static float ceilToStep(float price, float step, MWInstrument instr)
   {
      float newLimit = instr.round((float) Math.ceil(price / step) * step);
      // This repeats the boundary rule: an exact boundary is pushed up one step so the extended
      // high stays above the price.
      if (newLimit == price) newLimit += step;
      return instr.round(newLimit);
   }

   private static float floorToStep(float price, float step, MWInstrument instr)
   {
      return instr.round((float) Math.floor(price / step) * step);
   }
}
