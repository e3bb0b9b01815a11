/*
 * A bar of a non-time size whose opening price comes from the caller and goes straight to BarCore.
 */
package bars;

import com.melsanex.platform.sdk.common.BarSize;

/** A bar of a size that is not a time size, for an instrument with bid/ask history, opened at a price. */
public class TickBar extends BarCore
{
  public TickBar(BarSize size, long startTime, float open)
  {
    super(size, startTime, open);
  }
}
