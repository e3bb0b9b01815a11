/*
 * Base for bar builders; isNotTooFarAhead rejects times more than 300 seconds past the trading
 * calendar's current time.
 */
package app.builder;

import app.bar.builder.BarBuilder;
import com.melsanex.platform.service.TradingCalendar;

/** Parent class of all BarBuilders */
public abstract class AbstractBarBuilder implements BarBuilder
{
  protected boolean isNotTooFarAhead(long time)
  {
    if(time > TradingCalendar.getCurrentTime()+300*1000) return false;
    return true;
  }
}
