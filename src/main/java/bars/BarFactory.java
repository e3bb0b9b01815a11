/*
 * Builds bar objects as TradeTick values, choosing the concrete class from which increments are
 * zero and passing only the arguments that class takes. It also hands out wrapping short ids from
 * one shared counter. It formats timestamps in the application time zone, using four shared
 * SimpleDateFormat instances that are locked while in use.
 */
package bars;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.service.TradingCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Methods for constructing new bars. */
public class BarFactory
{
  public static TradeTick createTickVolumeBar(float open, float vol, long startTime)
  {
    return new TickVolumeBar(open, vol, startTime);
  }

  public static TradeTick createTickVolumeBar(float open, float vol, long startTime, boolean flagged)
  {
    return new TickVolumeBar(open, vol, startTime, flagged);
  }

  public static TradeTick createTimeBar(float open, float vol, long startTime)
  {
    return new TimeBar(open, vol, startTime);
  }

  public static TradeTick createBar(float tickIncrement, float rangeIncrement, float volIncrement, float timeIncrement, long startTime)
  {
    // A zero tick increment is checked first, so with both tick and volume increments zero a
    // TimeBar is built from the volume and time increments.
    if (tickIncrement == 0) return new TimeBar(volIncrement, timeIncrement, startTime);
    if (volIncrement == 0) return new TickVolumeBar(tickIncrement, rangeIncrement, startTime);
    return new RangeBar(tickIncrement, rangeIncrement, volIncrement, timeIncrement, startTime);
  }

  /**
   * Same choice as createBar, but each case builds the flag variant of the matching bar class.
   */
  public static TradeTick createFlagBar(float tickIncrement, float rangeIncrement, float volIncrement, float timeIncrement, long startTime)
  {
    if (tickIncrement == 0) return new FlagBarVariantA(volIncrement, timeIncrement, startTime);
    if (volIncrement == 0) return new FlagBarVariantB(tickIncrement, rangeIncrement, startTime);
    return new FlagBarVariantC(tickIncrement, rangeIncrement, volIncrement, timeIncrement, startTime);
  }

  public static TradeTick createHybridBar(float tickIncrement, float priceInc, float volInc, float dirVolInc, float timeInc1, float timeInc2, long startTime)
  {
    // Example: tickIncrement=4, volInc=0, timeInc1=0 gives TickVolumeBar(4, priceInc); with
    // timeInc1=5 and dirVolInc=0 it gives RangeBar instead.
    if (tickIncrement == 0)
    {
      if (dirVolInc == 0)
        return new TimeBar(volInc, timeInc1, startTime);
      return new ReversalBar(volInc, dirVolInc, timeInc1, timeInc2, startTime);
    }
    // Both volInc and timeInc1 must be zero for the tick-volume bar; either one alone falls
    // through to the range or hybrid case.
    if (volInc == 0 && timeInc1 == 0)
      return new TickVolumeBar(tickIncrement, priceInc, startTime);
    if (dirVolInc == 0)
      return new RangeBar(tickIncrement, priceInc, volInc, timeInc1, startTime);
    return new HybridBar(tickIncrement, priceInc, volInc, dirVolInc, timeInc1, timeInc2, startTime);
  }

  public static TradeTick createAggregateTick(float price, float volume, float tradeCount, float volumeAtTop, float volumeAtBottom, float vwap, long startTime)
  {
    return new AggregateTick(price, volume, tradeCount, volumeAtTop, volumeAtBottom, vwap, startTime);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Local utils

  // wraps from Short.MAX_VALUE to Short.MIN_VALUE before incrementing
  static short nextId() { if (counter==Short.MAX_VALUE) counter=Short.MIN_VALUE; return ++counter; }
  /**
   * The first id is 1; after 32767 the counter is set to -32768 and incremented, so the next id is
   * -32767 and -32768 is never returned.
   */
  private static short counter=0;

  /**
   * The comparison is strict, so a time exactly at the start of today counts as earlier and is
   * printed with its date.
   */
  public static String formatTime(long time)
  {
    // Times after the start of today are printed without the date. A true is24Hour() selects the 24-hour
    // patterns, otherwise the AM/PM ones.
    if(time > Util.getStartOfDay(TradingCalendar.getCurrentTime(), Util.timeZone))
      return formatInZone(AppSettings.is24Hour() ? timeFormat : timeAmPmFormat, time);
    else
      return formatInZone(AppSettings.is24Hour() ? dateTimeFormat : dateTimeAmPmFormat, time);
  }

  static String formatInZone(SimpleDateFormat fmt, long time)
  {
    // SimpleDateFormat is not thread-safe, so the shared instance stays locked while its zone is
    // changed and it formats.
    synchronized (fmt)
    {
      // The zone is compared by reference and reset only when the current zone object differs from
      // the one set on the formatter.
      if (fmt.getTimeZone() != AppSettings.getTimeZone())
        fmt.setTimeZone(AppSettings.getTimeZone());
      return fmt.format(new Date(time));
    }
  }

  static SimpleDateFormat dateTimeFormat=new SimpleDateFormat("MMM-dd HH:mm:ss.SSS");
  static SimpleDateFormat dateTimeAmPmFormat=new SimpleDateFormat("MMM-dd hh:mm:ss.SSS a");
  static SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss.SSS");
  static SimpleDateFormat timeAmPmFormat=new SimpleDateFormat("hh:mm:ss.SSS a");
}
