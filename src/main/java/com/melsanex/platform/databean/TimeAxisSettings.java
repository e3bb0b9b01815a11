/*
 * Holds the default look of a chart's time-axis grid: one ChartItem per kind of vertical line, the
 * spacings that thin out labels and lines, and a small map of further values. The calendar and
 * clock lines share one color and the session lines another; the roll-over lines and both roll
 * markers use a third. Apart from the time-line list and the value map, which are handed out as
 * they are, the settings are fixed at construction.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Strokes;

import items.RollMarker;
import lines.ChartItem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of a chart's time axis: the room between its labels and the vertical lines drawn
 * at the start of each year, month and week, at session starts and ends, at midnight, at every
 * hour, at roll-overs and at chosen times of day. Lines closer than the line spacing are dropped.
 */
public class TimeAxisSettings
{
  /**
   * Color of the year, month, week, midnight and hour lines.
   */
  private static final Color LINE = new Color(60, 66, 76);
  /**
   * Color of the session start and end lines, regular and extended.
   */
  private static final Color SESSION = new Color(64, 84, 110);

  private boolean showLines = true;
  private int axisSpacing = 10;
  private int lineSpacing = 6;
  /**
   * Year lines use a brighter shade of the month lines' color, so year starts differ from month
   * starts.
   */
  private ChartItem startOfYearLines = new ChartItem(null, LINE.brighter(), Strokes.SOLID_LINE, true);
  private ChartItem startOfMonthLines = new ChartItem(null, LINE, Strokes.SOLID_LINE, true);
  private ChartItem startOfWeekLines = new ChartItem(null, LINE, Strokes.GRID_LINE, true);
  private ChartItem eodRthLines = new ChartItem(null, SESSION, Strokes.GRID_LINE, false);
  private ChartItem eodEthLines = new ChartItem(null, SESSION, Strokes.GRID_LINE, false);
  private ChartItem sodRthLines = new ChartItem(null, SESSION, Strokes.GRID_LINE, false);
  private ChartItem sodEthLines = new ChartItem(null, SESSION, Strokes.DASH_LINE, true);
  private ChartItem midnightLines = new ChartItem(null, LINE, Strokes.GRID_LINE, false);
  private ChartItem sohLines = new ChartItem(null, LINE, Strokes.GRID_LINE, false);
  /**
   * Same color values as the roll markers in the map below.
   */
  private ChartItem rolloverLines = new ChartItem(null, new Color(200, 120, 40), Strokes.DASH_LINE, true);
  private List<TimeLineSettings> timeLines = new ArrayList<>();
  private boolean showRollLines = false;
  /**
   * Map.of is immutable, so its entries are copied into a HashMap that can take changes later; the
   * top and bottom markers are separate instances built with equal arguments.
   */
  private final Map<String, Object> values = new HashMap<>(Map.of(
    "rollMarkerTop", new RollMarker(false, new Color(200, 120, 40), 6),
    "rollMarkerBottom", new RollMarker(false, new Color(200, 120, 40), 6)));

  public boolean isShowLines() { return showLines; }
  /** The least room in pixels between two labels of the axis */
  public int getAxisSpacing() { return axisSpacing; }
  /** The least room in pixels between two vertical lines */
  public int getLineSpacing() { return lineSpacing; }
  public ChartItem getStartOfYearLines() { return startOfYearLines; }
  public ChartItem getStartOfMonthLines() { return startOfMonthLines; }
  public ChartItem getStartOfWeekLines() { return startOfWeekLines; }
  public ChartItem getEodRthLines() { return eodRthLines; }
  public ChartItem getEodEthLines() { return eodEthLines; }
  public ChartItem getSodRthLines() { return sodRthLines; }
  public ChartItem getSodEthLines() { return sodEthLines; }
  public ChartItem getMidnightLines() { return midnightLines; }
  /** Start of hour lines */
  public ChartItem getSohLines() { return sohLines; }
  public ChartItem getRolloverLines() { return rolloverLines; }
  /**
   * Returns the live list, so additions by the caller become part of these settings; it starts
   * empty.
   */
  public List<TimeLineSettings> getTimeLines() { return timeLines; }
  public boolean isShowRollLines() { return showRollLines; }
  /** A further setting by name: the roll markers "rollMarkerTop" and "rollMarkerBottom" */
  public Object get(String key) { return values.get(key); }
}
