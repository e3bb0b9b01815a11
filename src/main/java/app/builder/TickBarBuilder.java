/*
 * Groups ticks into bars holding a set number of trades, taken from the bar size interval. A tick
 * joins the current bar while that bar has fewer trades than the interval. Otherwise a new bar
 * starts at the old bar's end time, kept after its start. A bar is marked complete once its trade
 * count reaches the interval.
 */
package app.builder;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import app.bar.TickBar;
import app.bar.builder.BarContext;

public class TickBarBuilder extends AbstractBarBuilder {
	@Override
	public Bar[] build(Tick tick, Bar bar, BarContext cntx) {
		TickBar tickBar;
		BarSize barSize = cntx.getBarSize();
		TickBar b = (TickBar)bar;
		if (b != null && b.getTrades() < barSize.getInterval()) {
			tickBar = b;
			b.addTick(tick, cntx.getBarData());
			tickBar.setComplete(tickBar.getTrades() >= barSize.getInterval());
			return null;
		}
		long time = tick.getTime();
		if (b != null) {
			time = b.getEndTime();
			if (time <= b.getStartTime()) 
				time = b.getStartTime() + 1;
		}
		tickBar = new TickBar(barSize, time);
		tickBar.addTick(tick, cntx.getBarData());
		tickBar.setComplete(tickBar.getTrades() >= barSize.getInterval());
		return new Bar[] {tickBar};
	}

}
