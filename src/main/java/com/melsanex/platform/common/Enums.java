package com.melsanex.platform.common;

import java.util.Calendar;

public class Enums
{
  /** How the bars of a chart are drawn, and the derived series a chart shows */
  public enum BarType
  {
    OHLC, HLC, CANDLESTICK, HOLLOWSTICK, TRENDSTICK, LINE, HEIKIN_ASHI, PERCENT_CHANGE, NO_BARS;

    /** Heikin-Ashi bars are derived from the loaded bars */
    public boolean isHA() { return this==HEIKIN_ASHI; }
    public boolean isLine() { return this==LINE; }
    /** Drawn as OHLC or HLC bars rather than candles */
    public boolean isBar() { return this==OHLC || this==HLC || this==PERCENT_CHANGE; }
  }

  /** How the roll date from one futures contract to the next is found */
  public enum RollMethod { NONE, VOLUME, EXP_DATE, BEFORE_DOW, DOW_BEFORE_SOM, BEFORE_SOM, BEFORE_EOM, BEFORE_LAST_BD, BEFORE_DOM, DOM_BEFORE_SOM, BEFORE_BD_SOM, AFTER_SOM }

  /** The week of the month of a roll rule */
  public enum RollWeekOfMonth
  {
    FIRST, SECOND, THIRD, FOURTH, LAST;

    /** The Calendar.DAY_OF_WEEK_IN_MONTH value; LAST is -1 */
    public int toCalendar() { return this==LAST ? -1 : ordinal()+1; }
  }

  /** A day of the week of a roll rule */
  public enum DayOfWeek
  {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

    /** The Calendar.DAY_OF_WEEK value */
    public int toCalendar() { return ordinal() + Calendar.SUNDAY; }
  }
}
