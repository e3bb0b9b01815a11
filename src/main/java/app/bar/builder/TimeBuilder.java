/*
 * Builds time bars aligned to session ranges. The session bounds live in fields across calls: they
 * are set from the first tick and advanced a day at a time once a tick reaches the session end.
 * The newSession flag then makes the next bar align to the SessionTimes range rather than to the
 * previous bar's end. Ticks before the session start, outside trading hours, or failing
 * isRecentTime produce nothing. A tick past the current bar's end completes that bar and returns a
 * new one, preceded by zero-volume bars for any whole intervals skipped; other ticks are added to
 * the current bar and return null.
 */
package app.bar.builder;

import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import bars.BaseBar;
import bars.BidAskBar;
import bars.LinearBar;

/**
 * Builds time bars.
 * A BidAskBar is created when the instrument has historical bid/ask data and
 * is not custom, otherwise a LinearBar.
 */
public class TimeBuilder extends AbstractBarBuilder
{
   @Override
   public Bar[] build(Tick t, Bar b, BarContext bc)
   {
      BarSize barSize = bc.getBarSize();
      MWInstrument instr = bc.getInstrument();
      long time = t.getTime();
      boolean extendedHours = bc.isExtendedHours();

      BaseBar bar = (BaseBar) b;

      if (sessionStart == -1) // Initialize Session
      {
         sessionStart = instr.getStartOfDay(time, extendedHours);
         sessionEnd = instr.getEndOfDay(time, extendedHours);

         // A session whose end falls before its start crosses midnight, so the end is taken from
         // the following day.
         if (sessionEnd < sessionStart)
            sessionEnd = instr.getEndOfNextDay(time, extendedHours);
      }

      while (time >= sessionEnd) // New Session hit
      {
         // When a session boundary is passed, the bounds advance a day at a time until the session
         // ends after the tick. The next bar is then aligned from the tick rather than from the
         // previous bar's end.
         sessionStart = instr.getStartOfNextDay(sessionStart, extendedHours);
         sessionEnd = instr.getEndOfNextDay(sessionEnd, extendedHours);

         if (sessionEnd < sessionStart)
            sessionEnd = instr.getEndOfNextDay(sessionEnd, extendedHours);

         newSession = true;
      }

      // After the bounds advance, a tick can fall in the gap before the next session opens.
      if (time < sessionStart) // Before the session start
      {
         return null;
      }

      Bar[] finalBars = null;
      BaseBar newBar = null;
      if (bar == null) // First tick
      {
         // The first bar's start snaps to the session range that contains the tick.
         long ts = SessionTimes.getSessionRange(instr, barSize, t.getTime(), extendedHours).start;
         if (!isRecentTime(ts)) return null;
         newSession = false;
         return new Bar[] {createBar(ts, bc, t)};
      }

      if (time >= bar.getEndTime()) // Bar Completed
      {
         long ts;
         if (newSession)
         {
            ts = SessionTimes.getSessionRange(instr, barSize, time, extendedHours).start;
         }
         else
         {
            ts = bar.getEndTime();
         }
         newSession = false;

         // Ticks outside trading hours leave the current bar untouched and return nothing.
         if (!instr.isInsideTradingHours(time, extendedHours))
         {
            return null;
         }

         if (!isRecentTime(ts))
         {
            return null;
         }

         bar.setComplete(true);
         // For example, with ts at 0, a size of 5 and a tick at 3, one new bar is made. A tick at
         // 12 instead yields filler bars at 0 and 5, then a new bar at 10.
         if (t.getTime() < ts + barSize.getSizeMillis())
         {
            newBar = createBar(ts, bc, t);
            finalBars = new Bar[] {newBar};
         }
         else // Gap after last tick before new tick
         {
            List<BaseBar> newBars = new ArrayList<>();

            while (ts + barSize.getSizeMillis() <= time)
            {
               // If a filler would start outside trading hours, filling stops and the next bar
               // restarts from the tick's session range.
               if (!instr.isInsideTradingHours(ts, extendedHours))
               {
                  ts = SessionTimes.getSessionRange(instr, barSize, time, extendedHours).start;
                  break;
               }
               BaseBar zeroVolumeBar = createBar(ts, bc, t);
               // Fillers take the gapping tick's prices, then have their volume reset to zero and
               // are marked complete.
               zeroVolumeBar.addTick(t, null, true);
               zeroVolumeBar.setVolume(0);
               zeroVolumeBar.setComplete(true);
               newBars.add(zeroVolumeBar);
               ts += barSize.getSizeMillis();
            }
            newBar = createBar(ts, bc, t);
            newBars.add(newBar);
            finalBars = newBars.toArray(new Bar[0]);
         }
      }
      else
      {
         bar.setComplete(false);
         bar.addTick(t, null, true);
      }
      return finalBars;
   }

   private BaseBar createBar(long ts, BarContext bc, Tick t)
   {
      BarSize barSize = bc.getBarSize();
      MWInstrument instr = bc.getInstrument();

      BaseBar bar = null;
      if (instr.hasHistoricalBidAskData() && !instr.isCustom())
      {
         bar = new BidAskBar(barSize, ts, t.getBidPrice(), t.getAskPrice());
      }
      else
      {
         bar = new LinearBar(barSize, ts, t.getPrice());
      }
      // The creating tick is added at once, so every new bar already includes it.
      bar.addTick(t, instr);
      bar.setComplete(false);
      return bar;
   }

   /**
    * Session state persists across build calls; -1 marks it as not yet initialized.
    */
   private long sessionStart = -1;
   private long sessionEnd = -1;
   /**
    * Set when a session boundary is passed, and cleared once the next bar start is chosen.
    */
   private boolean newSession = false;
}
