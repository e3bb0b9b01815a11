/*
 * Chooses the bar builder for a context by testing the bar size's kind in a fixed order and
 * returning a new builder for the first kind that matches. Some builders take the context in their
 * constructor, and the rest need only what each build call passes them.
 */
package app.bar.builder;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;

public class BarBuilderFactory {
  
  public static BarBuilder create(BarContext ctx) {
    BarSize size = ctx.getBarSize();
    // A context without a bar size gets the linear builder, the same as any size that matches none
    // of the checks below.
    if (size == null)
      return new LinearBarBuilder();

    // Order matters here: a size that answers true to several of these checks gets the builder of
    // the earliest check.
    if (size.isPointAndFigure()) {
      return new RenkoBuilder(ctx);
    }
    else if (size.isReversal()) {
      return new ThresholdBuilder(ctx);
    }
    else if (size.isBidAsk()) {
      return new BidAskBarBuilder();
    }
    else if (size.isRange()) {
      return new RangeBuilder(ctx);
    }
    else if (size.isHybridRenko()) {
      return new HybridRenkoBarBuilder();
    }
    else if (size.isRenko()) {
      return new ReversalBuilder(ctx);
    }
    else if (size.getType() == Enums.BarSizeType.NT_RENKO) {
      return new NtRenkoBarBuilder(ctx);
    }
    else if (size.isConstantVolume()) {
      return new ConstantVolumeBarBuilder();
    }
    else if (size.isOFAProbe()) {
      return new OfaProbeBarBuilder(ctx);
    }
    else if (size.isOFALinear()) {
      return new OfaLinearBarBuilder();
    }
    else if (size.isTick()) {
      return new IntervalBuilder();
    }
    else if (size.getIntervalType() == Enums.IntervalType.SECOND) {
      return new TimeBuilder();
    }
    else if (size.getIntervalType() == Enums.IntervalType.MILLISECOND) {
      return new TimeBuilder();
    }
    
    return new LinearBarBuilder();
  }
}
