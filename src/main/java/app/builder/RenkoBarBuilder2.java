/*
 * Builds renko-style bars whose high and low sit on multiples of the box size times the interval.
 * The current bar's edges grow box by box while price keeps moving its way. Once price moves back
 * past the reversal distance, either the bar flips in place (single-bar reversal with a bar one
 * box tall) or it is completed and a new bar begins one box from the old extreme. The first flag,
 * shared across calls, holds the opening bar until the price first moves off its starting value.
 */
package app.builder;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import app.bar.ReversalRangeBar;
import app.bar.builder.BarContext;

@SuppressWarnings("deprecation")
public class RenkoBarBuilder2 extends AbstractBarBuilder {
    private float boxSize;
    private float renkoSize;
    private float reversalSize;
    private boolean singleBarReversal;
    private boolean first;

    public RenkoBarBuilder2(BarContext context) {
        super();
        BarSize barSize = context.getBarSize();
        this.boxSize = context.getBoxSize();
        this.renkoSize = barSize.getInterval() * boxSize;
        this.reversalSize = renkoSize * barSize.getReverseInterval();
        singleBarReversal = barSize.getReverseInterval() == 1 && !barSize.isIntervalPoints();
        first = false;
    }

    /**
     * Rounds up to the next box edge and, if val already lies on an edge, moves a full step above
     * it, so the result lies above val; e.g. step 0.5 turns 10.2 into 10.5 and 10.0 into 10.5.
     */
    static private float ceil(float val, float step, MWInstrument instr) {
        float rounded = instr.round(((float)Math.ceil(val / step)) * step);
        if (rounded == val) rounded = val + step;
        return instr.round(rounded);
    }

    /**
     * Unlike ceil, a value already on an edge comes back unchanged.
     */
    static private float floor(float val, float step, MWInstrument instr) {
        return instr.round(((float)Math.floor(val / step)) * step);
    }

    @Override
    public Bar[] build(Tick tick, Bar bar, BarContext context) {
        float price = tick.getPrice(context.getBarData());
        MWInstrument instr = context.getInstrument();
        BarSize barSize = context.getBarSize();
        if (bar == null) {
            ReversalRangeBar ranger = new ReversalRangeBar(barSize, tick, price);
            ranger.setComplete(false);
            // The opening bar spans the box around the first price; e.g. price 10.2 with box 0.5
            // gives low 10.0 and high 10.5.
            ranger.setHigh(ceil(price, renkoSize, instr));
            ranger.setLow(floor(price, renkoSize, instr));
            first = true;
            return new Bar[] {ranger};
        }
        else {
            ReversalRangeBar ranger = (ReversalRangeBar) bar;
            // Start of the renko bar
            if (first) {
                if (price == ranger.getClose()) {
                    ranger.addTick(tick);
                    return null; // keep trying until the price moves
                }
                else {
                    first = false;
                    ranger.setClose(price);
                }
            }
            if (ranger.getClose() > ranger.getOpen()) {
                if (price >= ranger.getHigh()) {
                    ranger.setHigh(ceil(price, renkoSize, instr));
                    ranger.setClose(ranger.getHigh());
                }
                else if (price < ranger.getHigh() - reversalSize) {
                    // A rising bar exactly one box tall is turned around in place: its old high
                    // becomes the open and the close drops to the box floor below the price.
                    if (singleBarReversal && (instr.round(ranger.getHigh() - ranger.getLow()) == instr.round(renkoSize))) {
                        ranger.setLow(floor(price, renkoSize, instr));
                        ranger.setClose(ranger.getLow());
                        ranger.setOpen(ranger.getHigh());
                        ranger.setReversed(true);
                    }
                    else {
                        ranger.setComplete(true);
                        float close = ranger.getHigh();
                        ranger = new ReversalRangeBar(barSize, tick, price);
                        ranger.setComplete(false);
                        ranger.setLow(floor(price, renkoSize, instr));
                        // The new falling bar opens one box under the completed bar's high; e.g.
                        // high 11, box 0.5, reversal 1.0 and price 9.9 give a bar from 10.5 down
                        // to 9.5.
                        ranger.setHigh(close - renkoSize);
                        ranger.setOpen(ranger.getHigh());
                        ranger.setClose(ranger.getLow());
                        ranger.addVolume(tick.getVolumeAsFloat());
                        return new Bar[] {ranger};
                    }
                }
                else if (price < ranger.getLow()) {
                    // A price below a rising bar's low moves the low down and sets the open to it,
                    // so the bar stretches downward without reversing.
                    ranger.setLow(floor(price, renkoSize, instr));
                    ranger.setOpen(ranger.getLow());
                }
            } else {
                if (price < ranger.getLow()) {
                    ranger.setLow(floor(price, renkoSize, instr));
                    ranger.setClose(ranger.getLow());
                }
                else if (price >= ranger.getLow() + reversalSize) {
                    if (singleBarReversal && (instr.round(ranger.getHigh() - ranger.getLow()) == instr.round(renkoSize))) {
                        ranger.setHigh(ceil(price, renkoSize, instr));
                        ranger.setClose(ranger.getHigh());
                        ranger.setOpen(ranger.getLow());
                        ranger.setReversed(true);
                    }
                    else {
                        ranger.setComplete(true);
                        float close = ranger.getLow();
                        ranger = new ReversalRangeBar(barSize, tick, price);
                        ranger.setComplete(false);
                        // Mirror of the rising case: the new rising bar opens one box above the
                        // completed bar's low and closes at the box edge above the price.
                        ranger.setLow(close + renkoSize);
                        ranger.setHigh(ceil(price, renkoSize, instr));
                        ranger.setOpen(ranger.getLow());
                        ranger.setClose(ranger.getHigh());
                        ranger.addVolume(tick.getVolumeAsFloat());
                        return new Bar[] {ranger};
                    }
                }
                else if (price > ranger.getHigh()) {
                    ranger.setHigh(ceil(price, renkoSize, instr));
                    ranger.setOpen(ranger.getHigh());
                }
            }
            // Bars kept on this tick get its volume and time, not its raw price. The paths that
            // create a new bar add volume instead.
            ranger.addVolume(tick.getVolumeAsFloat());
            ranger.setLastTick(tick);
        }
        return null;
    }
}
