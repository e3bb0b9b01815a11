/*
 * Carries a tick-volume bar's price, volume and start time on a trade tick, with a flag that picks
 * its variant.
 */
package bars;

/** A tick that stands for a tick-volume bar: a price and a volume at its start time. */
public class TickVolumeBar extends TradeTick
{
  private final boolean flagged;

  public TickVolumeBar(float price, float volume, long startTime)
  {
    // The short form builds the unflagged variant.
    this(price, volume, startTime, false);
  }

  public TickVolumeBar(float price, float volume, long startTime, boolean flagged)
  {
    super(startTime, price, volume, 0, 0);
    this.flagged = flagged;
  }

  public boolean isFlagVariant() { return flagged; }
}
