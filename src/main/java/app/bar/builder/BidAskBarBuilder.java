/*
 * Starts a new bar from every tick by passing the previous bar to BarCore.create, and always
 * returns just that bar.
 */
package app.bar.builder;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import bars.BarCore;

public class BidAskBarBuilder extends AbstractBarBuilder {
  public BidAskBarBuilder() {
  }

  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize size = ctx.getBarSize();
    BarCore newBar = BarCore.create(ctx.getInstrument(), tick, (BarCore)bar, size, ctx.getBarData());
    // Keeps start times strictly increasing: a new bar that starts at or before the previous bar's
    // start is moved to one after it.
    if (bar != null && newBar.getStartTime() <= bar.getStartTime())
      newBar.setStartTime(bar.getStartTime() + 1);
    return new Bar[] {newBar};
  }
}
