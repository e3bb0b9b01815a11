/*
 * Groups the small enumerations that the charts and settings share. Several convert through their
 * ordinals, so the order of their constants must not change. Others map to the short codes that
 * stored settings hold.
 */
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
    /**
     * Wraps around the week: SATURDAY, ordinal 6, gives (6 + 1) % 7 = 0, which is SUNDAY.
     */
    public DayOfWeek nextDay() { return values()[(ordinal() + 1) % 7]; }
    /**
     * Adding 6 instead of subtracting 1 keeps the index positive: SUNDAY gives (0 + 6) % 7 = 6,
     * which is SATURDAY.
     */
    public DayOfWeek prevDay() { return values()[(ordinal() + 6) % 7]; }
  }

  /** How the price axis of a chart is scaled */
  public enum Scaling
  {
    AUTO_SCALE("A"), PRICE_RANGE("R"), SQUARE("S");

    Scaling(String code) { this.code = code; }
    private final String code;
    /** The code the chart settings store */
    public String getShortCode() { return code; }
    /** The scaling of a stored code; AUTO_SCALE for an unknown one */
    public static Scaling fromShortCode(String code)
    {
      // A null or unknown code matches nothing, because equals with null is false, so it falls
      // through to AUTO_SCALE.
      for (Scaling s : values()) if (s.code.equals(code)) return s;
      return AUTO_SCALE;
    }
  }

  /** The time span a chart is asked to show */
  public enum TimeSpan
  {
    TODAY, ONE_DAY, TWO_DAY, THIS_WEEK, ONE_WEEK, TWO_WEEKS, THIS_MONTH, ONE_MONTH, TWO_MONTH, THREE_MONTH, SIX_MONTH,
    THIS_YEAR, ONE_YEAR, TWO_YEAR, FIVE_YEAR, TEN_YEAR, FIFTEEN_YEAR, TWENTY_YEAR
  }

  /** What a data event sent to the panes of a chart is about */
  public enum DataOp
  {
    /** The visible window of bars moved */
    VISIBLE_RANGE,
    /** The bars were loaded or reloaded */
    UNDERLYING,
    /** A live bar was added */
    NEW_BAR
  }

  /** The kind of value of a study setting */
  public enum ValueType { CHOICE }

  /** Where a study drawn over the price pane sits in it */
  public enum OverlayPosition { BOTTOM, FULL }

  /** The kind of a figure of an analysis, with the code its saved form carries */
  public enum ModelType
  {
    COMPONENT("C"), STUDY("S");

    ModelType(String code) { this.code = code; }
    private final String code;
    public String getShortCode() { return code; }
  }

  /** How a figure's bar-size rule compares the chart's bar size with the rule's */
  public enum Visibility { LTE, LT, GTE, GT, RANGE, EQUALS }

  /** How the lines of a chart's axes are drawn */
  public enum AxisStyle { INSIDE, OUTSIDE, SIMPLE }

  /** The colors of the bars */
  public enum BarScheme { NORMAL }

  /** The part of the configuration that changed */
  public enum ConfigOption { TIME_AXIS, CHART }

  /** How the time between two points of a chart is counted: all the time, or the trading time only */
  public enum TimeMethod { ELAPSED, TRADING }
}
