/*
 * Fixed-span bar whose end is the start plus the bar size, set at construction rather than
 * following ticks.
 */
package app.bar;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/** Bar of a fixed time span: it ends one bar size after its start. */
public class TimeBar extends TickBar
{
  /** Opens the bar at one price, so open, high, low and close are equal until ticks arrive. */
  public TimeBar(BarSize barSize, long startTime, float price)
  {
    super(barSize, startTime);
    open = high = low = close = price;
    endTime = startTime + barSize.getSizeMillis();
  }

  public TimeBar(BarSize barSize, long startTime, Tick tick, BarData barData)
  {
    this(barSize, startTime, tick.getPrice(barData));
    // The open is already set, so the tick only adds its volume and one trade; the prices stay as
    // they are.
    addTick(tick, barData);
  }
}
