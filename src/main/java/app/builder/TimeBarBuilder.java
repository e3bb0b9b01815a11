/*
 * Builds LegacyTimeBar bars per session period. A tick before the last bar's end is added to that
 * bar after reset(false); for non-intraday sizes that end is the end of the session range around
 * the bar's midpoint. Otherwise a bar starts for the period holding the tick, unless that period
 * begins over five minutes ahead of the calendar time.
 */
package app.builder;

import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.LegacyTimeBar;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;
import app.bar.builder.BarContext;

/** Builds time (traditional) based bars */
public class TimeBarBuilder extends AbstractBarBuilder
{
  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    BarSize barSize = context.getBarSize();
    MWInstrument inst = context.getInstrument();
    long endTime = Long.MIN_VALUE;
    if(lastBar != null)
    {
      endTime = lastBar.getEndTime();
      if(!barSize.isIntraday())
        endTime = SessionTimes.getSessionRange(inst, barSize, (lastBar.getEndTime() + lastBar.getStartTime()) / 2, context.isExtendedHours()).end;
      if(tick.getTime() < endTime)
      {
        LegacyTimeBar bar = (LegacyTimeBar)lastBar;
        bar.reset(false);
        bar.addTick(inst, tick, context.getBarData());
        return null;
      }
    }
    SessionRange times = SessionTimes.getSessionRange(context.getInstrument(), barSize, tick.getTime(), context.isExtendedHours());
    if(tick.getTime() < times.start)
      return null; // we should never get here
    if(!isNotTooFarAhead(times.start))
      return null;
    
    // A tick whose period starts inside the last bar, more than a second before its end, is
    // dropped.
    if( (lastBar != null) && (times.start >= lastBar.getStartTime()) && (times.start < (endTime-1000l)) ) return null;

    return new Bar[] { new LegacyTimeBar(inst, barSize, times.start, tick, context.getBarData(), context.getOfaSettings()) }; 
  }
}
