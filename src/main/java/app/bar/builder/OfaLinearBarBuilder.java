package app.bar.builder;

import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.TimeBar;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

public class OfaLinearBarBuilder extends AbstractBarBuilder {
  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize size = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();
    long endTime = Long.MIN_VALUE;
    if (bar != null) {
      endTime = bar.getEndTime();
      if (!size.isIntraday()) {
        // Bars that are not intraday end at the end of the session holding the midpoint of the
        // bar.
        endTime = SessionTimes.getSessionRange(instrument, size, ((endTime + bar.getStartTime())/2), ctx.isExtendedHours()).end;
      }

      if (tick.getTime() < endTime) {
        // We have a bar that is still in progress, update it and return
        TimeBar lastBar = (TimeBar)bar;
        lastBar.setComplete(false);
        lastBar.addTick(instrument, tick, ctx.getBarData());
        return null;
      }
    }

    SessionRange times = SessionTimes.getSessionRange(instrument, size, tick.getTime(), ctx.isExtendedHours());
    if (tick.getTime() < times.start) {
      // We are ignoring this tick
      return null;
    }

    // A session starting more than five minutes in the future produces no bar.
    if (!isRecentTime(times.start)) return null;
    
    // Check for overlap or possibly missing part of the last bar in the case of the tick time being after the end time of the last bar
    long diff = 1000;
    
    // A new range starting inside the existing bar, over one second before its end, overlaps it,
    // so the tick is dropped. Unlike LinearBarBuilder, the margin is not widened for bars that are
    // not intraday.
    if (bar != null && times.start >= bar.getStartTime() && (times.start < (endTime-diff))) {
      return null;
    }
    
    // The new bar starts at the session start, not at the tick time.
    TimeBar current = new TimeBar(instrument, size, times.start, tick, ctx.getBarData(), ctx.getOfaSettings());
    if (bar != null) ((TimeBar)bar).setComplete(true);
    return new Bar [] { current };
  }
}
