/*
 * Wraps a bar and reports each price through change(), relative to the base's close as it reads at
 * call time. A new base from setBaseBar therefore takes effect on the next read. Time, volume,
 * size and completeness pass through.
 */
package app.bar;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;

/**
 * A bar's prices as percent changes from the close of a base bar (the chart's reference bar), so
 * that series of different prices compare on one scale. Without a base every change is 0.
 */
public class PercentChangeBar implements Bar
{
  private Bar base;
  private final Bar bar;

  public PercentChangeBar(Bar base, Bar bar)
  {
    this.bar = bar;
    setBaseBar(base);
  }

  /** A percent-change bar given as the base stands for the bar it shows */
  public void setBaseBar(Bar base) { this.base = base instanceof PercentChangeBar p ? p.bar : base; }

  /**
   * A base close of 50 and a price of 55 give (55-50)*100/50 = 10. A missing base or a zero close
   * returns 0 rather than dividing by zero.
   */
  private float change(float price)
  {
    float b = base == null ? 0 : base.getClose();
    return b == 0 ? 0 : (price - b) * 100 / b;
  }

  public long getStartTime() { return bar.getStartTime(); }
  public long getEndTime() { return bar.getEndTime(); }
  public float getOpen() { return change(bar.getOpen()); }
  public float getHigh() { return change(bar.getHigh()); }
  public float getLow() { return change(bar.getLow()); }
  public float getClose() { return change(bar.getClose()); }
  public long getVolume() { return bar.getVolume(); }
  public BarSize getBarSize() { return bar.getBarSize(); }
  public boolean isComplete() { return bar.isComplete(); }
}
