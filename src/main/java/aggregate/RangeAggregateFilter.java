/*
 * Holds the settings of a study's own bar aggregation for one ticker, all fixed at construction:
 * whether bars close on a price range or on a tick count, the range and tick sizes, the
 * constant-volume size, and the consumer that ticks go to.
 */
package aggregate;

import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.AggregateFilter;
import com.melsanex.platform.sdk.common.Tick;

import java.util.function.Consumer;

/**
 * How a study gathers a ticker's ticks into bars of its own: by price range when rangeEnabled,
 * else by tick count, with the volume size of constant-volume bars; the consumer takes the ticks.
 */
public class RangeAggregateFilter implements AggregateFilter
{
  private final boolean rangeEnabled;
  private final int tickCount;
  private final float rangeSize;
  private final float volumeSize;
  private final Consumer<Tick> consumer;
  private final Ticker ticker;

  public RangeAggregateFilter(boolean rangeEnabled, int tickCount, float rangeSize, float volumeSize, Consumer<Tick> consumer, Ticker ticker)
  {
    this.rangeEnabled = rangeEnabled;
    this.tickCount = tickCount;
    this.rangeSize = rangeSize;
    this.volumeSize = volumeSize;
    this.consumer = consumer;
    this.ticker = ticker;
  }
}
