/*
 * Carries a hybrid bar's figures on a trade tick. The price and volume go to TradeTick, and the
 * two volume figures and two time increments are kept as extra final fields.
 */
package bars;

/** A tick that stands for a hybrid bar: a price and a volume, with its volume, directional volume and two time increments. */
public class HybridBar extends TradeTick
{
  private final float volumeIncrement, directionalVolume, timeIncrement, timeIncrement2;

  public HybridBar(float price, float volume, float volumeIncrement, float directionalVolume, float timeIncrement, float timeIncrement2, long startTime)
  {
    // The bid and ask are passed as 0, so isAskTick is always false for this tick.
    super(startTime, price, volume, 0, 0);
    this.volumeIncrement = volumeIncrement;
    this.directionalVolume = directionalVolume;
    this.timeIncrement = timeIncrement;
    this.timeIncrement2 = timeIncrement2;
  }

  public float getVolumeIncrement() { return volumeIncrement; }
  public float getDirectionalVolume() { return directionalVolume; }
  public float getTimeIncrement() { return timeIncrement; }
  public float getTimeIncrement2() { return timeIncrement2; }
}
