/*
 * Builds bars that complete once price moves a fixed reversal amount from their open. Each new
 * bar's open is pinned to the nearest edge of the previous completed bar, or to the price when the
 * price is inside that bar. A large move is split into consecutive bars one reversal amount apart,
 * with the last ending at the tick price. prevBar carries the last completed bar between calls.
 */
package app.builder;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import app.bar.OpenCloseBar;
import app.bar.builder.BarContext;

@SuppressWarnings("deprecation")
public class ReversalBarBuilder extends AbstractBarBuilder {
	float reversalAmount;
	float baseSize;
	OpenCloseBar prevBar;

	ReversalBarBuilder(BarContext context) {
		BarSize barSize = context.getBarSize();
		MWInstrument instr = context.getInstrument();
		this.baseSize = context.getBoxSize();
		this.reversalAmount = instr.round(baseSize * barSize.getInterval());
	}

	@Override
	public Bar[] build(Tick tick, Bar bar, BarContext context) {
		MWInstrument instr = context.getInstrument();
		OpenCloseBar ranger = (OpenCloseBar) bar;
		float price = tick.getPrice(context.getBarData());
		BarSize barSize = context.getBarSize();
		if (ranger == null) {
			ranger = new OpenCloseBar(barSize, tick, price);
			return new Bar[] {ranger};
		} else {
			boolean newBarStarted = false;
			// A bar created here must be returned even if nothing completes. newBarStarted tracks that.
			if (ranger.isComplete()) {
				prevBar = ranger;
				ranger = new OpenCloseBar(barSize, tick, price);
				if (ranger.getStartTime() <= prevBar.getStartTime())
					ranger.setStartTime(prevBar.getStartTime() + 1);
				newBarStarted = true;
			} else 
				ranger.addTick(tick);

			// Inside the previous bar's range, the open follows the price and the bar cannot
			// complete on this tick.
			boolean insidePrevRange = false;
			if (prevBar != null) {
				float low = prevBar.getLow();
				float high = prevBar.getHigh();
				if (price < low) ranger.setOpen(low);
				else if (price > high) ranger.setOpen(high);

				if (price <= high && price >= low) {
					insidePrevRange = true;
					ranger.setOpen(price);
				}
			}

			float high = Util.max(ranger.getHigh(), price);
			float low = Util.min(ranger.getLow(), price);
			if (insidePrevRange || instr.round(high - low) < reversalAmount) {
				ranger.setClose(price);
				// A body value of 0 is treated as unset.
				if (ranger.getBodyLow() == 0 || price < ranger.getBodyLow()) ranger.setBodyLow(price);
				if (ranger.getBodyHigh() == 0 || price > ranger.getBodyHigh()) ranger.setBodyHigh(price);
				if (newBarStarted) return new Bar[] {ranger};
				return null;
			} 
			if (price > ranger.getOpen()) ranger.setClose(instr.round(ranger.getOpen() + reversalAmount));
			else ranger.setClose(instr.round(ranger.getOpen() - reversalAmount));
			ranger.setComplete(true);
			float close = ranger.getClose();
			prevBar = ranger;
			// e.g. open 100, reversal 2 and price 105 close this bar at 102 and give cnt 2.
			int cnt = (int) Math.ceil(Math.abs(price - close) / reversalAmount);
			if (cnt <= 1 && !newBarStarted) {
				// With at most one amount left, one follow-on bar runs from the close to the
				// price. It is complete only when exactly one amount away; e.g. price 103 after
				// close 102 leaves it open.
				ranger = new OpenCloseBar(barSize, tick.getTime(), close, price);
				if (ranger.getStartTime() <= prevBar.getStartTime())
					ranger.setStartTime(prevBar.getStartTime() + 1);
				ranger.setEndTime(Math.max(ranger.getStartTime(), tick.getTime()));
				if (Math.abs(price - close) == reversalAmount)	ranger.setComplete(true);
				else ranger.setComplete(false);
				return new Bar[] {ranger};				
			}			

			if (cnt < 1) cnt = 1;
			List<Bar> list = null;
			if (newBarStarted)
				list = Util.toList(new Bar[] {ranger});
			else 
				list = new ArrayList<Bar>();

			long start = prevBar.getEndTime();
			if (start <= prevBar.getStartTime()) 
				start = prevBar.getStartTime() + 1;
			long timeAdj = tick.getTime() - start;
			if (cnt > 1) timeAdj = timeAdj / (cnt - 1);
			if (timeAdj <= 0) timeAdj = 1;
			// Each bar steps one amount toward the price and the last ends at the price; e.g.
			// close 102 and price 105 give 102 to 104, then 104 to 105, with start times spaced by
			// timeAdj.
			for (int i = 0; i < cnt; i++) {
				float adj = reversalAmount;
				if (price <= close) adj *= -1;
				float c = close + adj;
				if (i == cnt - 1) c = price;
				ranger.setComplete(true);
				prevBar = ranger;
				ranger = new OpenCloseBar(barSize, start, close, c);
				list.add(ranger);
				close = c;
				start += timeAdj;
			}
			// The last bar stays open when its body is under one amount; otherwise it is complete
			// only if both its high and low differ from the bar before it.
			if (Math.abs(ranger.getClose() - ranger.getOpen()) < reversalAmount) {
				ranger.setComplete(false);
			} else {
				//Mark bars complete until we hit the point at which it breaks the trend
				if (ranger.getHigh() != prevBar.getHigh() && ranger.getLow() != prevBar.getLow())
					ranger.setComplete(true);
				else
					ranger.setComplete(false);
			}
			return list == null ? null : list.toArray(new Bar[0]);
		}
	}
}
