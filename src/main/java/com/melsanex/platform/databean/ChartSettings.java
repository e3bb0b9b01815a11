/*
 * Holds one chart's settings as plain fields with defaults, some of them read from AppSettings.
 * clone copies the fields shallowly through Object.clone. A clone therefore shares the
 * TimeAxisSettings and Indicators objects with its source, while its booleans and numbers are its
 * own. The time zone is not stored; every ChartSettings reports the platform's display zone.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.TimeMethod;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;
import java.util.List;
import java.util.TimeZone;

/**
 * The settings of a chart: how studies are laid out, the time axis, the time zone, the price
 * axis, the crosshair, the watermark and the indicators marked on the price axis. Each chart
 * works on a clone of the defaults.
 */
public class ChartSettings implements Cloneable
{
  /** The indicators marked on a chart's price axis */
  public static class Indicators
  {
    /**
     * The shown flags are read from the "indicators" object of settings.json each time an
     * Indicators is built. last and avgEntry default to shown and the rest to hidden, and the list
     * is immutable.
     */
    private final List<IndicatorInfo> all = List.of(
      new IndicatorInfo("last", null, new Color(0, 122, 204), AppSettings.isShown("last", true), true, false),
      new IndicatorInfo("midpoint", "M", new Color(120, 120, 120), AppSettings.isShown("midpoint", false), true, false),
      new IndicatorInfo("avgEntry", "AVG", new Color(190, 140, 20), AppSettings.isShown("avgEntry", true), true, true),
      new IndicatorInfo("high", "H", new Color(38, 166, 154), AppSettings.isShown("high", false), true, false),
      new IndicatorInfo("low", "L", new Color(239, 83, 80), AppSettings.isShown("low", false), true, false));

    public List<IndicatorInfo> getAll() { return all; }
  }

  private boolean groupStudies = false;
  private boolean lockStudies = false;
  private boolean solidCrossHair = false;
  private boolean showWM = true;
  private int priceAxisSpacing = 12;
  private TimeAxisSettings timeAxis = new TimeAxisSettings();
  private Indicators indicators = new Indicators();
  private AxisStyle axisStyle = AxisStyle.SIMPLE;
  private boolean gridDash = true;
  /**
   * By default only trading time is counted, not all elapsed time.
   */
  private TimeMethod timeMethod = TimeMethod.TRADING;

  @Override
  public Object clone()
  {
    try {
      // The class implements Cloneable, so this call does not throw; the catch only satisfies the
      // checked exception.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Are the study panes grouped in tabs rather than stacked */
  public boolean isGroupStudies() { return groupStudies; }
  public void setGroupStudies(boolean groupStudies) { this.groupStudies = groupStudies; }
  /** Do charts that share an analysis keep their study tabs in the same order */
  public boolean isLockStudies() { return lockStudies; }
  /**
   * Returns the object itself, so changes through it reach every clone that shares it.
   */
  public TimeAxisSettings getTimeAxis() { return timeAxis; }
  /** The time zone of the time axis: the platform's display zone */
  public TimeZone getTimeZone() { return AppSettings.getTimeZone(); }
  /** The least room in pixels between two labels of the price axis */
  public int getPriceAxisSpacing() { return priceAxisSpacing; }
  public boolean isSolidCrossHair() { return solidCrossHair; }
  /** Is the watermark shown */
  public boolean isShowWM() { return showWM; }
  public Indicators getIndicators() { return indicators; }
  /** How the lines of the axes are drawn */
  public AxisStyle getAxisStyle() { return axisStyle; }
  /** Are grid lines dotted rather than solid */
  public boolean isGridDash() { return gridDash; }
  /** How the time between two points is counted */
  public TimeMethod getTimeMethod() { return timeMethod; }
}
