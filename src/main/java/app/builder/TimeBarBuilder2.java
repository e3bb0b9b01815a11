/*
 * Builds fixed-duration time bars inside the instrument's trading session, tracking the current
 * session window across calls. Ticks before the session start are dropped. A tick past the current
 * bar's end completes that bar and starts the next, filling any whole skipped intervals with bars
 * at the tick price.
 */
package app.builder;

import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import app.bar.TimeBar;
import app.bar.builder.BarContext;

/**
 * Implementation of the TimeBar builder.
 */
public class TimeBarBuilder2 extends AbstractBarBuilder {
	/**
	 * Cached session window; -1 means not yet set, and newSession marks that the next bar must
	 * realign to the session range instead of following on from the previous bar.
	 */
	private long dayStart = -1;
	private long dayEnd = -1;
	private boolean newSession = false;

	@Override
	public Bar[] build(Tick tick, Bar bar, BarContext cntx) {
		BarSize barSize = cntx.getBarSize();
		BarData barData = cntx.getBarData();
		MWInstrument instr = cntx.getInstrument();
		long time = tick.getTime();
		boolean extHours = cntx.isExtendedHours();
		TimeBar timeBar = (TimeBar)bar;
		if (dayStart == -1) {
			dayStart = instr.getStartOfDay(time, extHours);
			dayEnd = instr.getEndOfDay(time, extHours);
			// A session whose end comes before its start runs into the next day, so its end is
			// taken from the following day.
			if (dayEnd < dayStart) dayEnd = instr.getEndOfNextDay(time, extHours);
		}
		// The window advances by one session for each tick that passes its end.
		if (time >= dayEnd) {
			dayStart = instr.getStartOfNextDay(dayStart, extHours);
			dayEnd = instr.getEndOfNextDay(dayEnd, extHours);
			if (dayEnd < dayStart) dayEnd = instr.getEndOfNextDay(dayEnd, extHours);
			newSession = true;
		}

		if (time < dayStart) return null;
		
		
		if (timeBar == null) {
			long startTime = SessionTimes.getSessionRange(instr, barSize, tick.getTime(), extHours).start;
			if (!isNotTooFarAhead(startTime)) return null;
			newSession = false;
			return new Bar[] {new TimeBar(barSize, startTime, tick, barData)};
		} else if (time >= bar.getEndTime()) {
			timeBar.setComplete(true);
			long barStart = newSession ? SessionTimes.getSessionRange(instr, barSize, time, extHours).start : timeBar.getEndTime();
			newSession = false;
			if (!instr.isInsideTradingHours(time, extHours)) return null;
			if (!isNotTooFarAhead(barStart)) return null;
			
			if (tick.getTime() < barStart + barSize.getSizeMillis())
				return new Bar[] {new TimeBar(barSize, barStart, tick, barData)};

			List<Bar> bars = new ArrayList<Bar>();
			while (true) {
				// e.g. 60000-unit bars, barStart 0 and time 150000 add filler bars at 0 and 60000,
				// then the bar at 120000 takes the tick; leaving trading hours realigns the start
				// to the session range.
				if (barStart + barSize.getSizeMillis() > time) break;
				if (!instr.isInsideTradingHours(barStart, extHours)) {
					barStart = SessionTimes.getSessionRange(instr, barSize, time, extHours).start;
					break;
				}
				bars.add(new TimeBar(barSize, barStart, tick.getPrice(cntx.getBarData())));
				barStart += barSize.getSizeMillis();
			}
			bars.add(new TimeBar(barSize, barStart, tick, barData));
			return bars.toArray(new Bar[0]);
		}

		timeBar.addTick(tick, barData);

		return null;
	}
}
