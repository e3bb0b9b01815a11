/*
 * Emits a fresh one-price RangeBar for every tick, with its start pushed 1 ms past the last bar's
 * start when the tick time is not later, keeping starts strictly increasing.
 */
package app.builder;

import app.bar.RangeBar;
import app.bar.builder.BarContext;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

public class SingleTickBarBuilder extends AbstractBarBuilder
{
  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    BarSize barSize = context.getBarSize();
    long time = tick.getTime();
    if(lastBar != null && time <= lastBar.getStartTime()) time = lastBar.getStartTime()+1;
    RangeBar bar = new RangeBar(barSize, tick, tick.getPrice(context.getBarData()));
    bar.setStartTime(time);
    return new Bar[] { bar };
  }
}
