/*
 * Carries a reversal bar's figures on a trade tick, adding two time increments.
 */
package bars;

/** A tick that stands for a reversal bar: a volume increment and its directional part, and two time increments. */
public class ReversalBar extends TradeTick
{
  private final float timeIncrement, timeIncrement2;

  public ReversalBar(float volumeIncrement, float directionalVolume, float timeIncrement, float timeIncrement2, long startTime)
  {
    // The volume increment fills TradeTick's price slot and the directional volume fills its
    // volume slot. getPrice therefore returns the volume increment and getVolumeAsFloat the
    // directional volume. The bid and ask of 0 keep isAskTick false.
    super(startTime, volumeIncrement, directionalVolume, 0, 0);
    this.timeIncrement = timeIncrement;
    this.timeIncrement2 = timeIncrement2;
  }

  public float getTimeIncrement() { return timeIncrement; }
  public float getTimeIncrement2() { return timeIncrement2; }
}
