/*
 * A TickVolumeBar built like its parent whose isFlagVariant returns true.
 */
package bars;

class FlagBarVariantB extends TickVolumeBar
{
  FlagBarVariantB(float ticks, float lotSize, long startTime)
  {
    super(ticks, lotSize, startTime);
  }

  @Override
  public boolean isFlagVariant()
  {
    return true;
  }
}
