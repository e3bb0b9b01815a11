/*
 * Wraps a bar to show its Heikin-Ashi prices. The open is fixed when the wrapper is built, from
 * the prior bar passed in. Close, high and low are worked out again on every call from the wrapped
 * bar. Time, volume, size and completeness pass straight through.
 */
package app.bar;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;

/**
 * The Heikin-Ashi view of a bar: the close is the mean of the bar's open, high, low and close, the
 * open the midpoint of the prior Heikin-Ashi bar's open and close (of the bar itself for the first
 * bar), and high and low take in both. The values follow the bar as live ticks change it.
 */
public class HeikinAshiBar implements Bar
{
  private final Bar bar;
  private final float open;

  public HeikinAshiBar(Bar prior, Bar bar)
  {
    this.bar = bar;
    Bar p = prior != null ? prior : bar;
    // A prior open of 10 and close of 12 give an open of 11.
    open = (p.getOpen() + p.getClose()) / 2;
  }

  public long getStartTime() { return bar.getStartTime(); }
  public long getEndTime() { return bar.getEndTime(); }
  public float getOpen() { return open; }
  /**
   * A bar of O10 H14 L9 C13 gives a close of 11.5; with an open of 11, the high stays 14 and the
   * low 9.
   */
  public float getClose() { return (bar.getOpen() + bar.getHigh() + bar.getLow() + bar.getClose()) / 4; }
  public float getHigh() { return Math.max(bar.getHigh(), Math.max(getOpen(), getClose())); }
  public float getLow() { return Math.min(bar.getLow(), Math.min(getOpen(), getClose())); }
  public long getVolume() { return bar.getVolume(); }
  public BarSize getBarSize() { return bar.getBarSize(); }
  public boolean isComplete() { return bar.isComplete(); }
}
