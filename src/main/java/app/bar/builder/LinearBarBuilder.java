package app.bar.builder;

import com.melsanex.common.Util;
import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.TradingCalendar;

import bars.BaseBar;

public class LinearBarBuilder extends AbstractBarBuilder {
  /**
   * This throttles the ignored-tick messages to at most one every five seconds per builder.
   */
  private long lastLogTime = 0;
  
  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize size = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();
    long endTime = Long.MIN_VALUE;
    BaseBar last = (BaseBar)bar;
    long tickTime = tick.getTime();
    if (last != null) {
      endTime = last.getEndTime();
      if (!size.isIntraday()) {
        // Bars that are not intraday end at the end of the session holding the midpoint of the
        // bar.
        endTime = SessionTimes.getSessionRange(instrument, size, ((endTime + last.getStartTime())/2), ctx.isExtendedHours()).end;
      }

      if (tickTime < endTime) {
        // We have a bar that is still in progress, update it and return
        last.setComplete(false);
        last.addTick(tick, instrument);
        return null;
      }
    }

    SessionRange times = SessionTimes.getSessionRange(instrument, size, tickTime, ctx.isExtendedHours());
    // Ticks before the start of their own session never produce a bar.
    if (tickTime < times.start) {
      // We are ignoring this tick
      if (System.currentTimeMillis()-lastLogTime > 5000) {
        lastLogTime = System.currentTimeMillis();
        System.err.println("LinearBuilder() ignoring tick (1) " + instrument.getKey() + " " + Util.formatTime(endTime) + " last bar: " + last + " times.start: " + Util.formatTime(times.start) + " tick: "+ tick);
      }
      return null;
    }

    if (!isRecentTime(times.start)) return null;
    
    // Check for overlap or possibly missing part of the last bar in the case of the tick time being after the end time of the last bar
    long diff = 1000;
    // Bars that are not intraday allow one hour and one second of overlap instead of one second.
    if (!size.isIntraday())
      diff = 60*60*1000+1000;

    // A new range that starts inside the last bar, well before its end, would overlap it, so the
    // tick is dropped.
    if (last != null && times.start >= last.getStartTime() && (times.start < (endTime-diff))) {
      if (System.currentTimeMillis()-lastLogTime > 5000) {
        lastLogTime = System.currentTimeMillis();
        System.err.println("LinearBuilder() ignoring tick (2) " + instrument.getKey() + " " + Util.formatTime(endTime) + " last bar: " + last + " times.start: " + Util.formatTime(times.start) + " tick: "+ tick);
      }
      return null;
    }
    
    BaseBar current = null;
    // if we are here the tick is part of this new bar.  Check if trading calendar or not.
    if (last != null && TradingCalendar.hasCalendar(instrument)) {
      current = BaseBar.createForInstrument(instrument, size, times.start, last.getClose(), last.getBid(), last.getAsk());
    }
    else {
      current = BaseBar.createForInstrument(instrument, size, times.start, tick.getPrice(), tick.getBidPrice(), tick.getAskPrice());
    }

    // Bars that are not intraday end at the end of the session
    if (!size.isIntraday())
      current.setEndTime(times.end);
    current.addTick(tick, instrument);
    current.setComplete(false);
    if (last != null) last.setComplete(true);

    return new Bar [] { current };
  }
}
