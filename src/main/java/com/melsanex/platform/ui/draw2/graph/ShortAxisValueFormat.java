/*
 * A price axis that formats values and rounds ticks through NumberFormatUtil's short forms, with a
 * minimum label spacing of 8.
 */
package com.melsanex.platform.ui.draw2.graph;

public class ShortAxisValueFormat extends InstrumentPriceAxis {

    public ShortAxisValueFormat(AxisConfig gctx) {
        super(gctx);
    }

    @Override
    public String formatValue(double value) {
        return NumberFormatUtil.formatShort(value);
    }

    @Override
    public double roundToTick(double value) {
        return NumberFormatUtil.round(value);
    }

    @Override
    public int getMinLabelSpacing() {
        return 8;
    }
}
