/*
 * Builds a brick bar from the tick that opens it and holds the state the brick builders set on it.
 * That state is its direction, whether it reversed, and the extended high and low.
 */
package bars;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/**
 * A brick bar opened by a tick. The builders place its prices on the brick bounds themselves, so a
 * new open or close does not widen the high and low. The extended high and low are the bounds the
 * next brick is cast from; reversed marks a bar that flipped in place.
 */
public class RenkoBar extends BarCore
{
  /**
   * reversed and up start false, and the extended high and low start at 0, until a builder sets
   * them.
   */
  private boolean reversed, up;
  private float extendedHigh, extendedLow;

  public RenkoBar(Tick tick, BarSize size, BarData data)
  {
    // The open is the tick's price of the chosen BarData, so the same tick can open bricks on
    // different prices.
    super(size, tick.getTime(), tick.getPrice(data));
    // The opening tick's volume and time are recorded at once, so the brick already counts that
    // tick.
    volume = tick.getVolumeAsFloat();
    setLastTickTime(tick.getTime());
  }

  public void onOpenChanged(float value) {}
  public void onCloseChanged(float value) {}

  public boolean isReversed() { return reversed; }
  public void setReversed(boolean reversed) { this.reversed = reversed; }
  public boolean isUp() { return up; }
  public void setUp(boolean up) { this.up = up; }
  public float getExtendedHigh() { return extendedHigh; }
  public void setExtendedHigh(float value) { extendedHigh = value; }
  public float getExtendedLow() { return extendedLow; }
  public void setExtendedLow(float value) { extendedLow = value; }
}
