/*
 * Builds time bars aligned to session periods. A tick earlier than the last bar's end is added to
 * that bar, which is reopened; for non-intraday sizes that end is taken from the session range
 * around the bar's midpoint. Otherwise a new TimeBar, or a PeriodBar for non-intraday sizes,
 * starts at the session range holding the tick. No bar is started when that period begins over a
 * minute past the context time, or when the tick falls early inside the last bar's own period.
 */
package app.builder;

import bar.PeriodBar;
import app.bar.TimeBar;
import app.bar.builder.BarContext;
import com.melsanex.common.Util;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.TradingCalendar;

/** LinearBarBuilder handles time based bars that are linear in time (e.g. 5 minute bars, 1 day bars, etc) */
public class LinearBarBuilder extends AbstractBarBuilder
{
  private boolean continueFromClose;
  LinearBarBuilder(BarContext context)
  {
    // Decides whether new bars open at the previous bar's close instead of the first tick's price.
    continueFromClose = TradingCalendar.continuesFromClose(context.getInstrument());
  }

  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    MWInstrument inst = context.getInstrument();
    BarSize barSize = context.getBarSize();
    long endTime = Long.MIN_VALUE;
    if(lastBar != null)
    {
      endTime = lastBar.getEndTime();
      if(!barSize.isIntraday())
        endTime = SessionTimes.getSessionRange(inst, barSize, (lastBar.getEndTime() + lastBar.getStartTime()) / 2, context.isExtendedHours()).end;
      long tickTime = tick.getTime();
      if(tickTime < endTime)
      {
        TimeBar lastTimeBar = (TimeBar)lastBar;
        lastTimeBar.setComplete(false);
        
        lastTimeBar.addTick(tick, context.getBarData());
        return null;
      }
    }
    SessionRange times = SessionTimes.getSessionRange(context.getInstrument(), barSize, tick.getTime(), context.isExtendedHours());    
    if(tick.getTime() < times.start)
      return null; // we should never get here

    // Skip ticks whose bar would start more than a minute after the context time
    if(times.start > (context.getTime()+60*1000) )
    {
      return null;
    }

    // Ignore early ticks that fall inside the last bar instead of starting a new one
    long thresh = 1000l; // assume non-daily
    // Non-intraday bars get a one hour plus one second margin, intraday bars one second.
    if(!barSize.isIntraday())
      thresh = 60*60*1000+1000l;
    
    // Drops a tick whose period begins at or after the last bar's start yet well before its end.
    if( (lastBar != null) && (times.start >= lastBar.getStartTime()) && (times.start < (endTime-thresh)) ) 
    {
      // Warnings are throttled to at most one every five seconds per builder instance.
      if((System.currentTimeMillis() - lastWarnTime) > (5 * 1000)){
        lastWarnTime = System.currentTimeMillis();
        System.err.println("LinearBuilder() ignoring tick (2) " + inst.getKey() + " " + Util.formatTime(endTime) + " last bar: " + lastBar + " times.start: " + Util.formatTime(times.start) + " tick: " + tick);
      }
      return null;
    }
    float price = (lastBar != null && continueFromClose) ? lastBar.getClose() : tick.getPrice(context.getBarData());
    TimeBar timeBar = barSize.isIntraday() ? new TimeBar(barSize, times.start, price) : new PeriodBar(barSize, times.start, times.end, price);
    timeBar.addTick(tick, context.getBarData());
    return new Bar[] { timeBar }; 
  }
  private long lastWarnTime = 0;
}
