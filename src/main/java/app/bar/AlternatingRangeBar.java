/*
 * Range bar with a nullable direction flag that flips relative to the previous bar's flag.
 */
package app.bar;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

public class AlternatingRangeBar extends RangeBar
{
  private Boolean up;
  public AlternatingRangeBar(BarSize barSize, Tick tick, float close, AlternatingRangeBar last)
  {
    super(barSize, tick, close);
    // If the previous bar has no flag, this one stays null until set.
    if(last != null && last.getAlternating() != null)
      setAlternating(!last.getAlternating());
  }

  public Boolean getAlternating()
  {
    return up;
  }

  public void setAlternating(Boolean up)
  {
    this.up = up;
  }
}
