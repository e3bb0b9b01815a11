package app.bar.builder;

import com.melsanex.platform.service.TradingCalendar;

public abstract class AbstractBarBuilder implements BarBuilder {
  /** Returns false if time is more than 5 minutes after the current time */
  protected boolean isRecentTime(long time) {
    // 300000 ms is five minutes; a time exactly at that limit still counts as recent.
    if (time > TradingCalendar.getCurrentTime()+300000) return false;
    return true;
  }
}
