/*
 * Holds the immutable roll parameters of a future, read from the "roll" object of its definition.
 * fromJSON fills absent fields with fixed defaults, so every instance is complete. The key joins
 * all six values whatever the method, so two settings that differ in any parameter get different
 * keys, even one the method does not use.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;

import org.json.JSONObject;

/**
 * When a future rolls from one contract to the next: the roll method and its parameters (a count
 * of days, calendar or business, a day of the week in a week of the month, a day of the month).
 */
public class RollSettings
{
  private final RollMethod rollMethod;
  private final int days;
  private final boolean businessDays;
  private final DayOfWeek dow;
  private final RollWeekOfMonth wom;
  private final int dom;

  public RollSettings(RollMethod rollMethod, int days, boolean businessDays, DayOfWeek dow, RollWeekOfMonth wom, int dom)
  {
    this.rollMethod = rollMethod;
    this.days = days;
    this.businessDays = businessDays;
    this.dow = dow;
    this.wom = wom;
    this.dom = dom;
  }

  /** The settings of an instrument definition's "roll" object */
  public static RollSettings fromJSON(JSONObject o)
  {
    // Only "method" is required, and getString throws when it is missing. Defaults are 0 days,
    // calendar days, FRIDAY, THIRD and day of month 1. Names are looked up with valueOf, so they
    // must match a constant's name exactly.
    return new RollSettings(RollMethod.valueOf(o.getString("method")), o.optInt("days"), o.optBoolean("businessDays"),
      DayOfWeek.valueOf(o.optString("dayOfWeek", "FRIDAY")), RollWeekOfMonth.valueOf(o.optString("weekOfMonth", "THIRD")), o.optInt("dayOfMonth", 1));
  }

  /** Names the settings: equal settings give equal keys */
  public String getKey() { return rollMethod + ":" + days + ":" + businessDays + ":" + dow + ":" + wom + ":" + dom; }
  public RollMethod getRollMethod() { return rollMethod; }
  public int getDays() { return days; }
  public boolean isBusinessDays() { return businessDays; }
  public DayOfWeek getDOW() { return dow; }
  public RollWeekOfMonth getWOM() { return wom; }
  public int getDOM() { return dom; }
}
