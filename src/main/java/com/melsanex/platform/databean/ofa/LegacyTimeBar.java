package com.melsanex.platform.databean.ofa;

import bar.BaseTimeBar;
import bar.BasicBar;
import bars.Candle;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.Tick;

import java.util.List;

/** Represents a Candlestick/Bar in a time series */
public class LegacyTimeBar extends BaseTimeBar implements OfaBar {
	// Cached end time; zero until it is calculated or set
	private long endTime = 0;
	private TickBuffer tickBuffer = new TickBuffer();
	private DataPoint cachedData;
	private long lastBuildTime = 0;
	private int depth = 0;

	public LegacyTimeBar(MWInstrument instrument, BarSize barSize, long startTime, Tick tick, BarData aggType,
			BarConfig cfg) {
		// Size and start time are set before addTick, which needs the end time. reset(false) runs
		// last so the bar starts open with no cached data point.
		super(barSize, startTime);
		close = open = low = high = tick.getPrice(aggType);
		if (cfg.isDepthEnabled())
			depth = cfg.getDepth();
		tickBuffer.setDepth(depth);
		addTick(instrument, tick, aggType);
		reset(false);
	}

	/** Creates a copy of the bar */
	public LegacyTimeBar copyBar() {
		try {
			LegacyTimeBar bar = (LegacyTimeBar) super.copy();
			// Cleared so the copy derives its end time again from its own start time and size.
			bar.endTime = 0;
			return bar;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same rules as TimeBar.addTick: null ticks and ticks after the end time are rejected, and
	 * zero or negative volume counts as 1. The last tick time is not tracked here.
	 */
	public boolean addTick(final MWInstrument ti, final Tick tick, final BarData aggType) {
		if (tick == null || tick.getTime() > getEndTime())
			return false;

		close = tick.getPrice(aggType);
		if (close > high)
			high = close;
		if (close < low)
			low = close;
		float vol = tick.getVolumeAsFloat();
		if (vol <= 0)
			vol = 1;
		volume += vol;
		tickBuffer.add(tick, aggType, ti.isCash());
		return true;
	}

	/**
	 * reverseTradability is ignored. Ticks are always aggregated by price.
	 */
	public boolean update(Tick tick, MWInstrument i, boolean reverseTradability) {
		return addTick(i, tick, BarData.PRICE);
	}

	/**
	 * Sets the close price for the bar. Also fills in the open, high and low if they are not set yet
	 * or are exceeded by the close.
	 */
	@Override
	public void setClose(float close) {
		this.close = close;
		// A zero open, low or high is treated as unset and takes the close.
		if (open == 0)
			open = this.close;
		if (low > this.close || low == 0)
			low = this.close;
		if (high < this.close || high == 0)
			high = this.close;
	}

	/** Returns the list of tick data for this bar. */
	public List getTicks() {
		return tickBuffer.getTicks();
	}

	/**
	 * Returns the end time of this bar. If the end time has not been set, it is calculated from the
	 * start time and the bar size.
	 */
	@Override
	public long getEndTime() {
		if (endTime != 0)
			return endTime;
		// Start time plus the bar size
		setEndTime(startTime + barSize.getSizeMillis());
		return endTime;
	}

	public void setEndTime(long endTime) {
		// An end before the start time is stored as 0, so getEndTime derives it again.
		if (endTime >= startTime)
			this.endTime = endTime;
		else
			this.endTime = 0;
	}

	@Override
	public void reset(boolean complete) {
		// Every reset drops the cached data point and the build timestamp.
		super.reset(complete);
		cachedData = null;
		lastBuildTime = 0;
	}

	/** Displayable bar string */
	@Override
  public String toString() {
		String start = Util.formatDateTime(startTime);
		if (barSize == null)
			return "start: " + start;
		else {
			if (barSize.getIntervalMinutes() >= 60 * 24)
				start = Util.formatDate(startTime);
			String end = Util.formatDateTime(getEndTime());
			if (barSize.getIntervalMinutes() >= 60 * 24)
				end = Util.formatDate(getEndTime());
			String sizeStr =
					barSize.getIntervalType() == IntervalType.SECOND ? barSize.getInterval() + "S"
							: barSize.getIntervalType() == IntervalType.MILLISECOND
							? (barSize.getInterval() + "MS")
							: ("" + barSize.getIntervalMinutes());
			return "start: " + start + " end: " + end + " open: " + open + " high: " + high + " low: "
							+ low + " close: " + close + " volume: " + volume + " size: " + sizeStr;
		}
	}

	@Override
  public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		try {
			if (!(obj instanceof LegacyTimeBar))
				return false;
			LegacyTimeBar bar = (LegacyTimeBar) obj;
			// barSize is compared by reference. Volume is not compared.
			return startTime == bar.startTime && barSize == bar.barSize && open == bar.open && close == bar.close
					&& high == bar.high && low == bar.low;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public DataPoint getDataPoint(final MWInstrument i, final OfaModel model) {
		if (model == null)
			return null;
		if (cachedData != null) {
			if (isComplete())
				return cachedData;
			// Open bars rebuild at most once per second. Complete bars keep their cached point.
			if (System.currentTimeMillis() - lastBuildTime > 1000) {
				cachedData.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
				lastBuildTime = System.currentTimeMillis();
			}
		} else {
			DataPoint dp = new DataPoint();
			dp.build(i, tickBuffer, model.getPrimarySetting(), model.getSecondarySetting(), depth > 0);
			lastBuildTime = System.currentTimeMillis();
			cachedData = dp;
		}
		return cachedData;
	}

	@Override
	public TickBuffer getTickBuffer() {
		return tickBuffer;
	}

	@Override
	public BasicBar copy() {
		return copyBar();
	}

	@Override
	public Candle copyCandle() {
		return copyBar();
	}

	@Override
	public Object clone() {
		return copyBar();
	}

}
