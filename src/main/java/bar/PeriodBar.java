/*
 * Time bar with an explicit end in place of start plus size, since calendar periods vary in
 * length.
 */
package bar;

import app.bar.TimeBar;
import com.melsanex.platform.sdk.common.BarSize;

/** Time bar of a calendar period (a session, week or month), which spans start to end. */
public class PeriodBar extends TimeBar
{
  public PeriodBar(BarSize barSize, long start, long end, float price)
  {
    super(barSize, start, price);
    endTime = end;
  }
}
