/*
 * Base bar whose copy comes back typed as a BasicBar for callers.
 */
package bar;

import bars.BaseBar;

/** The plain bar of the bar package: the defaults of a base bar, copied as a basic bar. */
public class BasicBar extends BaseBar
{
  public BasicBar copy()
  {
    return (BasicBar)super.copy();
  }
}
