/*
 * Builds range bars, starting a new bar whenever a tick no longer fits within the fixed range of
 * the current one. When gaps are not allowed and the price jumps several ranges away, intermediate
 * bars are created between the previous close and the tick price, and they share the tick's
 * volume. Each new bar's start time is kept later than the bar before it.
 */
package app.builder;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

import app.bar.RangeBar;
import app.bar.builder.BarContext;

@SuppressWarnings("deprecation")
public class RangeGapBarBuilder extends AbstractBarBuilder {
    /**
     * Caps both the number of range widths a jump may span and still be gap-filled, and the number
     * of gap bars one tick can create.
     */
    private static final int maxGapBars = 100;
    private float boxSize;
    private float range;
    private boolean allowGaps; // when false, gaps are filled with intermediate bars

    RangeGapBarBuilder(BarContext context) {
        BarSize barSize = context.getBarSize();
        MWInstrument instr = context.getInstrument();
        this.boxSize = context.getBoxSize();
        // The range is interval boxes, rounded to the instrument's precision; e.g. box size 0.25
        // and interval 4 give 1.0.
        this.range = instr.round(boxSize * barSize.getInterval());
        allowGaps = AppSettings.getBarSettings().isRangeAllowGaps();
    }

    @Override
    public Bar[] build(Tick tick, Bar bar, BarContext context) {
        MWInstrument instr = context.getInstrument();
        RangeBar ranger = (RangeBar) bar;
        BarSize barSize = context.getBarSize();
        float price = tick.getPrice(context.getBarData());
        if (ranger == null || !ranger.addTickWithinRange(tick, context.getBarData(), range, instr)) {
            Bar lastBar = ranger;
            if (allowGaps || lastBar == null) {
                ranger = new RangeBar(barSize, tick, price);
                ranger.setComplete(false);
                // The start is pushed one unit past the previous start so start times stay
                // strictly increasing.
                if (lastBar != null && ranger.getStartTime() <= lastBar.getStartTime())
                    ranger.setStartTime(lastBar.getStartTime() + 1);
                return new Bar[] {ranger};
            }
            float refPrice = lastBar.getClose();
            // Range widths between the previous close and the tick; e.g. close 100, price 105 and
            // range 2 give 2.5, so 3 gap bars, with the elapsed time split over 2 steps.
            float diff = instr.round(Math.abs(price - refPrice) / range);
            int gapBars = (int) Math.ceil(diff);
            if (gapBars > 1 && gapBars <= maxGapBars) {
                long timePer = (tick.getTime() - lastBar.getEndTime()) / (gapBars - 1);
                if (timePer <= 0) timePer = 1;
                long startTime = lastBar.getEndTime();
                if (startTime <= lastBar.getStartTime())
                    startTime = lastBar.getStartTime() + 1;
                List<Bar> bars = new ArrayList<Bar>();
                float step = instr.getMinTickFloat();
                if (price < refPrice) step *= -1f;
                int cnt = 0;
                // step one tick at a time until a bar can take the tick
                while (cnt < maxGapBars) {
                    cnt++;
                    RangeBar gapBar = new RangeBar(barSize, startTime, lastBar.getClose() + step);
                    gapBar.setComplete(false);
                    bars.add(gapBar);
                    if (gapBar.addTickWithinRange(tick, context.getBarData(), range, instr)) {
                        break;
                    }
                    startTime += timePer;
                    lastBar = gapBar;
                }
                // The tick's volume is split evenly across the bars created. Each share goes to
                // the bid side if that bar already has bid volume, and to the ask side otherwise;
                // with a single bar, no volume is added here.
                if (cnt > 1) {
                    for (Bar bar0 : bars) {
                        RangeBar rb = (RangeBar)bar0;
                        rb.addVolume(tick.getVolumeAsFloat()/cnt);
                        if (rb.getVolumeAtBid() > 0) rb.addVolumeAtBid(tick.getVolumeAsFloat()/cnt);
                        else rb.addVolumeAtAsk(tick.getVolumeAsFloat()/cnt);
                    }
                }
                return bars.toArray(new Bar[0]);
            }
            else {
                // A jump of at most one range width, or beyond the cap, starts a single bar at the
                // tick price.
                ranger = new RangeBar(barSize, tick, price);
                ranger.setComplete(false);
                if (ranger.getStartTime() <= lastBar.getStartTime())
                    ranger.setStartTime(lastBar.getStartTime() + 1);
                return new Bar[] {ranger};
            }
        }
        return null;
    }


}
