/*
 * A RangeBar built exactly like its parent except that isFlagVariant returns true.
 */
package bars;

class FlagBarVariantC extends RangeBar
{
  FlagBarVariantC(float ticks, float lotSize, float vol, float volInc, long startTime)
  {
    super(ticks, lotSize, vol, volInc, startTime);
  }

  @Override
  public boolean isFlagVariant()
  {
    return true;
  }
}
