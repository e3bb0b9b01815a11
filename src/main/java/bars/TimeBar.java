/*
 * Carries a time bar's price, volume and start time on a trade tick. It has no bid or ask and is
 * never the flagged variant.
 */
package bars;

/** A tick that stands for a time bar: a price and a volume at its start time. */
public class TimeBar extends TradeTick
{
  public TimeBar(float price, float volume, long startTime)
  {
    super(startTime, price, volume, 0, 0);
  }

  public boolean isFlagVariant() { return false; }
}
