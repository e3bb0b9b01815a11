package app.bar.builder;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Tick;

import bars.OhlcBar;

/**
 * Builds Threshold bars of a specified size.
 */
public class ThresholdBuilder extends AbstractBarBuilder
{
   private float reversalSize;
   private float minSize;

   public ThresholdBuilder(BarContext bc)
   {
      BarSize barSize = bc.getBarSize();
      // Both sizes scale with the box size. Example: box 0.25 with interval 8 gives 2.0, and
      // reverse interval 4 gives 1.0.
      this.reversalSize = barSize.getReverseInterval() * bc.getBoxSize();
      this.minSize = barSize.getInterval() * bc.getBoxSize();
   }

   @Override
   public Bar[] build(Tick t, Bar bar, BarContext bc)
   {
      OhlcBar b = (OhlcBar) bar;
      BarSize barSize = bc.getBarSize();
      Enums.BarData barData = bc.getBarData();

      if (b == null)
      {
         return new Bar[] {new OhlcBar(t, barSize, barData, null)};
      }

      // A complete bar is never changed. This tick only opens the next bar, linked to the
      // completed one.
      if (b.isComplete()) // Previous bar is complete, start a new one
      {
         return new Bar[] {new OhlcBar(t, barSize, barData, b)};
      }

      float price = t.getPrice(barData);
      b.setClose(price);
      b.addVolume(t.getVolumeAsFloat());
      b.setLastTickTime(t.getTime());

      float high = b.getHigh();
      float low = b.getLow();

      // A bar cannot complete until its high-low span reaches minSize.
      if (high - low < this.minSize) // Not at least the minimum size yet
      {
         return null;
      }
      else if (b.getUp() == null) // Direction (up/down) has not been set yet
      {
         // The first qualifying pullback sets the direction. A retreat from the high marks the bar
         // up, and a rise from the low marks it down.
         if (high - price >= reversalSize)
         {
            b.setComplete(true);
            b.setUp(true);
         }
         else if (price - low >= reversalSize)
         {
            b.setComplete(true);
            b.setUp(false);
         }
      }
      else // Direction (up/down) already set
      {
         // Once the direction is set, only a pullback against it completes the bar.
         if (b.getUp())
         {
            if (high - price >= reversalSize)
            {
               b.setComplete(true);
            }
         }
         else // Down
         {
            if (price - low >= reversalSize)
            {
               b.setComplete(true);
            }
         }
      }
      return null;
   }
}
