/*
 * Range bar that adds a reversal flag, a bullish flag and a max and min price. All four start
 * false or zero and are plain fields reached only through accessors; nothing in this class updates
 * them on its own.
 */
package app.bar;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

public class ReversalRangeBar extends RangeBar {
  private boolean reversed = false;
  private boolean bullish = false;
  private float maxPrice = 0;
  private float minPrice = 0;

  public ReversalRangeBar(BarSize barSize, Tick tick, float close) {
    super(barSize, tick, close);
  }

  public boolean isReversed() {
    return reversed;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  public boolean isBullish() {
    return bullish;
  }

  public void setBullish(boolean bullish) {
    this.bullish = bullish;
  }

  public float getMaxPrice() {
    return maxPrice;
  }

  public void setMaxPrice(float maxPrice) {
    this.maxPrice = maxPrice;
  }

  public float getMinPrice() {
    return minPrice;
  }

  public void setMinPrice(float minPrice) {
    this.minPrice = minPrice;
  }
}
