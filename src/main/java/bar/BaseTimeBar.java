/*
 * Time bar that holds its own float prices and volume on top of BasicBar. Prices start at 0 and
 * only the close has a setter, so subclasses fill in the others through the protected fields.
 */
package bar;

import com.melsanex.platform.sdk.common.BarSize;

/** A time bar that keeps its prices and volume; reset sets whether it is complete. */
public class BaseTimeBar extends BasicBar
{
  protected float open, high, low, close, volume;
  /**
   * Complete by default. setComplete goes through reset, so an override of reset sees both calls.
   */
  private boolean complete = true;

  public BaseTimeBar(BarSize barSize, long startTime)
  {
    setBarSize(barSize);
    setStartTime(startTime);
  }

  public void reset(boolean complete) { this.complete = complete; }
  public boolean isComplete() { return complete; }
  public void setComplete(boolean state) { reset(state); }

  public float getOpen() { return open; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getClose() { return close; }
  public void setClose(float value) { close = value; }
  public long getVolume() { return (long)volume; }
  public float getVolumeAsFloat() { return volume; }
}
