/*
 * A TimeBar whose isFlagVariant always answers true.
 */
package bars;

class FlagBarVariantA extends TimeBar
{
  FlagBarVariantA(float vol, float volInc, long startTime)
  {
    super(vol, volInc, startTime);
  }

  @Override
  public boolean isFlagVariant()
  {
    return true;
  }
}
