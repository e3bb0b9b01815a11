/*
 * Draws the price pane of a chart: bars as OHLC or candle items or as a close-price path, a faint
 * instrument-name watermark, and indicator lines on the value axis kept live by IndicatorBinding
 * objects. needsLayout chooses the axis range by scaling mode (auto, price range or square), and
 * keepQuoteVisible pans the axis in timed steps so bid and ask stay inside an edge margin. User
 * events clear the items and call onInit, which builds items only when the list is empty and
 * otherwise updates them. Millisecond times map to item indexes through a binary search over bar
 * time spans.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.TextBlockFactory;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.TextStyle;

import analysis.model.AnalysisModel2;
import bars.DataBar;
import app.bars.UserEvent;
import app.ui.BarItem;
import app.ui.CandleBarItem;
import figures.ExtraFigure;
import app.ui.Figure;
import app.ui.FigureBase;
import figures.OhlcBarItem;
import app.ui.TextItem;
import fonts.Fonts;

import text.TextBlock;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceGraph extends Graph {
	/**
	 * Visible bar items in index order from firstVisibleIndex; the time search relies on their
	 * start times rising.
	 */
	List<BarItem> items = new ArrayList<>();

	Path2D path = new Path2D.Double();

	/**
	 * Cached text block, recreated only when the label text changes.
	 */
	TextBlock watermark;
	TextItem lineLabel = new TextItem(this, "", -1, Fonts.getLabelFont());

	Account account;

	/**
	 * One binding per enabled indicator; each holds listeners on the ticker or on Positions, so it
	 * must be destroyed before it is dropped.
	 */
	List<IndicatorBinding> indicatorBindings = new ArrayList<>();

	// set while a pan towards the current quote is still in progress
	boolean scalingPending = false;

	List<ExtraFigure> extraItems = new ArrayList<>();

	public PriceGraph(AnalysisModel2 model, AxisConfig gc) {
		super(model, gc, gc.getTimeAxis(), new InstrumentPriceAxis(gc));

		titleLabel = new TextItem(this, gc.getTicker().getSymbol(), -1, Fonts.getSymbolFont().withColor(gc.getChartTheme().CHART_LABEL_TEXT));
		titleLabel.setLocation(10, 10);
		titleLabel.update();

		rebuildIndicators();
	}

	public boolean showsSymbolLabel() {
		return true;
	}

	public boolean isWatermarkShown() {
		return view.isLogScale() && view.getCurrentInstrument() != view.getInstrument2();
	}

	@Override
	public void postLayout() {
	}

	@Override
	public void reset() {
		onRefresh();
	}

	private void resetPositions() {
	}


	private void onAccountChanged(Account before, Account after) {
		resetPositions();
	}

	void onRefresh() {
	}

	/**
	 * Bindings are destroyed first so their ticker and Positions listeners are removed before the
	 * graph itself is torn down.
	 */
	@Override
	public void destroy() {
		for (IndicatorBinding b : indicatorBindings)
			b.destroy();
		indicatorBindings.clear();
		super.destroy();
	}

	@Override
	public void onSettingChanged(Ticker t, String name, Object value) {
		if ("bid".equals(name) || "ask".equals(name))
			keepQuoteVisible();
	}

	/**
	 * Pans one step, then reschedules itself every 20 ms until the condition holds, scaling
	 * becomes locked, or a step no longer moves the range. Each exit clears scalingPending, which
	 * keeps keepQuoteVisible from starting a second chain while one runs.
	 */
	void panWhenReady(double delta, PriceCondition condition) {
		if (!panByDelta(delta)) {
			scalingPending = false;
			return;
		}
		if (condition.check() || isScalingLocked()) {
			scalingPending = false;
			return;
		}
		com.melsanex.common.Tasks.runLater(() -> panWhenReady(delta, condition), 20);
	}

	/**
	 * True when any of these holds: scaling is not PRICE_RANGE, the default range is disabled,
	 * there are no bars, or the view shows percent change or is inverted.
	 */
	boolean isScalingLocked() {
		return view.getScaling() != Enums.Scaling.PRICE_RANGE || !view.createDefaultRange().isEnabled() || timeAxis.getBars().isEmpty() || view.isPercentChange() || view.isInverted();
	}

	void keepQuoteVisible() {
		if (scalingPending || isScalingLocked()) return;
		VerticalAxis a = valueAxis;
		Ticker t = view.getTicker();
		// Margin in price units, e.g. 5 ticks × 0.25 min tick = 1.25.
		double edge = view.createDefaultRange().getTicks() * t.getInstrument().getMinTick();
		float askPrice = t.getAskPrice();
		if (askPrice == 0) askPrice = t.getLastPrice();
		float bidPrice = t.getBidPrice();
		if (bidPrice == 0) bidPrice = t.getLastPrice();
		// A zero side falls back to the last price; if that is zero too, nothing is panned.
		if (bidPrice == 0 || askPrice == 0) return;
		if (!a.rangeSet) return;
		if (askPrice > t.round(a.maxValue - edge)) {
			// Grows the step by pixelsPerTick until it is at least one pixel, counting the ticks
			// it covers; e.g. 0.3 px per tick gives 1.2 px and scrollPerTick 4.
			double YPerScroll = a.pixelsPerTick;
			if (YPerScroll <= .0001) return;
			int ticksDelta = (int) Math.round((askPrice - t.round(a.getMaxValue() - edge)) / t.getInstrument().getMinTick());
			int scrollPerTick = 1;
			while (YPerScroll < 1) {
				YPerScroll += a.pixelsPerTick;
				scrollPerTick++;
			}
			double scrollDelta = (double) ticksDelta / scrollPerTick;
			// Enlarges the step so the pan takes about 100 steps; e.g. 1000 ticks / 4 = 250 steps,
			// so 1.2 px × 2.5 = 3 px.
			if (scrollDelta > 100) YPerScroll *= (scrollDelta / 100.0);
			scalingPending = true;
			final float askPrice1 = askPrice;
			panWhenReady(YPerScroll, () -> askPrice1 < t.round(a.getMaxValue() - edge));
		} else if (bidPrice < t.round(a.minValue + edge)) {
			// Skipped when the ask is within two edges of the top, since lowering the range would
			// move the ask toward the top edge.
			if (askPrice >= t.round(a.maxValue - 2 * edge)) return;
			double YPerScroll = a.pixelsPerTick;
			if (YPerScroll <= .0001) return;
			int ticksDelta = (int) Math.round((t.round(a.getMinValue() + edge) - bidPrice) / t.getInstrument().getMinTick());
			int scrollPerTick = 1;
			while (YPerScroll < 1) {
				YPerScroll += a.pixelsPerTick;
				scrollPerTick++;
			}
			double scrollDelta = (double) ticksDelta / scrollPerTick;
			if (scrollDelta > 100) YPerScroll *= (scrollDelta / 100.0);
			scalingPending = true;
			final float bidPrice1 = bidPrice;
			// A negative delta pans down until the bid sits above the bottom edge.
			panWhenReady(-YPerScroll, () -> bidPrice1 > t.round(a.minValue + edge));
		}
	}

	/**
	 * Converts pixels to price units with unitsPerPixel, rounds to a tick and shifts both ends so
	 * the range width is kept. It returns false when the graph is destroyed, the view is inverted,
	 * or the shift is zero or rounds to zero, which ends panWhenReady's chain.
	 */
	boolean panByDelta(double pixels) {
		if (isDestroyed() || pixels == 0 || view.isInverted()) return false;
		VerticalAxis a = valueAxis;
		double lo = a.minValue, range = a.maxValue - lo;
		double units = pixels * a.unitsPerPixel;
		units = a.roundToTick(units);
		if (units == 0) return false;
		lo = a.roundToTick(lo + units);
		a.setRange(lo, lo + range);
		return true;
	}

	/**
	 * Old bindings are removed first. An enabled indicator gets its line set to the current value
	 * and a binding for later updates; a disabled indicator has its line removed.
	 */
	public void rebuildIndicators() {
		for (IndicatorBinding b : indicatorBindings)
			b.destroy();
		indicatorBindings.clear();
		for (IndicatorInfo i : view.getChartSettings().getIndicators().getAll()) {
			if (i.isEnabled()) {
				valueAxis.setLine(i.getId(), getIndicatorValue(i), i);
				indicatorBindings.add(new IndicatorBinding(this, i));
			} else valueAxis.removeLine(i.getId());
		}
		onChanged();
	}

	/**
	 * midpoint gives the ticker midpoint. avgEntry gives -1 with no account or no position,
	 * otherwise the average price rounded to a minor tick. Any other id gives the ticker's value
	 * under that id, or 0 when there is none.
	 */
	double getIndicatorValue(IndicatorInfo i) {
		Ticker t = view.getTicker();
		if (Util.isEqual(i.getId(), "midpoint")) return t.getMidpoint();
		Account account = view.getAccount();
		if (Util.isEqual(i.getId(), "avgEntry")) {
			PositionSummary summary = account == null ? null : Positions.getSummary(view.getCurrentInstrument(), account);
			return summary == null ? -1 : valueAxis.roundToMinorTick(summary.getAvgPrice());
		}
		Double value = t.getDouble(i.getId());
		return value == null ? 0 : value;
	}

	@Override
	protected void drawUnderlay(FXGraphics2D g) {
		if (view.getBarType() == Enums.BarType.NO_BARS) return;
		// In percent-change mode a dashed line marks the zero value across the full width.
		if (view.isPercentChange()) {
			double y = valueAxis.valueToY(0);
			g.setColor(view.getChartTheme().AXIS_LINE);
			g.setStroke(Strokes.DASH_LINE);
			g.drawLine(0, y, size.getMaxX(), y);
		}
		if (view.getBarType().isLine()) {
			if (!Util.isEmpty(lineLabel.getText()))
				lineLabel.draw(g);
			g.setColor(view.getBarTheme().getBarNeutral());
			g.setStroke(Strokes.SOLID_LINE);
			g.draw(path);
		} else
			for (BarItem i : items)
				i.draw(g);
	}

	@Override
	protected void drawContent(FXGraphics2D g) {

		if (!view.getChartSettings().isShowWM()) return;
		MWInstrument inst = view.getInstrument2();
		String label = inst.getDescription();
		// The description is used when it is not blank, otherwise the title; a blank result draws
		// nothing.
		if (label == null || label.trim().isEmpty()) label = inst.getTitle();
		if (label == null) label = "";
		label = label.trim();
		if (label.isEmpty()) return;
		// The instrument's name is drawn faintly across the middle of the plot.
		if (watermark == null || !label.equals(watermark.getText())) {
			Color c = view.getChartTheme().CHART_LABEL_TEXT;
			// Alpha 30 out of 255 keeps the name faint.
			watermark = TextBlockFactory.create(label, new TextStyle(Fonts.getWatermarkFont(), new Color(c.getRed(), c.getGreen(), c.getBlue(), 30)));
		}
		watermark.draw(g, (size.getWidth() - watermark.getWidth()) / 2, (size.getHeight() - watermark.getHeight()) / 2);
	}

	@Override
	protected void drawOverlay(FXGraphics2D g) {
		// When isWatermarkShown holds, a second copy of the watermark is drawn at the top left,
		// below the symbol label, on a translucent rounded box. The watermark comes from
		// drawContent, so nothing is drawn here until drawContent has created it.
		super.drawOverlay(g);
		if (!isWatermarkShown() || watermark == null) return;
		double space = 8;
		double y = space;
		if (showsSymbolLabel()) y += titleLabel.getBounds().getMaxY();
		g.setColor(UIUtil.getAlphaColor(60));
		// The box starts 2 px before the text on each axis (x 4 against 6, y - 2) and is 4 px
		// larger in each size.
		g.fill(createWatermarkShape(4.0D, y - 2, watermark.getWidth() + 4, watermark.getHeight() + 4));
		watermark.draw(g, 6, y);
	}

	@Override
	public void onBarUpdated(Bar bar, Ticker t) {
		super.onBarUpdated(bar, t);
		DataBar b = DataBar.of(bar);
		// Under auto scale, a bar outside the shown range forces a relayout and a full onInit.
		if (view.isAutoScale() && (b.getHighValue() > valueAxis.getDisplayMax() || b.getLowValue() < valueAxis.getDisplayMin())) {
			needsLayout();
			onInit();
			return;
		}
		if (view.getBarType().isLine()) {
			refreshLine();
			return;
		}
		if (items.isEmpty()) return;

		// Only the last item is refreshed, and only when it holds this exact bar object.
		if (items.getLast().getBar() != bar) return;
		items.getLast().update();
	}

	@Override
	public void onUserEvent(UserEvent e) {
		// Records whether anything was drawn before the event, taken before layout changes state.
		boolean update = !items.isEmpty() || path.getCurrentPoint() != null;

		layout();

		for (FigureBase p : (List<FigureBase>) getDrawables())
			p.onUserEvent(e);

		// For first data without auto scale, the range is centred on the last close, or on the
		// ticker's mid or last price. Its height is maxPrice (50 when unset or zero) ×
		// fixedInterval; e.g. 40 × 0.25 = 10 around 100 gives 95..105.
		if (!update && !view.isAutoScale()) {
			VerticalAxis a = valueAxis;

			float y = view.getTicker().getMidOrLast();

			if (!Util.isEmpty(e.getBars())) {
				y = e.getBars().getLast().getClose();
			}

			if (y != 0 && !view.isInverted()) {
				Double mp = view.getMaxPrice();
				double min = mp == null || mp == 0 ? 50 : mp;
				double interval = min *= a.fixedInterval;
				double top = y + (interval / 2);
				double bottom = y - (interval / 2);
				a.setRange(bottom, top);
				view.getChartPanel().refresh();
			}
		} else if (view.isAutoScale() || e.getDataOperation() != Enums.DataOp.VISIBLE_RANGE) {
			needsLayout();
			view.getChartPanel().refresh();
		}
		// Clearing items and path makes onInit rebuild them from the new bars.
		items.clear();
		path.reset();
		onInit();
	}

	/**
	 * Lowest low and highest high of the visible bars, or 0..10 tick spacings with no bars. When
	 * the visible indexes hold no bars, the pair stays {Double.MAX_VALUE, -Double.MAX_VALUE}.
	 */
	public double[] getVisiblePriceRange() {
		List<? extends Bar> bars = timeAxis.getBars();
		if (bars.isEmpty()) return new double[]{0, 10 * valueAxis.getTickSpacing()};
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = Math.max(timeAxis.firstVisibleIndex, 0); i <= timeAxis.lastVisibleIndex && i < bars.size(); i++) {
			Bar bar = bars.get(i);
			if (bar.getHigh() > max) max = bar.getHigh();
			if (bar.getLow() < min) min = bar.getLow();
		}
		return new double[]{min, max};
	}

	@Override
	public void updateIfNeeded() {
		if (view.isInverted()) return;
		VerticalAxis a = valueAxis;
		a.bottomMargin = 10;
		a.topMargin = 10;
		double[] vals = getVisiblePriceRange();
		a.setRange(vals[0], vals[1]);

		// Stores the range width in min ticks as max price, which price-range scaling reads back;
		// e.g. 12.5 / 0.25 = 50.
		view.setMaxPrice(Double.valueOf(Math.round(a.getRange() / view.getInstrument2().getMinTick())));
		onInit();
		onChanged();
	}

	@Override
	public boolean needsLayout() {
		if (view.isInverted()) return false;
		VerticalAxis a = valueAxis;
		a.setHeight(bounds.getHeight());
		double minTick = view.getInstrument2().getMinTick();
		if (view.isAutoScale()) {
			double[] vals = getVisiblePriceRange();
			return a.setRange(vals[0], vals[1]);
		} else if (view.isPriceRangeScale()) {
			Double mp = view.getMaxPrice();
			if (mp == null) {
				double[] vals = getVisiblePriceRange();
				boolean b = a.setRange(vals[0], vals[1]);
				view.setMaxPrice(a.getRange() / minTick);
				return b;
			}
			if (Math.round(mp) != Math.round(a.getRange() / minTick)) {
				float y = timeAxis.getBars().isEmpty() ? view.getTicker().getMidOrLast() : timeAxis.getBars().getLast().getClose();
				if (y != 0) {
					double range = mp * minTick;
					double top = y + (range / 2);
					top = a.roundToTick(top);
					return a.setRange(a.roundToTick(top - range), top);
				}
				return false;
			}
		} else if (view.isSquareScale()) {
			return applySquareScale();
		}
		return false;
	}

	/**
	 * minPrice stores a scale derived from the fitted range: range × labelSize / height /
	 * tickSpacing, e.g. 20 × 10 / 200 / 0.5 = 2. Later calls divide it by gap and labelSize,
	 * multiply by height and fixedInterval, and recentre the range on its midpoint when the height
	 * differs.
	 */
	public boolean applySquareScale() {
		if (!view.isSquareScale()) return false;
		VerticalAxis a = valueAxis;
		Double pct = view.getMinPrice();
		if (pct == null) {
			double[] vals = getVisiblePriceRange();
			boolean b = a.setRange(vals[0], vals[1]);
			double range = a.getRange();
			range = range * view.getLabelSize() / a.getHeight() / a.getTickSpacing();
			view.setMinPrice(range);
			// The ticks just stored are per one bar
			if (view.getGap() == 0) view.setGap(1);
			return b;
		} else {
			pct = pct / view.getGap();
			pct = pct / view.getLabelSize();
			double range = size.getHeight() * pct * a.fixedInterval;
			// An exactly equal range leaves the axis untouched and reports no change.
			if (range == a.getRange()) return false;
			else {
				double y = a.getMidValue();
				a.setRange(y - (range / 2), y + (range / 2));
				view.setMaxPrice(a.getRange() / a.getTickSpacing());
				return true;
			}
		}
	}

	public void clearItems() {
		items.clear();
		path.reset();
	}

	/**
	 * Callers clear items to force a rebuild; otherwise existing items are only updated.
	 */
	@Override
	public void onInit() {
		super.onInit();
		if (view.getBarType().isLine())
			refreshLine();
		else if (items.isEmpty())
			buildItems();
		else
			items.forEach(BarItem::update);
	}

	private void buildItems() {
		List<? extends Bar> bars = timeAxis.getBars();
		if (bars.isEmpty()) return;

		boolean extended = view.isExtended();
		int labelSize = view.getLabelSize();
		int startBarIdx = timeAxis.firstVisibleIndex;
		boolean ohlc = view.getBarType().isBar();
		// The bar before the first visible one is passed along so the first item can use a
		// previous bar.
		DataBar prevBar = startBarIdx > 0 ? DataBar.of(bars.get(startBarIdx - 1)) : null;
		for (int i = Math.max(startBarIdx, 0); i <= timeAxis.lastVisibleIndex && i < bars.size(); i++) {
			DataBar bar = DataBar.of(bars.get(i));
			double x;
			// Extended mode places bars by time; otherwise each bar takes a labelSize-pixel slot
			// counted from firstVisibleIndex.
			if (extended)
				x = timeAxis.timeToX(bar.getStartTime());
			else {
				// E.g. labelSize 8 and startBarIdx 100 put bar 103 at x 24 before the offset.
				x = (i - startBarIdx) * labelSize;
			}
			if (ohlc)
				items.add(new OhlcBarItem(this, bar, bar.getOpen(view.getBarInput(), prevBar), x + timeAxis.offset));
			else
				items.add(new CandleBarItem(this, bar.getBar(), prevBar, x + timeAxis.offset));
			prevBar = bar;
		}
		// Plot figures are refreshed after the items they may depend on are rebuilt.
		for (Figure p : (List<Figure>) plotFigures)
			p.refresh();
	}

	private void refreshLine() {
		path.reset();
		if (timeAxis.getBars().isEmpty()) return;
		// The closes of the visible bars joined, each at its bar's slot as buildItems places them.
		List<? extends Bar> bars = timeAxis.getBars();
		int first = timeAxis.firstVisibleIndex;
		for (int i = Math.max(first, 0); i <= timeAxis.lastVisibleIndex && i < bars.size(); i++) {
			double x = view.isExtended() ? timeAxis.timeToX(bars.get(i).getStartTime()) : (i - first) * view.getLabelSize() + timeAxis.offset;
			double y = valueAxis.valueToY(bars.get(i).getClose());
			// The first visible close starts the path and each later close extends it.
			if (path.getCurrentPoint() == null) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
	}


	/**
	 * first and last are clamped to the list. If no bar is read, the range falls back to 0..100
	 * tick spacings before the width is computed.
	 */
	public double getRequiredAxisWidth(List bars, int first, int last) {
		if (bars.isEmpty()) return valueAxis.getRequiredWidth();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		if (first < 0) first = 0;
		if (last >= bars.size()) last = bars.size() - 1;
		for (int i = first; i <= last; i++) {
			Bar bar = (Bar) bars.get(i);
			if (bar.getHigh() > max) max = bar.getHigh();
			if (bar.getLow() < min) min = bar.getLow();
		}
		if (min == Double.MAX_VALUE || max == -Double.MAX_VALUE) {
			min = 0;
			max = 100 * valueAxis.getTickSpacing();
		}
		return valueAxis.computeRequiredWidth(min, max);
	}


	public BarItem getItemAtTime(long time) {
		if (items.isEmpty()) return null;
		int index = indexOfTime(time);
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	/**
	 * An end that maps to -1 is clamped, i1 to the first item and i2 to the last, as is an i2 past
	 * the list.
	 */
	List getItemsInRange(long p1, long p2) {
		if (items.isEmpty()) return Collections.emptyList();
		int i1 = indexOfTime(p1);
		int i2 = indexOfTime(p2);
		if (i1 < 0 && i2 < 0) return Collections.emptyList();
		if (i1 < 0) i1 = 0;
		if (i2 < 0 || i2 >= items.size()) i2 = items.size() - 1;
		List result = new ArrayList();
		for (int i = i1; i <= i2; i++)
			result.add(items.get(i));
		return result;
	}

	/**
	 * Returns the index of the item whose bar contains msec, or -1 when findTimeIndex finds none.
	 */
	private int indexOfTime(long msec) {
		int index = findTimeIndex(items, msec);
		if (index >= 0)
			return index;
		if (index == -1)
			return -1;
		index = -index - 2;
		BarItem b = items.get(index);
		if (msec > b.getBar().getEndTime())
			return index + 1;
		long bdt = b.getBar().getEndTime() - b.getBar().getStartTime();
		if (bdt <= 0)
			return index;
		else
			return (int) (index + (msec - b.getBar().getStartTime()) / bdt);
	}

	/**
	 * -1 for an empty list or a time before the first bar's start or after the last bar's end.
	 */
	private static int findTimeIndex(List list, long msec) {
		if (Util.isEmpty(list)) return -1;
		BarItem first = (BarItem) list.get(0);
		BarItem last = (BarItem) list.get(list.size() - 1);
		if (msec < first.getBar().getStartTime())
			return -1;
		if (msec > last.getBar().getEndTime())
			return -1;
		return searchTimeRange(list, msec, 0, list.size() - 1);
	}

	/**
	 * Tests both ends and the midpoint with contains, then recurses into the half that holds msec.
	 * It returns -1 when the ends are adjacent and neither contains it, as for a time in a gap
	 * between bars. E.g. indexes 0..4 test 2, and a time before bar 2's start searches 0..2.
	 */
	private static int searchTimeRange(List list, long msec, int lowIndex, int highIndex) {
		BarItem b1 = (BarItem) list.get(lowIndex);
		BarItem b2 = (BarItem) list.get(highIndex);
		if (b1.getBar().contains(msec))
			return lowIndex;
		else if (b2.getBar().contains(msec))
			return highIndex;
		else if (highIndex - lowIndex <= 1)
			return -1;

		int midpt = lowIndex + (highIndex - lowIndex) / 2;
		if (midpt >= list.size()) midpt = list.size() - 1;

		BarItem b = (BarItem) list.get(midpt);
		if (b.getBar().contains(msec))
			return midpt;

		if (msec < b.getBar().getStartTime())
			return searchTimeRange(list, msec, lowIndex, midpt);
		else
			return searchTimeRange(list, msec, midpt, highIndex);
	}

	public List getItemsIntersecting(Rectangle2D rect) {
		List result = new ArrayList();
		for (BarItem item : items) {
			if (item.getBounds().intersects(rect))
				result.add(item);
		}
		return result;
	}

	public void clearExtras() {
		// Iterates over a copy because entries are removed from drawables inside the loop.
		for (FigureBase fb : new ArrayList<FigureBase>(drawables))
			if (fb instanceof ExtraFigure) {
				drawables.remove(fb);
				fb.destroy();
			}
		extraItems.clear();
		layout();
	}

	/** The box behind the watermark: rounded corners */
	Shape createWatermarkShape(double x, double y, double w, double h) {
		return UIUtil.createRoundRect(x, y, w, h);
	}

	/** Recomputes the axis scale after its margins were set directly */
	public void recalcRange() {
		valueAxis.updateLayout();
	}
}
