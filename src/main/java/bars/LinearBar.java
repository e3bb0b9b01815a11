/*
 * A time bar whose opening price comes from the caller and goes straight to BarCore.
 */
package bars;

import com.melsanex.platform.sdk.common.BarSize;

/** A time bar, opened at a price. */
public class LinearBar extends BarCore
{
  public LinearBar(BarSize size, long startTime, float open)
  {
    super(size, startTime, open);
  }
}
