/*
 * Lets the chart read any Bar as a DataBar. The default methods derive an input's value and a
 * drawing open from the four prices and the volume. of() hands back a DataBar as it is and wraps
 * any other bar in View, a record that forwards every getter to the wrapped bar. getBar reaches
 * the underlying bar either way.
 */
package bars;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarInput;

/**
 * A bar as the chart reads it: the extent of its values, its value of an input and the open its
 * drawing starts from. Any bar is read this way through of(bar).
 */
public interface DataBar extends Bar
{
  /**
   * The extent defaults to the high and low widened to double. An implementation may override it
   * to cover more than the traded range.
   */
  default double getHighValue() { return getHigh(); }
  default double getLowValue() { return getLow(); }

  /** The bar's value of the input; WAP is taken as the midpoint, as a bar keeps no trades (as BaseBar does) */
  default double getValue(BarInput input)
  {
    // The switch has no default, so every BarInput constant must have a case or this does not
    // compile. With high 12, low 8 and close 11: TP is 31/3 ≈ 10.33 and WP is (12 + 8 + 22) / 4 =
    // 10.5.
    return switch (input)
    {
      case OPEN -> getOpen();
      case HIGH -> getHigh();
      case LOW -> getLow();
      case CLOSE -> getClose();
      case MIDPOINT, WAP -> (getHigh() + getLow()) / 2.0;
      case TP -> (getHigh() + getLow() + getClose()) / 3.0;
      case WP -> (getHigh() + getLow() + 2.0 * getClose()) / 4.0;
      case VOLUME -> getVolume();
    };
  }

  /**
   * The open of the bar drawn from the input: its own open for the traded prices (OPEN, CLOSE) or
   * without a previous bar; for a derived input, the previous bar's value of it.
   */
  default double getOpen(BarInput input, DataBar prev)
  {
    // For example, when drawing TP, the open is the previous bar's TP, so consecutive drawn bars
    // join. OPEN and CLOSE keep the bar's own open.
    if (prev == null || input == BarInput.OPEN || input == BarInput.CLOSE) return getOpen();
    return prev.getValue(input);
  }

  /** The bar that is read: this bar, or the bar a view reads */
  default Bar getBar() { return this; }

  /** The bar itself when it is a DataBar, otherwise a view that reads it */
  static DataBar of(Bar bar)
  {
    // A null bar gives null. A DataBar comes back as itself, so a bar is never wrapped twice.
    return bar == null || bar instanceof DataBar ? (DataBar)bar : new View(bar);
  }

  /** Reads another bar */
  record View(Bar bar) implements DataBar
  {
    /**
     * Returns the wrapped bar, so callers can get back to the original object.
     */
    @Override public Bar getBar() { return bar; }
    @Override public long getStartTime() { return bar.getStartTime(); }
    @Override public long getEndTime() { return bar.getEndTime(); }
    @Override public float getOpen() { return bar.getOpen(); }
    @Override public float getHigh() { return bar.getHigh(); }
    @Override public float getLow() { return bar.getLow(); }
    @Override public float getClose() { return bar.getClose(); }
    @Override public long getVolume() { return bar.getVolume(); }
    @Override public BarSize getBarSize() { return bar.getBarSize(); }
    @Override public boolean isComplete() { return bar.isComplete(); }
  }
}
