/*
 * Maps one instrument's prices to vertical pixel positions and back, and formats and rounds axis
 * labels with that instrument's tick rules. In percent-change mode, fixed decimal places replace
 * the instrument rules. The constructor seeds the visible range from the ticker. On a relative
 * scale, both mappings use logarithms measured from minValue, and calcInterval spaces labels from
 * the mid-point value. calcInterval takes candidate step multipliers from stepTable, keyed by tick
 * spacing, and picks the first one wide enough for the space between labels.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentPriceAxis extends VerticalAxis {
    protected MWInstrument instrument;

    public InstrumentPriceAxis(AxisConfig dp) {
        this(dp, dp.getInstrument2());
    }

    public InstrumentPriceAxis(AxisConfig dp, MWInstrument instrument) {
        super(dp);
        this.instrument = instrument;
        // The minimum tick is the unit for the range test below and for the default span around
        // the mid price.
        fixedInterval = this.instrument.getMinTick();
        // Margins are copied only in auto-scale; AxisConfig reports 0 for both offsets.
        if (dp.isAutoScale()) {
            topMargin = dp.getOffsetTop();
            bottomMargin = dp.getOffsetBottom();
        }
        Ticker t = dp.getTicker();

        // The high-low spread counted in ticks; for example high 101, low 100 and tick 0.25 give
        // 4, which is not over 10, so a mid of 100.5 yields 100.5 ± 12.5, that is 88 to 113. If
        // high, low and mid are all zero, the inherited range is kept.
        double range = (t.getHigh()-t.getLow())/fixedInterval;
        if (t.getHigh() != 0 && t.getLow() != 0 && range > 10) {
            setRange(t.getLow(), t.getHigh());
        } else if (t.getMidOrLast() != 0) {
            setRange(t.getMidOrLast() - 50*fixedInterval, t.getMidOrLast() + 50*fixedInterval);
        }
    }

    @Override
    public int getMinLabelSpacing() {
        return chart.getChartSettings().getPriceAxisSpacing();
    }

    @Override
    public String formatValue(double v) {
        // Percent-change values are shown with 3 decimals, not in the instrument's price format.
        if (chart.isPercentChange()) return Util.format(v, 3);
        return instrument.formatShort((float)v);
    }

    @Override
    public String formatTickValue(double v) {
        if (chart.isPercentChange()) return Util.format(v, 3);
        return Util.trimNumber(instrument.formatTenth(v));
    }

    @Override
    public double roundToTick(double v) {
        if (chart.isPercentChange()) return Util.round(v, 5);
        return instrument.round(v);
    }

    @Override
    public double roundToMinorTick(double v) {
        if (chart.isPercentChange()) return Util.round(v, 5);
        return instrument.roundTenth(v);
    }

    @Override
    public double valueToY(double v) {
        // NaN and infinities map to 0 instead of spreading into drawing coordinates.
        if (!Double.isFinite(v)) return 0;
        if (inverted) {
            if (chart.isRelativeScale() && v != 0) {
                double d1 = topOffset+topMargin;
                double d2 = plotHeight * Math.log(Math.abs(v*inverseMinValue)) * inverseLogRatio;
                return d1 + d2;
            } else {
                return topOffset+topMargin + (v-minValue)*pixelsPerUnit;
            }
        } else {
            if (chart.isRelativeScale() && v != 0) {
                if (minValue < 0 || v < 0) {
                    // Special handling for negative values
                    double d1 = topOffset+topMargin+plotHeight-(-minValue)*pixelsPerUnit;
                    double d2 = plotHeight * Math.log(Math.abs(v*inverseMinValue)) * inverseLogRatio;
                    if (v < 0) {
                        return d1 + d2;
                    }
                    else {
                        return d1 - d2;
                    }
                } else {
                    double d1 = topOffset+topMargin+plotHeight;
                    double d2 = Math.log(v*inverseMinValue) * inverseLogRatio * plotHeight;
                    return d1 - d2;
                }

            } else {
                // Linear case, minValue at the plot bottom: with offsets 0, plotHeight 200,
                // minValue 100 and 20 pixels per unit, v=105 gives 200 + (100-105)*20 = 100.
                return topOffset+topMargin + plotHeight + (minValue-v)*pixelsPerUnit;
            }
        }
    }

    @Override
    public double yToValue(double y) {
        if (inverted) {
            // The inverted branches interpolate over the full height from the top offset, not over
            // plotHeight and the margins.
            double hpct = (y-topOffset)/height;
            if (chart.isRelativeScale()) {
                return Math.exp((hpct) * logRatio) * displayMin;
            } else {
                return ((hpct)*(displayMax-displayMin)) + displayMin;
            }
        } else {
            if (chart.isRelativeScale()) {
                // Inverse of the positive, non-inverted log branch of valueToY, solving for v from
                // the distance above the plot bottom.
                return Math.exp((-1) * (y-topOffset-topMargin-plotHeight)/(inverseLogRatio*plotHeight)) * minValue;
            } else {
                return (1-((y-topOffset)/height))*(displayMax-displayMin)+displayMin;
            }
        }
    }

    @Override
    ValuePoint calcInterval(double minValue, double maxValue) {
        // How many labels fit in the height, at least 2; for example height 300, label height 12
        // and spacing 18 give 10.
        int minDist = (int)Math.floor(height/(labelHeight+getMinLabelSpacing()));
        if (minDist < 2) minDist = 2;

        double interval = getTickSpacing();
        // A zero tick spacing falls back to 0.1 so the step multiples are not all zero.
        if (interval == 0) interval = 0.1;

        // Looked up by exact double key. An interval that is not a key uses the decimal steps.
        long[] steps = stepTable.getOrDefault(interval, tickIntervals);
        int numDecimals = Util.getDecimalPlaces(interval);

        if (chart.isRelativeScale()) {
            double origin = yToValue(height/2d); // get the mid-point
            // The display multiplier applies only above 0.00001, and the result is rounded to 8
            // decimals.
            if (instrument.getDisplayMultiplier() > 0.00001) origin = Util.round(origin*instrument.getDisplayMultiplier(), 8);
            double range = origin-minValue;

            // The range spans only half the height, so half the label count is used, with integer
            // division.
            double spacing = range/(minDist/2);
            double value = steps[0]*interval;
            // The first step whose multiple covers the spacing wins; if none does, the smallest
            // step is kept.
            for (long step : steps) {
                double value2 = step*interval;
                if (spacing <= value2) {
                    value = value2;
                    break;
                }
            }
            int major = (int)Math.round(value / interval);
            // The number of pixels one interval takes over half the height.
            double mapScaleFactor = (height/2)/(range/interval); // Scalefactor to draw the shortest line (shortest line represents one small tick mark)

            double actualMinorValue = value;
            for (Long m : getNiceMultiples(major)) {
                // Uses the first nice divisor of major whose minor ticks come out more than 6
                // pixels apart; otherwise minor equals major.
                if ((int)(major / m) * mapScaleFactor > 6) {
                    actualMinorValue = Util.round(value / m, numDecimals);
                    break;
                }
            }

            return new ValuePoint(value, actualMinorValue, numDecimals);
        }

        double range = maxValue-minValue;
        double spacing = range/minDist;
        double value = steps[0]*interval;
        // Example: interval 0.015625 and spacing 0.1 run through 0.015625, 0.03125, 0.0625 and
        // stop at 0.125, so major is 8.
        for (long step : steps) {
            double value2 = step*interval;
            if (spacing <= value2) {
                value = value2;
                break;
            }
        }
        int major = (int)Math.round(value / interval);
        double mapScaleFactor = height/(range/interval); // Scalefactor to draw the shortest line (shortest line represents one small tick mark)

        double actualMinorValue = value;
        for (Long m : getNiceMultiples(major)) {
            if (major / m * mapScaleFactor > 6) {
                actualMinorValue = Util.round(value / m, numDecimals);
                break;
            }
        }

        return new ValuePoint(value, actualMinorValue, numDecimals);
    }

    @Override
    protected List computeIntervals(int ticks, double minorInterval, double majorInterval, int numDecimals) {
        if (chart.isRelativeScale()) {
            // For very many ticks on a relative scale, returns two intervals that are powers of ten
            // times minorInterval. Example: 50000 ticks gives minorInterval*100 and minorInterval*10.
            if (ticks > 10000000) return Util.toList(Util.round(minorInterval*100000, numDecimals), Util.round(minorInterval*10, numDecimals));
            if (ticks > 1000000) return Util.toList(Util.round(minorInterval*10000, numDecimals), Util.round(minorInterval*10, numDecimals));
            if (ticks > 100000) return Util.toList(Util.round(minorInterval*1000, numDecimals), Util.round(minorInterval*10, numDecimals));
            if (ticks > 10000) return Util.toList(Util.round(minorInterval*100, numDecimals), Util.round(minorInterval*10, numDecimals));
        }
        return super.computeIntervals(ticks, minorInterval, majorInterval, numDecimals);
    }

    /**
     * Synchronized and static, shared by every axis. Powers of ten use tickIntervals, the 2.5
     * series uses smallIntervals.
     */
    static Map<Double,long[]> stepTable = Collections.synchronizedMap(new HashMap<>());
    static {
        stepTable.put(1000.0, tickIntervals);
        stepTable.put(100.0, tickIntervals);
        stepTable.put(10.0, tickIntervals);
        stepTable.put(1.0, tickIntervals);
        stepTable.put(0.1, tickIntervals);
        stepTable.put(0.01, tickIntervals);
        stepTable.put(0.001, tickIntervals);
        stepTable.put(0.0001, tickIntervals);
        stepTable.put(0.00001, tickIntervals);
        stepTable.put(0.000001, tickIntervals);
        stepTable.put(0.0000001, tickIntervals);
        stepTable.put(0.00000001, tickIntervals);

        stepTable.put(25.0, smallIntervals);
        stepTable.put(2.5, smallIntervals);
        stepTable.put(0.25, smallIntervals);
        stepTable.put(0.025, smallIntervals);
        stepTable.put(0.0025, smallIntervals);
        stepTable.put(0.00025, smallIntervals);
        stepTable.put(0.000025, smallIntervals);
        stepTable.put(0.0000025, smallIntervals);

        // 0.015625 is 1/64, and its steps are powers of two, so intervals stay binary fractions of
        // the tick.
        stepTable.put(0.015625, new long[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 });
    }
}
