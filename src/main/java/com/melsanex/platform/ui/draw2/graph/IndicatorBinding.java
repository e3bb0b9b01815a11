/*
 * Keeps one indicator line on the graph's value axis in step with a live source. The constructor
 * picks the source by indicator id and subscribes one listener: "midpoint" watches ask and bid
 * changes, "avgEntry" watches position changes, "last" watches ticks, and any other id watches the
 * ticker property of that name. destroy runs the same switch to remove that listener, so the two
 * switches must stay matched. PriceGraph creates and destroys these bindings.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.TickOperation;

import java.beans.PropertyChangeListener;

class IndicatorBinding implements com.melsanex.common.util.Destroyable {
	final PriceGraph graph;
	IndicatorInfo indicator;
	PropertyChangeListener propertyListener;
	Runnable avgEntryListener;
	TickOperation tickListener;

	IndicatorBinding(PriceGraph g, IndicatorInfo indicator) {
		graph = g;
		// Ask and bid events carry only one side of the quote, so for "midpoint" the value is read
		// back from the ticker. The graph is only repainted when setLineValue reports a change.
		propertyListener = (e) -> {
			double value = Util.toDouble(e.getNewValue());
			if (Util.isEqual(this.indicator.getId(), "midpoint"))
				value = g.view.getTicker().getMidpoint();
			if (g.valueAxis.setLineValue(this.indicator, value))
				g.onChanged();
		};
		avgEntryListener = () -> {
			Account account = g.view.getAccount();
			if (account == null) return;
			PositionSummary sum = Positions.getSummary(g.view.getInstrument2(), account);
			VerticalAxis a = g.valueAxis;
			// With no position the line value is -1, the same value getIndicatorValue gives for
			// this case.
			double value = sum != null ? a.roundToMinorTick(sum.getAvgPrice()) : -1;
			a.setLine(this.indicator.getId(), value, this.indicator);
		};
		tickListener = (t) -> {
			// The tick price is rounded to the instrument before it reaches the axis.
			if (g.valueAxis.setLineValue(this.indicator, g.view.getInstrument2().round((double) t.getPrice())))
				g.onChanged();
		};
		// The listeners read this.indicator when they run, not when they are created, so assigning
		// it after them still works.
		this.indicator = indicator;
		Ticker t = graph.view.getTicker();
		switch (indicator.getId()) {
			case "midpoint":
				t.addPropertyChangeListener("askPrice", propertyListener);
				t.addPropertyChangeListener("bidPrice", propertyListener);
				break;
			case "avgEntry":
				Positions.addListener(avgEntryListener);
				break;
			case "last":
				t.addListener(tickListener);
				break;
			default:
				t.addPropertyChangeListener(indicator.getId(), propertyListener);
				break;
		}
	}

	@Override
	public void destroy() {
		Ticker t = graph.view.getTicker();
		switch (indicator.getId()) {
			case "midpoint":
				t.removePropertyChangeListener("askPrice", propertyListener);
				t.removePropertyChangeListener("bidPrice", propertyListener);
				break;
			case "avgEntry":
				Positions.removeListener(avgEntryListener);
				break;
			case "last":
				t.removeListener(tickListener);
				break;
			default:
				t.removePropertyChangeListener(indicator.getId(), propertyListener);
				break;
		}
	}

}
