/*
 * Carries a range bar's price, volume and start time on a trade tick, adding a volume increment
 * and a time increment.
 */
package bars;

/** A tick that stands for a range bar: a price and a volume at its start time, with its volume and time increments. */
public class RangeBar extends TradeTick
{
  private final float volumeIncrement, timeIncrement;

  public RangeBar(float price, float volume, float volumeIncrement, float timeIncrement, long startTime)
  {
    // The bid and ask are 0, so isAskTick is always false.
    super(startTime, price, volume, 0, 0);
    this.volumeIncrement = volumeIncrement;
    this.timeIncrement = timeIncrement;
  }

  public float getVolumeIncrement() { return volumeIncrement; }
  public float getTimeIncrement() { return timeIncrement; }
  /**
   * Always false: a range bar never takes the flagged form.
   */
  public boolean isFlagVariant() { return false; }
}
