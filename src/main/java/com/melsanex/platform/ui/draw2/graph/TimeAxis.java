/*
 * Maps times to horizontal pixel positions on a chart's time axis and back, and draws the axis
 * line, tick labels, colored time ranges, grid lines and indicator markers. updateBars is the main
 * entry point. It stores the new bars and visible index range, then derives barMillis, startTime,
 * endTime and the visible price range. It fills pastTimes and futureTimes, which extend the bar
 * index space before the first bar and after the last, and then either rebuilds, extends or shifts
 * the ticks. timeToX and xToTime read that shared state, with timeToX memoized in xCache, which is
 * cleared whenever updateBars or computeTicks change the layout; paint and paintGridLines draw the
 * results of the last update.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Bounded;
import com.melsanex.platform.common.BarUtil;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimeAxisSettings;
import com.melsanex.platform.databean.TimeLineSettings;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.service.TradingCalendar;

import fonts.Fonts;
import text.TextBlock;

import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Manages the rendering and layout (tick placements) of the chart's TimeAxis
 */
public class TimeAxis implements Bounded
{
  /**
   * SimpleDateFormat holds mutable state including its zone, so each shared formatter is locked
   * while the zone is set and the time is formatted; every formatting call in this class and in
   * TimeAxisInterval goes through here.
   */
  static String formatTime(DateFormat formatter, TimeZone tz, long time) {
    synchronized(formatter) {
      formatter.setTimeZone(tz);
      return formatter.format(new Date(time));
    }
  }
  
  /**
   * Formatters shared by all instances; they are only safe to use through formatTime, which
   * serializes access per formatter.
   */
  static DateFormat monthYearFormat = new SimpleDateFormat("MM-yyyy");
  static DateFormat yearFormat = new SimpleDateFormat("yyyy");
  static DateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
  static DateFormat monthFormat = new SimpleDateFormat("MMM");
  static DateFormat monthDayYearFormat = new SimpleDateFormat("MM-dd-yyyy");
  static DateFormat hourMinuteFormat = new SimpleDateFormat("H:mm");
  static DateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss");
  static DateFormat monthDayHourMinuteFormat = new SimpleDateFormat("MM-dd H:mm");
  static DateFormat monthDayMinuteSecondFormat = new SimpleDateFormat("MM-dd mm:ss");

  final AxisConfig context;
  /**
   * Bars from the last updateBars call; their positions 0..size-1 are the bar indices used by the
   * x mapping, with negative indices mapped into pastTimes and indices past the end into
   * futureTimes.
   */
  List bars = new ArrayList();
  BarSize barSize = BarSize.getBarSize(15);
  /**
   * Ascending start times of slots after the last bar: index bars.size()+i maps to futureTimes[i].
   */
  long[] futureTimes = new long[0];
  /**
   * Ascending start times of slots before the first bar: index -pastTimes.length+i maps to
   * pastTimes[i], so the last entry sits at index -1.
   */
  long[] pastTimes = new long[0];
  Rectangle2D bounds = UIUtil.createRect(0, 0, 0, 0);
  List<TickLabel> ticks = new ArrayList<TickLabel>();
  List gridLines = new ArrayList();
  List markers = new ArrayList();
  List ranges = new ArrayList();
  int firstVisibleIndex = 0, lastVisibleIndex = 0;
  /**
   * Pixels per bar, read from the context's label size; updateBars clamps it to at least 1.
   */
  int barSpacing;
  /**
   * Times at the left and right edges of the visible region, set by updateBars.
   */
  long startTime = 0, endTime = 0;
  /**
   * Nominal bar length used to step beyond known times; for bar sizes that are not fixed,
   * updateBars derives it from the bars themselves.
   */
  long barMillis = 0;
  double minPrice = 0.00, maxPrice = 10.00;
  /**
   * Only used by the linear mapping in extended mode.
   */
  double secondsPerPixel = 0;
  /**
   * Pixel shift added to every raw x, so scrolling by part of a bar moves everything without
   * reindexing.
   */
  double offset = 0;
  /**
   * Memo of timeToX keyed by time; entries include offset, spacing and the first visible index, so
   * they go stale when any of those change.
   */
  final Map xCache = Collections.synchronizedMap(new HashMap());
  /**
   * Keyed by id; LinkedHashMap iteration order sets the paint order of the labels.
   */
  final Map indicatorLines = Collections.synchronizedMap(new LinkedHashMap());
  final Map textLabels = Collections.synchronizedMap(new LinkedHashMap());

  public TimeAxis(AxisConfig context) {
    this.context = context;
    this.barSpacing = context.getLabelSize();
  }

  private double textWidth(String text) { return UIUtil.getFontMetrics(Fonts.getAxisFont()).stringWidth(text); }

  public Rectangle2D getBounds() { return bounds; }
  public void setBounds(Rectangle2D bounds) { this.bounds = bounds; }

  public int getBarSpacing() { return barSpacing; }

  /**
   * One TextBlock is created per distinct label string and reused afterwards.
   */
  TextBlock getTextLabel(String label) {
    TextBlock textLabel = (TextBlock)textLabels.get(label);
    if (textLabel != null) return textLabel;
    // The new TextBlock is stored before being returned, so later calls with the same text get the
    // same instance.
    textLabels.put(label, textLabel = new TextBlock(label, new TextStyle(Fonts.getLabelFont())));
    return textLabel;
  }

  public long getBarMillis() { return barMillis; }
  
  public void addRange(TimeColorKey timeRange) { // important to removeRange/addRange even if it exists otherwise rendering order changes!
    // Removing first moves an existing range to the end of the list, and paint fills ranges in
    // list order, so the most recently added range is drawn over the others.
    ranges.remove(timeRange);
    ranges.add(timeRange);
  }

  public void removeRange(TimeColorKey timeRange) { ranges.remove(timeRange); }

  public int findStartIndex(List list) {
    int idx = BarUtil.findIndex(list, startTime);
    // A negative result from the search is clamped to the first element.
    if (idx < 0) idx = 0;
    return idx;
  }

  public int findEndIndex(List list) {
    // When the view is pinned to the end, the last element is used without searching; a failed
    // search also falls back to it, and an empty list yields 0.
    int idx = list.size()-1;
    if (!isAtEnd()) {
      idx = BarUtil.findIndex(list, endTime);
    }
    if (idx < 0) idx = list.size()-1;
    if (idx < 0) idx = 0;
    return idx;
  }

  /**
   * Chooses the label pattern from the bar interval: thirty days or more gives month-year, a day
   * or more gives month/day (with the year unless it is the current year), and shorter intervals
   * give hour:minute, prefixed by the date for times before the start of today. Sub-minute
   * intervals use minute:second instead. Example: a 5-minute bar at 9:30 today formats as "9:30",
   * the same bar yesterday as "MM-dd 9:30".
   */
  public String formatLabel(long time) {
    TimeZone tz = context.getTimeZone2();
    int time_minutes=barSize.getIntervalMinutes();
    String label;
    if (time_minutes >= 1440*30){
      label = formatTime(monthYearFormat, tz, time + 28800000L);
    }
    else if (time_minutes >= 1440) {
      // Daily and longer labels format the time shifted forward by 28,800,000 ms; the year
      // comparison below uses the shifted time as well.
      time += 28800000L;
      if (Util.getYear(time) == Util.getYear(System.currentTimeMillis()))
        label = formatTime(monthDayFormat, tz, time);
      else
        label = formatTime(monthDayYearFormat, tz, time);
    } else if (time<Util.getStartOfDay(System.currentTimeMillis(),tz)) {
      if (time_minutes>=1) {
        label = formatTime(monthDayHourMinuteFormat, tz, time);
      }
      else {
        label = formatTime(monthDayMinuteSecondFormat, tz, time);
      }
    } else {
      if (time_minutes>=1) {
        label = formatTime(hourMinuteFormat, tz, time);
      }
      else {
        label = formatTime(minuteSecondFormat, tz, time);
      }
    }
    return label;
  }

  public Bar getLastBar() { return bars.isEmpty() ? null:(Bar)bars.getLast(); }
  /**
   * The current bar is the last visible one, or null when that index is outside the list.
   */
  public Bar getCurrentBar() { return lastVisibleIndex >= 0 && lastVisibleIndex < bars.size() ? (Bar)bars.get(lastVisibleIndex) : null; }
  public Bar getPreviousBar() { return lastVisibleIndex >= 1 && lastVisibleIndex < bars.size() ? (Bar)bars.get(lastVisibleIndex-1) : null; }

  public double getSecondsPerPixel() { return secondsPerPixel; }
  public double getOffset() { return offset; }
  public long getStartTime() { return startTime; }

  public long getEndTime() {
    // When pinned to the end the stored endTime is ignored: the last bar's end is returned, or the
    // current clock when there are no bars.
    if (isAtEnd()) return bars.isEmpty() ? System.currentTimeMillis() : ((Bar)bars.getLast()).getEndTime();
    return endTime;
  }

  public int getFirstVisibleIndex() { return firstVisibleIndex; }

  public int getLastVisibleIndex() { return lastVisibleIndex; }

  /**
   * Example: first 5, last 9 gives 5 bars; with 8 bars and last index 12, the count is clipped to
   * 8-5 = 3.
   */
  public int getVisibleCount() {
    if (firstVisibleIndex < 0 || firstVisibleIndex >= bars.size()) return 0;
    if (lastVisibleIndex < 0) return 0;
    if (lastVisibleIndex >= bars.size()) return bars .size()-firstVisibleIndex;
    return lastVisibleIndex-firstVisibleIndex+1;
  }

  /**
   * Also true for an empty bar list whenever lastVisibleIndex is -1 or more.
   */
  public boolean isAtEnd() { return lastVisibleIndex >= bars.size()-1; }

  public double getMaxPrice() {
    // maxPrice is computed in updateBars, but the last bar can keep growing between updates, so
    // its live high is checked when it is visible.
    if (!bars.isEmpty() && lastVisibleIndex == bars.size()-1) {
      // If the last bar is the last visible then account for it's maxPrice.
      if (((Bar)bars.get(lastVisibleIndex)).getHigh() > maxPrice) return ((Bar)bars.get(lastVisibleIndex)).getHigh();
    }
    return maxPrice;
  }

  public double getMinPrice() {
    if (!bars.isEmpty() && lastVisibleIndex == bars.size()-1) {
      // If the last bar is the last visible then account for it's minPrice.
      if (((Bar)bars.get(lastVisibleIndex)).getLow() < minPrice) return ((Bar)bars.get(lastVisibleIndex)).getLow();
    }
    return minPrice;
  }

  public double getPlotHeight() {
    // The axis strip is one line of axis text plus 10 pixels of padding.
    return UIUtil.getFontMetrics(Fonts.getAxisFont()).getHeight()+10;
  }

  public void clearTicks(int panelIndex) {
    // The panel index is not used; all ticks are cleared.
    ticks.clear();
  }

  public void addIndicatorLine(String id, long time, IndicatorInfo indicator) {
    // The x position is computed at once so the label can be drawn before the next paint; putting
    // an existing id replaces the label but keeps its place in the LinkedHashMap order.
    TimeAxisLabel label = new TimeAxisLabel(id, time, indicator, this);
    label.updateX();
    indicatorLines.put(id, label);
  }

  public boolean hasIndicatorLine(String id) {
    return indicatorLines.containsKey(id);
  }

  /**
   * Returns true when a label was created, replaced or moved. A missing label is only created when
   * an indicator is given, at time 0 if no time is passed. A different indicator object replaces
   * the label; otherwise only a changed time moves it and recomputes x.
   */
  public boolean updateIndicatorLine(String id, Long time, IndicatorInfo indicator) {
    TimeAxisLabel iline = (TimeAxisLabel)indicatorLines.get(id);

    if (iline == null) {
      if (indicator == null) return false;
      addIndicatorLine(id, time == null ? 0 : time, indicator);
      return true;
    }

    time = time != null ? time : iline.getTime();
    if (indicator != null && indicator != iline.indicator) {
      addIndicatorLine(id, time, indicator);
      return true;
    }

    if (time == iline.getTime()) return false;
    iline.setTime(time);
    iline.updateX();
    return true;
  }

  public void removeIndicatorLine(String id) {
    indicatorLines.remove(id);
  }

  public void paint(FXGraphics2D g) {
    // Ranges are filled first, under the axis line and ticks; indicator labels are drawn last, on
    // top and in untranslated coordinates.
    ChartTheme theme = context.getChartTheme();

    // Draw ranges
    g.translate(bounds.getX(), bounds.getY());
    for(TimeColorKey range : (List<TimeColorKey>)ranges) {
      double start = timeToX(range.getStartTime());
      double end = timeToX(range.getEndTime());
      g.setColor(range.getColor());
      // The fill starts at y 1 and uses min/abs so a range whose end time is before its start
      // still fills the right span.
      g.fill(UIUtil.createRect(Math.min(start, end), 1, Math.abs(end-start), bounds.getHeight()-1));
    }

    // The finally block restores the translation even if drawing a tick throws, so the indicator
    // labels below are placed correctly.
    try {
      g.setStroke(Strokes.SOLID_LINE);
      AxisStyle style = context.getAxisStyle();
      // INSIDE and OUTSIDE both draw two lines with their colors swapped; every other style draws
      // a single line.
      switch(style) {
        case INSIDE:
          g.setColor(theme.AXIS_LINE2);
          g.drawLine(0,  0, bounds.getWidth(), 0);
          g.setColor(theme.AXIS_LINE);
          g.drawLine(-6, 5, bounds.getWidth()+6, 5);
          break;
        case OUTSIDE:
          g.setColor(theme.AXIS_LINE);
          g.drawLine(0,  0, bounds.getWidth(), 0);
          g.setColor(theme.AXIS_LINE2);
          g.drawLine(-6, 5, bounds.getWidth()+6, 5);
          break;
        default:
          g.setColor(theme.AXIS_LINE);
          g.drawLine(0,  0, bounds.getWidth(), 0);
          break;
      }

      // Draw ticks
      for(int i = 0; i < ticks.size(); i++) {
        TickLabel tick = ticks.get(i);
        // Each tick gets its neighbours, null at either end of the list; the flag passed is false
        // only for SIMPLE style.
        tick.draw(g, theme.AXIS_LINE, bounds.getWidth(), style != AxisStyle.SIMPLE, i > 0 ? ticks.get(i-1) : null, i < ticks.size()-1 ? ticks.get(i+1) : null);
      }
    }
    finally {
      g.translate(-bounds.getX(), -bounds.getY());
    }

    // Draw index lines
    if (!context.isCrosshairShown()) {
      removeIndicatorLine("__CROSSHAIR__");
    }
    else updateIndicatorLine("__CROSSHAIR__", xToTime(context.getCrosshairPoint().getX()), theme.getCrossHairInd());
    for (TimeAxisLabel iline : (Collection<TimeAxisLabel>) indicatorLines.values()) {
      // x is recomputed on every paint because offset or spacing may have changed since the label
      // was placed.
      iline.updateX();
      iline.draw(g);
    }
  }

  public void paintGridLines(FXGraphics2D g, Rectangle2D bounds) {
    // Only lines whose time lies within two bars of the visible range are drawn. The bounds
    // parameter shadows the field: the x translation uses this axis's bounds, while the y
    // translation and line extent use the passed bounds.
    if (!context.getTimeAxisSettings().isShowLines()) return;
    long ts = startTime-2*barMillis;
    long te = endTime+2*barMillis;

    g.translate(this.bounds.getX(), bounds.getY());
    for(GridLine gridLine : (List<GridLine>) gridLines) {
      if (gridLine.time >= ts && gridLine.time <= te)
        gridLine.draw(g, bounds);
    }
    g.translate(-this.bounds.getX(), -bounds.getY());
  }

  /**
   * Inverse of timeToX. In extended mode the mapping is linear. Otherwise x becomes a fractional
   * bar index and falls into one of three regions: pastTimes, the bars, or futureTimes, with
   * linear interpolation between neighbouring slot times. Example: spacing 10, first visible index
   * 100, offset 0 and x 25 give index 102.5, halfway between the starts of bars 102 and 103.
   */
  public long xToTime(double x) {
    x -= offset;
    if (context.isExtended()) {
      long diff = Math.round(x * secondsPerPixel * 1000); 
      return startTime + diff;
    }
    double fraction = Util.round(x/barSpacing, 10);
    double index = firstVisibleIndex + fraction;
    int lastIdx = bars.size()-1;
    int idx = (int)Math.floor(index);
    double diff = index - idx;
    // Example: with 50 past times, index -2.5 gives idx -3, pi 47 and diff 0.5, so the result lies
    // halfway between pastTimes[47] and pastTimes[48].
    if (index < 0) { // Past index
      int pi = idx + pastTimes.length;
      double mod = index + pastTimes.length;
      if (pastTimes.length == 0) {
        return(bars.isEmpty() ? TradingCalendar.getCurrentTime() : ((Bar)bars.get(0)).getStartTime())+Math.round(barMillis*mod);
      }
      long time = pi < 0 ? pastTimes[0] : pastTimes[pi];

      // For indices that are way past the times available, just add a number of seconds stepped by seconds until we reach the first index, then we can interpolate.
      if (pi < 0) return time+Math.round(barMillis*mod);
      if (diff == 0) return time;

      // Interpolate
      long nextTime = pi < pastTimes.length-1 ? pastTimes[pi+1] : (bars.isEmpty() ? TradingCalendar.getCurrentTime() : ((Bar)bars.get(0)).getStartTime());
      double delta = nextTime-time;
      return time + Math.round(delta*diff);
    }
    // Example: with 100 bars, index 103.25 gives pi 3, mod 3.25 and diff 0.25 into futureTimes.
    if (idx > lastIdx) {
      int off = futureTimes.length;
      double mod = index - (lastIdx+1);
      int pi = idx - (lastIdx+1);
      if (off == 0) { // If we don't have any future times, then simply use seconds to move along.
        return (bars.isEmpty() ? TradingCalendar.getCurrentTime() : ((Bar)bars.getLast()).getStartTime())+Math.round(barMillis*mod);
      }
      long time = pi >= off ? futureTimes[off-1] : futureTimes[pi];
      // Beyond the last future time, the result extrapolates by barMillis. Example: 10 future
      // times and mod 12 give futureTimes[9] plus 3 bars, since futureTimes[9] sits at mod 9.
      if (pi >= off) {
        return time+Math.round(barMillis*(mod-off+1));
      }
      if (diff == 0) return time;

      // Interpolate
      long nextTime = pi < off-1 ? futureTimes[pi+1] : time+barMillis;
      double delta = nextTime-time;
      return time + Math.round(delta*diff);
    }
    if (bars.isEmpty()) return TradingCalendar.getCurrentTime();
    Bar bar = (Bar)bars.get(idx);
    long time = bar.getStartTime();
    if (diff == 0) return time;

    // Interpolate
    long nextTime = idx < bars.size()-1 ? ((Bar)bars.get(idx+1)).getStartTime() : bar.getEndTime();
    double delta = nextTime-time;
    return time + Math.round(delta*diff);
  }

  public double timeToX(long time) {
    // The cache key is the boxed time and the cached value already includes offset.
    Double value = (Double)xCache.get(time);
    if (value != null) return value;
    value = timeToRawX(time)+offset;
    xCache.put(time, value);
    return value;
  }

  /**
   * Returns x relative to the first visible bar, before offset is added.
   */
  private double timeToRawX(long time) {
    if (context.isExtended()) {
      if (secondsPerPixel == 0) return 0;
      // The millisecond difference is divided as a long, so it becomes whole seconds before the
      // division by secondsPerPixel.
      return (time-startTime)/1000/secondsPerPixel;
    }

    double index = 0;
    if (bars.isEmpty()) {
      // No bars yet, scale linearly over the visible time range
      long duration = endTime-startTime;
      // With no bars the visible time range is spread linearly over the axis width; an empty or
      // inverted range maps everything to 0.
      if (duration <= 0) return 0;
      return (double)(time-startTime)/duration*bounds.getWidth();
    }

    long firstStartTime = ((Bar)bars.get(0)).getStartTime();
    Bar lastBar = (Bar)bars.getLast();
    // Before the first bar: times before pastTimes[0] (or before the first bar when there are no
    // past times) step back by barMillis. Example: 50 past times, 60-second bars and a time 3
    // minutes before pastTimes[0] give index -53.
    if (time < firstStartTime) { // Before the first bar
      if (pastTimes.length > 0) firstStartTime = pastTimes[0];
      if (time < firstStartTime) { // Before start of past times
        index = -pastTimes.length;
        if (barMillis > 0) {
          // Step back by the bar size for bars we don't know about
          index += -(double)(firstStartTime-time)/barMillis;
        }
      }
      else if (pastTimes.length > 0) {
        index = -pastTimes.length+fractionInArray(time, pastTimes);
        // Interpolating after the last past time can exceed 0, so the index is clamped to keep it
        // out of the bar region.
        if (index > 0) index = 0;
      }
    }
    else if (time >= lastBar.getEndTime()) { // After the last bar
      // Beyond the last known slot, the index keeps stepping in barMillis units; without future
      // times the last bar's start is the anchor.
      long lastTime = futureTimes.length == 0 ? lastBar.getStartTime() : futureTimes[futureTimes.length-1];
      if (time > lastTime) { // Past last future time, use bar size to seconds
        index = bars.size()-1+futureTimes.length;
        if (barMillis > 0) {
          // Step ahead by the bar size for bars we don't know about
          index += (double)(time-lastTime)/barMillis;
        }
      }
      else if (futureTimes.length > 0) {
        // Future slot i sits at index bars.size()+i, matching the layout used by xToTime.
        index = bars.size()+fractionInArray(time, futureTimes);
      }
    } else {
      index = indexFraction(time, bars);
    }
    // Scaling by barSpacing relative to the first visible index gives the pixel position.
    return (index-firstVisibleIndex)*barSpacing;
  }

  private double indexFraction(long time, List list) {
    return list.isEmpty() ? 0 : BarUtil.getIndexFraction(list, time);
  }

  private void updateSecondsPerPixel() {
    // Left unchanged when spacing is not positive. Example: 60-second bars at 10 pixels each give
    // 6 seconds per pixel.
    if (barSpacing <= 0) return;
    secondsPerPixel = barMillis/1000.0/barSpacing;
  }

  /**
   * Returns a fractional index of time in an ascending array: an exact match gives its index,
   * anything before the first entry gives -1, a time between entries interpolates, and a time
   * after the last entry interpolates over one barMillis.
   */
  private double fractionInArray(long time, long[] array) {
    if (array.length == 0) return 0;
    int idx = Arrays.binarySearch(array, time);
    if (idx >= 0) return idx; // Exact match
    if (idx == -1) return -1; // Smaller than smallest
    // binarySearch returns -(insertion point)-1. Example: for [100,200,300] and 250 it returns -3,
    // idx becomes 1, and the result is 1 + 50/100 = 1.5.
    idx = -idx -2;
    long start = array[idx];
    long end = 0;
    if (idx < array.length-1) { // Larger than smallest but smaller than larger
      end = array[idx+1];
    } else { // Larger than largest
      end = start + barMillis;
    }

    // Interpolate between prev and next.
    if (end-start == 0) return idx; // shouldn't reach here but just in case, avoid a potential div by zero
    return idx + (double)(time - start)/(end-start);
  }

  public Bar getBar(int idx) {
    return idx >= 0 && idx < bars.size() ? (Bar)bars.get(idx) : null;
  }

  public List<Bar> getBars() { return bars; }

  /**
   * Keeps the current bars and sets the offset back to 0.
   */
  public void setVisibleRange(int firstIdx, int lastIdx) {
    // Passing the same list lets updateBars treat this as a scroll: when ticks exist and the bar
    // size is unchanged they are shifted rather than rebuilt.
    updateBars(bars, firstIdx, lastIdx, 0.0);
  }

  /**
   * Returns true when anything was relaid out or shifted. The steps run in a fixed order because
   * later ones read earlier results: bar length, then startTime, future and past times, endTime,
   * secondsPerPixel, the price range and finally the ticks.
   */
  public boolean updateBars(List newBars, int newFirst, int newLast, double newOffset) {
    // Compared before offset is overwritten below.
    boolean offsetChanged = newOffset != offset;
    BarSize newBarSize = context.getBarSize();
    boolean genTicks = true;
    boolean updateTicks = true;

    List oldBars = bars;
    // Re-read on every update and clamped to 1, since it is used as a divisor.
    barSpacing = context.getLabelSize();
    if (barSpacing <= 0)
      barSpacing = 1;
    bars = newBars;
    // How far existing tick x positions must move to follow the new offset.
    double pixelDelta = newOffset-offset;
    offset = newOffset;
    // Clamped to the last bar; this becomes -1 for an empty list.
    if (newLast >= bars.size()) newLast = bars.size()-1;

    // Tick reuse requires existing ticks, two non-empty lists and the same BarSize instance. The
    // same list keeps ticks as they are. The same first bar with the same count keeps them but
    // still allows shifting. Otherwise they are rebuilt.
    if (!ticks.isEmpty() && !oldBars.isEmpty() && !bars.isEmpty() && newBarSize == barSize) {
      if (oldBars == bars) {
        genTicks = false;
        updateTicks = false;
      }
      else if (Util.isEqual(bars.get(0), oldBars.get(0))) {
        if (bars.size() == oldBars.size()) {
          genTicks = false;
        } else if (bars.size()-oldBars.size() == 1 && bars.size() >= 2 && newLast >= bars.size()-1) {
          // If we are pinned to the end of the chart and only one new bar, shift the existing ticks by one bar width and only add to them
          Bar lastBar = (Bar)bars.getLast();
          // One appended bar while pinned to the end: existing ticks move left one bar. genTicks
          // stays true, so computeTicks later runs with fullUpdate false and extends these ticks
          // instead of rebuilding them.
          Bar priorBar = (Bar)bars.get(bars.size()-2);
          // The last two bar ends must be less than 30 seconds apart, otherwise the ticks are
          // rebuilt in full.
          if (lastBar.getEndTime() - priorBar.getEndTime() < 30000) { // Only if last bar is the next interval
            shiftTicks(pixelDelta - barSpacing);
            updateTicks = false;
          }
        }
        else genTicks = true;
      }
      else genTicks = true;
    }
    else genTicks = true;

    // Fast path: no new bars and an unchanged range need at most a pixel shift, and return false
    // when the offset did not change either.
    if (!genTicks && newFirst == firstVisibleIndex && newLast == lastVisibleIndex) { // If the visible range hasn't changed and there are no new bars, no need to regenerate anything
      // Just shift old ticks/lines and return
      if (offsetChanged) {
        xCache.clear();
        shiftTicks(pixelDelta);
      }
      return offsetChanged;
    }
    // Bars scrolled since the last update. Example: scrolling 3 bars right at 10 pixels with no
    // offset change shifts the ticks by -30.
    int firstDelta = newFirst - firstVisibleIndex;

    TimeZone tz = context.getInstrument2().getTimeZone();
    long sizeMillis;
    boolean fixedSize = newBarSize.isFixedSize();
    // For fixed sizes, future times are kept while the last bar's start is unchanged and some
    // already exist.
    boolean genFutureTimes = (!fixedSize || oldBars.isEmpty() || bars.isEmpty() || futureTimes.length == 0 || ((Bar)oldBars.getLast()).getStartTime() != ((Bar)bars.getLast()).getStartTime()); // Optimization to skip future times on style charts

    sizeMillis = newBarSize.getSizeMillis();
    // barMillis is overwritten below for bar sizes that are not fixed.
    barMillis = sizeMillis;
    barSize = newBarSize;

    xCache.clear();
    firstVisibleIndex = newFirst;
    lastVisibleIndex = newLast;
    // With no bars, a synthetic window is built: future slots from the first boundary at or after
    // now counted from the start of the day, a start rounded to 15 minutes, and one 15-minute slot
    // per bar width. Example: width 400 and spacing 10 give 40 slots, so endTime is 600 minutes
    // after startTime.
    if (bars.isEmpty()) {
      if (!fixedSize) barMillis = sizeMillis = 1*60000; // Default to one minute if there are no bars
      long time = TradingCalendar.getCurrentTime();
      if (genFutureTimes) {
        long ts = Util.getStartOfDay(time, tz);
        while(ts < time) ts += sizeMillis;
        computeFutureTimes(updateTicks, ts);
      }
      startTime = Util.roundToMinutes(time, 15);
      int bc = 20;
      if (bounds.getWidth() > 0 && barSpacing > 0)
        bc = (int)Math.round(bounds.getWidth()/barSpacing);
      endTime = startTime + 15*60000L*bc;
      computePastTimes();
      updateSecondsPerPixel();
      if (genTicks) {
        computeTicks(updateTicks);
      } else {
        shiftTicks(pixelDelta-firstDelta*barSpacing);
      }
      return true;
    } else {
      // For bar sizes that are not fixed, the slot length is 1.5 times the average bar, or 1.5
      // times the last bar if larger. Example: average 40 s and last 90 s give 60 s versus 135 s,
      // so 135 s. The average uses long division before the multiply.
      if (!fixedSize) {
        sizeMillis=0;
        for(Iterator iter = bars.iterator(); iter.hasNext(); ) {
          sizeMillis += ((Bar)iter.next()).getSizeMillis();
        }
        sizeMillis = (long)Math .round((sizeMillis/bars.size() * 1.5)); // Use the average bar size + 50% as the ideal spacing between future times
        long last = (long)Math .round((((Bar)bars.getLast()).getSizeMillis() * 1.5));
        if (last > sizeMillis) sizeMillis = last;
        barMillis = sizeMillis;
      }
      // Rounds the first visible index to a whole slot, which may fall in the past region.
      startTime = indexToTime(firstVisibleIndex);
      if (genFutureTimes)
        computeFutureTimes(updateTicks, ((Bar)bars.getLast()).getStartTime());
      // Past times depend only on the first bar, so they are rebuilt only when its start changes
      // or none exist.
      if (oldBars.isEmpty() || pastTimes.length == 0 || ((Bar)oldBars.get(0)).getStartTime() != ((Bar)bars.get(0)).getStartTime()) // Optimization to skip past times where possible
        computePastTimes();
      // Index at the right edge. Example: first 100, width 400 and spacing 10 give 140.
      int idx = (int)(newFirst+(bounds.getWidth()/barSpacing));
      if (idx < bars.size() && idx >= 0) {
        endTime = ((Bar)bars.get(idx)).getEndTime();
      } else if (idx < bars.size()+futureTimes.length-2 && idx >= 0) {
        int futureIdx = idx-bars.size()-1;
        if (futureIdx < 0) futureIdx = 0;
        endTime = futureTimes[futureIdx+1];
      } else {
        endTime = ((Bar)bars.getLast()).getEndTime();
        // Beyond all known slots the end is extrapolated. Example: 100 bars and idx 150 give the
        // last bar's end plus 51 slots.
        endTime += (idx-bars.size()+1)*sizeMillis; // Computed based on bar size
      }
      updateSecondsPerPixel();

      // The high and low cover the visible bars up to the right-edge index; when no bar is in
      // range they default to 0 and 10.
      double high = -Double.MAX_VALUE;
      double low = Double.MAX_VALUE;
      for(int i = Math .max(newFirst, 0); i <= Math.min(idx, bars.size()-1) ; i++) {
        Bar bar = (Bar)bars.get(i);
        if (bar.getHigh() > high) high = bar.getHigh();
        if (bar.getLow() < low) low = bar.getLow();
      }
      if (low == Double.MAX_VALUE || high == -Double.MAX_VALUE) {
        low = 0;
        high = 10;
      }
      minPrice = low;
      maxPrice = high;
      if (genTicks) {
        computeTicks(updateTicks);
      } else {
        // Keeps the old ticks aligned after the visible range moved by firstDelta bars.
        shiftTicks(pixelDelta-firstDelta*barSpacing);
      }
      return true;
    }
  }

  /**
   * Moves each tick and its left and right extents by delta. Grid lines near the visible window
   * are recomputed from their times rather than shifted; the rest keep their old x and are not
   * drawn by paintGridLines.
   */
  private void shiftTicks(double delta) {
    if (delta == 0) return;
    for(TickLabel tick : (List<TickLabel>) ticks) {
      tick.x += delta;
      tick.left += delta;
      tick.right += delta;
    }

    long ts = startTime-2*barMillis;
    long te = endTime+2*barMillis;
    for(GridLine line : (List<GridLine>)gridLines) {
      if (line.time >= ts && line.time <= te)
        line.x = timeToX(line.time);
    }
  }

  /**
   * Like xToTime, but rounds to the nearest whole slot and returns that slot's start without
   * interpolation; 0 when there are no bars. Example: index 102.6 gives bar 103's start.
   */
  private long indexToTime(double index) {
    if (bars.isEmpty()) return 0;

    int lastIdx = bars.size()-1;
    int idx = (int)Math.round(index);
    if (index < 0) { // Past index
      int pi = idx + pastTimes.length;
      double mod = index + pastTimes.length;
      if (pastTimes.length == 0) {
        return (((Bar)bars.get(0)).getStartTime())+Math.round(barMillis*mod);
      }
      // Clamped into the pastTimes range before reading.
      int timeIdx = pi < 0 ? 0 : pi;
      if (timeIdx >= pastTimes.length) timeIdx = pastTimes.length - 1;
      long time = pastTimes[timeIdx];
      
      // For indices that are way past the times available, just add a number of seconds stepped by seconds from the first past time.
      if (pi < 0) return time+Math.round(barMillis*mod);
      return time;
    }
    if (idx > lastIdx) {
      double mod = index - (lastIdx+1);
      int pi = idx - (lastIdx+1);
      int off = futureTimes.length;
      if (off == 0) { // If we don't have any future times, then simply use seconds to move along.
        return (((Bar)bars.getLast()).getStartTime())+Math.round(barMillis*mod);
      }
      long time = pi >= off ? futureTimes[off-1] : futureTimes[pi];
      if (pi >= off) {
        return time+Math.round(barMillis*(mod-off+1));
      }
      return time;
    }
    Bar bar = (Bar)bars.get(idx);
    return bar.getStartTime();
  }

  /**
   * Fills futureTimes with ascending slot starts after the given time, up to maxTimes entries.
   * With reset the old times are discarded; otherwise entries at or before time are dropped and
   * generation continues from the last entry kept. Fixed sizes of a day or more follow trading
   * days or sessions; all other sizes step by barMillis.
   */
  void computeFutureTimes(boolean reset, long time) {
    int maxTimes = 10000; // This is needed for things like range bars where the bar size could increase exponentionally.
    BarSize barSize = context.getBarSize();
    if (barSize.isFixedSize()) {
      if (barSize.getSizeMillis() > 86400000) {
        maxTimes = 5000;
      }
    }
    if (reset) futureTimes = new long[0];
    // Example: [10,20,30,40] with time 25 keeps [30,40] and continues after 40.
    if (futureTimes.length > 0) {
      int idx;
      for(idx = 0; idx < futureTimes.length; idx++) {
        if (futureTimes[idx] > time) break;
      }
      if (idx >= futureTimes.length) futureTimes = new long[0];
      else if (idx > 0) {
        long tmp[] = futureTimes;
        futureTimes = new long[futureTimes.length-idx];
        System.arraycopy(tmp, idx, futureTimes, 0, futureTimes.length);
      }
      if (futureTimes.length > 0) {
        time = futureTimes[futureTimes.length-1];
      }
    }
    MWInstrument instr = context.getInstrument2();
    TradingHours tradingHours = instr.getTradingHours();
    if (barMillis >= 86400000 && barSize.isFixedSize()) {
      TimeZone tz = instr.getTimeZone();
      // This local shadows the endTime field; it tracks the latest emitted time so new entries
      // stay strictly increasing.
      long endTime = Long.MIN_VALUE;
      if (futureTimes.length > 0) endTime = futureTimes[futureTimes.length-1];
      else if (!bars.isEmpty()) endTime = ((Bar)bars.getLast()).getStartTime();
      if (barMillis == 86400000) { // 1 day
        long ts = Util.getStartOfNextDay(time, tz); // Skip to next day, initial call has already skipped to next day as needed
        int loopPreventionCtr = 0;
        int cnt = futureTimes.length;
        // The array is over-allocated to maxTimes and trimmed to the count afterwards.
        futureTimes = Arrays.copyOf(futureTimes, maxTimes);
        while(cnt < maxTimes) {
          // A day with no trading hours contributes nothing; otherwise its first session start is
          // used.
          DailyHours hrs = tradingHours.getHours(ts, context.isDisabled());
          if (hrs != null) {
            long ets = ts+hrs.getStartTime1();
            if (ets > endTime) {
              futureTimes[cnt++] = ets;
              endTime = ets;
            }
          }
          ts = Util.getStartOfNextDay(ts, tz);
          // Bounds the walk when many days in a row have no hours.
          if (++loopPreventionCtr > maxTimes*2) break;
        }
        futureTimes = Arrays.copyOf(futureTimes, cnt);
      }
      else if (barMillis > 86400000 && barMillis < 86400000*7) { // Intervals between 1 day and 1 week, skip to next daily start time as needed
        long ts = Util.getStartOfDay(time+barMillis, tz); // Skip ahead by barMillis to account for the time to calculate this future time
        int loopPreventionCtr = 0;
        int cnt = futureTimes.length;
        futureTimes = Arrays.copyOf(futureTimes, maxTimes);
        while(cnt < maxTimes) {
          DailyHours hrs = tradingHours.getHours(ts, context.isDisabled());
          if (hrs != null) {
            long ets = ts+hrs.getStartTime1();
            if (ets > endTime) {
              futureTimes[cnt++] = ets;
              // After a slot is accepted the search jumps one bar length ahead to the start of
              // that day; otherwise it tries the next day.
              ts = Util.getStartOfDay(ts+barMillis, tz); // Skip ahead by barMillis to account for the time to calculate this future time
              endTime = ets;
            }
            else
              ts = Util.getStartOfNextDay(ts, tz);
          } else ts = Util.getStartOfNextDay(ts, tz);
          if (++loopPreventionCtr > 10000) break;
        }
        futureTimes = Arrays.copyOf(futureTimes, cnt);
      }
      else if (barMillis >= 86400000*7) { // 1 week or more, use start of next
        // Search starts one bar length plus four days past time, so the session lookup lands in
        // the following period.
        long ts = time+barMillis+(86400000*4); // Skip ahead by barMillis+4DAYS to account for the time to calculate this future time
        time = ts;
        
        // Use the next bar period to skip ahead
        int loopPreventionCtr = 0;
        int cnt = futureTimes.length;
        futureTimes = Arrays.copyOf(futureTimes, maxTimes);
        SessionRange s = SessionTimes.getSessionRange(instr, barSize, time, context.isDisabled());
        while(cnt < maxTimes) {
          if (s.start > endTime) {
            futureTimes[cnt++] = s.start;
            endTime = s.start;
          }
          long lastStart = s.start;
          // Each step jumps barMillis plus 4 days. The inner loop adds one more day at a time
          // until getSessionRange returns a new period start.
          s = SessionTimes.getSessionRange(instr, barSize, s.start+barMillis+(86400000*4), context.isDisabled());
          // j adds one more day on each retry until getSessionRange returns a different period
          // start.
          int j = 1;
          while(lastStart == s.start) {
            s = SessionTimes.getSessionRange(instr, barSize, s.start+barMillis+(86400000*4)+(86400000L*j++), context.isDisabled()); // Again, skip ahead by barMillis to account for the time to calculate this future time
          }
          if (++loopPreventionCtr > 10000) break;
        }
        futureTimes = Arrays.copyOf(futureTimes, cnt);
      }
    }
    else if (futureTimes.length < maxTimes) {
      time = time + barMillis; // Skip ahead by barMillis to account for the time to calculate this future time
      int cnt = futureTimes.length;
      futureTimes = Arrays.copyOf(futureTimes, maxTimes);
      int ctr = 0;
      // ctr bounds the walk at 100,000 steps when most of the candidate times fall outside trading
      // hours.
      while(cnt < maxTimes && ctr < 100000) {
        ctr++;
        // Bars of 28,800,000 ms or more are not filtered; shorter ones must be inside trading
        // hours, checked 1 ms into the slot.
        if (barMillis >= 28800000 || instr.isInsideTradingHours(time+1, context.isDisabled())) { // Only allow futures in a trading window for small intraday or tick
          futureTimes[cnt++] = time;
          time = time + barMillis;
        }
        else if (barMillis < 300000)
          time = time + 300000;
        else
          time = time + barMillis;
      }
      futureTimes = Arrays.copyOf(futureTimes, cnt);
    }
  }

  /**
   * Sizes above a day get no past times, and daily bars one per trading day at its session start.
   * Times are written from the end of tmp backwards while stepping back, so the result is ascending.
   */
  private void computePastTimes() {
    // Reset first, so an early return leaves an empty array.
    pastTimes = new long[0];
    if (bars.isEmpty() || barMillis > (86400000)) return;
    MWInstrument instr = context.getInstrument2();
    TradingHours tradingHours = instr.getTradingHours();
    TimeZone tz = instr.getTimeZone();
    long p = ((Bar)bars.get(0)).getStartTime(); // start time of the first bar
    // Intraday: step back one bar length from the first bar's start, keeping times inside trading
    // hours (all of them for bars of 28,800,000 ms or more), until 10,000 are collected or
    // 1,000,000 steps are made.
    if (barMillis < 86400000) {
      long time = p - barMillis;
      int lp = 0; // loop prevention
      long[] tmp = new long[10000];
      int tidx = tmp.length-1;
      while(tidx >= 0 && lp < 1000000) {
        lp++;
        if (barMillis >= 28800000 || instr.isInsideTradingHours(time+1, context.isDisabled())) { // Only allow times in a trading window for small intraday or tick
          tmp[tidx--] = time;
        }
        time = time - barMillis;
      }
      // Only the filled tail of tmp is kept.
      if (tidx >= 0) pastTimes = Arrays.copyOfRange(tmp, tidx+1, tmp.length);
      else pastTimes = tmp;
      return;
    }
    // Daily: starts at the start of the day found half a day after the first bar's start, then
    // walks back day by day, taking each trading day's first session start that is earlier than
    // the last one taken; capped at 2000 entries or 4000 days.
    long time = Util.getStartOfDay(p+((long)86400000/2), tz);
    long last = p;
    int ctr = 0;
    long[] tmp = new long[2000];
    int tidx = tmp.length-1;
    while(tidx >= 0) {
      DailyHours hrs = tradingHours.getHours(time, context.isDisabled());
      if (hrs != null) {
        long endTime = time + hrs.getStartTime1();
        if (endTime < last) {
          tmp[tidx--]=endTime;
          last = endTime;
        }
      }
      time = Util.getStartOfPreviousDay(time, tz);
      if (++ctr > 4000) break;
    }
    pastTimes = Arrays.copyOfRange(tmp, tidx+1, tmp.length);
  }

  public void refresh() {
    // Forces a full rebuild, discarding any existing ticks.
    computeTicks(true);
  }

  /**
   * This is a rather complex algorithm that dynamically computes the optimal tick lines according to the specified spacing.  The algorithm takes into account the bar size and the available space.
   */
  private void computeTicks(boolean fullUpdate) {
    BarSize barSize = context.getBarSize();
    if (barSpacing <= 0) barSpacing = 1;
    int spaceBetween = context.getTimeAxisSettings().getAxisSpacing();
    TimeZone tz = context.getTimeZone2();
    MWInstrument instr = context.getInstrument2();
    TradingHours tradingHours = instr.getTradingHours();

    long sizeMillis;
    boolean fixedSize = barSize.isFixedSize();
    sizeMillis = barSize.getSizeMillis();
    // The default window is one week either side of the aligned current time, used when there are
    // neither slot times nor bars.
    long startTime = Util.alignTime(TradingCalendar.getCurrentTime());
    long endTime = startTime + 604800000L;
    startTime = startTime - 604800000L;

    double width = context.getPanelWidth();
    int barCnt = (int)(width/barSpacing);
    xCache.clear();
    // The window starts about one panel width of slots before the first bar, and ends one panel
    // width of future slots after the last bar, or at the last bar's end.
    if (pastTimes.length > 0) {
      // idx is the pastTimes entry barCnt+1 slots before the first bar, or the first entry when
      // there are fewer.
      int idx = pastTimes.length > barCnt ? pastTimes.length-barCnt-1 : 0;
      if (idx < 0) idx = 0;
      startTime = pastTimes[idx];
    } else if (!bars.isEmpty()) {
      startTime = ((Bar)bars.get(0)).getStartTime() - barMillis*barCnt*2;
    }
    if (futureTimes.length > 0)
      endTime = futureTimes[Math.min(futureTimes.length-1, barCnt)];
    else if (!bars.isEmpty())
      endTime = ((Bar)bars.getLast()).getEndTime();

    TimeAxisInterval interval = TimeAxisInterval.DAY;
    ArrayList ticks = new ArrayList();
    TimeAxisInterval currInterval = TimeAxisInterval.YEAR;
    // The coarsest tick level follows the window span: 31 days or more gives YEAR, less gives
    // MONTH, under a week WEEK, under a day DAY, and under an hour HOUR. Example: a 3-day span
    // starts at WEEK.
    long interv = endTime-startTime;

    if (interv < 2678400000L) currInterval = TimeAxisInterval.MONTH;
    if (interv < 604800000L) currInterval = TimeAxisInterval.WEEK;
    if (interv < 86400000L) currInterval = TimeAxisInterval.DAY;
    if (interv < 3600000) currInterval = TimeAxisInterval.HOUR;

    int index = 0;
    // Incremental update: for sizes that are not fixed, ticks at or after the previous visible
    // start are dropped and rebuilt from there; for fixed sizes, ticks continue from the last
    // existing tick's time.
    if (!this.ticks.isEmpty() && !fullUpdate) { // Reuse the existing ticks (avoids a full recompute on scroll)
      ticks.addAll(this.ticks);
      if (!barSize.isFixedSize()) {
        startTime = this.startTime; // Keep the left side in tact for the new ticks
        for(int i = ticks.size()-1; i >= 0 && ((TickLabel)ticks.get(i)).time >= startTime; i--) {
          ticks.remove(i);
        }
      } else startTime = (((TickLabel)ticks.getLast())).time; // For fixed size bars, continue from the last existing tick
      index = ticks.size();
    }
    // Half the configured axis spacing is used as the margin on each side of a label at every
    // level.
    index += addTickLevel(ticks, currInterval, index, startTime, endTime, spaceBetween/2, tz, instr, context.isDisabled());
    this.ticks = ticks;

    // Compute vertical lines
    TimeAxisSettings settings = context.getTimeAxisSettings();
    if (!settings.isShowLines()) {
      gridLines.clear();
      return;
    }
    // Lines are added from coarsest to finest, so a finer line falling within lineSpacing pixels
    // of one already present is dropped.
    TreeSet vertLines = new TreeSet();
    long time = Util.getStartOfYear(startTime, tz);
    addLines(vertLines, settings.getStartOfYearLines(), time, endTime, (t) -> Util.getStartOfNextYear(t, tz));
    // Fixed sizes above a week get only year lines, above a day also half-year and month lines,
    // and above 14,400,000 ms also week lines.
    if (fixedSize && sizeMillis > 604800000L) { // For things like Renko, color lines are not useful
      gridLines = new ArrayList(vertLines);
      return;
    }
    time = Util.getStartOfHalfYear(startTime, tz);
    // Half-year lines use the month line settings.
    addLines(vertLines, settings.getStartOfMonthLines(), time, endTime, (t) -> Util.getStartOfNextHalfYear(t, tz));
    time = Util.getStartOfMonth(startTime, tz);
    addLines(vertLines, settings.getStartOfMonthLines(), time, endTime, (t) -> Util.getStartOfNextMonth(t, tz));
    if (fixedSize && sizeMillis > 86400000L) {
      gridLines = new ArrayList(vertLines);
      return;
    }
    time = Util.getStartOfWeek(startTime, tz);
    addLines(vertLines, settings.getStartOfWeekLines(), time, endTime, (t) -> Util.getStartOfNextWeek(t, tz));
    if (fixedSize && sizeMillis > 14400000L) {
      gridLines = new ArrayList(vertLines);
      return;
    }
    for(TimeLineSettings timeLine : (List<TimeLineSettings>) settings.getTimeLines()) {
      if (!timeLine.getLine().isVisible()) continue;
      // Each user time line is drawn at its time-of-day offset from the start of every day.
      time = Util.getStartOfDay(startTime, tz)+timeLine.getTime();
      addLines(vertLines, timeLine.getLine(), time, endTime, (t) -> Util.getStartOfNextDay(t, tz)+timeLine.getTime());
    }
    // Session boundary and midnight lines are added only for intraday bar sizes, judged by the
    // barSize field set in updateBars.
    if (this.barSize.isIntraday()) {
      time = tradingHours.getEndOfDay(startTime, true);
      addLines(vertLines, settings.getEodRthLines(), time, endTime, (t) -> instr.getEndOfNextDay(t, true));
      time = tradingHours.getEndOfDay(startTime, false);
      addLines(vertLines, settings.getEodEthLines(), time, endTime, (t) -> instr.getEndOfNextDay(t, false));
      time = tradingHours.getStartOfDay(startTime, true);
      addLines(vertLines, settings.getSodRthLines(), time, endTime, (t) -> instr.getStartOfNextDay(t, true));
      time = tradingHours.getStartOfDay(startTime, false);
      addLines(vertLines, settings.getSodEthLines(), time, endTime, (t) -> instr.getStartOfNextDay(t, false));
      addLines(vertLines, settings.getMidnightLines(), Util.getStartOfDay(startTime, tz), endTime, (t) -> Util.getStartOfNextDay(t, tz));
    }
    gridLines = new ArrayList(vertLines);
  }

  /**
   * The first time of the series is added without the spacing check; each later time is skipped
   * when any existing line lies within lineSpacing pixels. The scan stops at the first line more
   * than lineSpacing to the right, relying on the set's ordering.
   */
  private void addLines(Set vertLines, lines.ChartItem line, long time, long endTime, NextTimeProvider stepper) {
    if (!line.isVisible()) return;
    vertLines.add(new GridLine(line.getLabel(), line.getColor(), timeToX(time), time));
    time = stepper.getNextTime(time);

    int ls = context.getTimeAxisSettings().getLineSpacing();
    while(time < endTime) {
      double x = timeToX(time);
      boolean fnd = false;
      for(GridLine gridLine : (Set<GridLine>)vertLines) {
        if (Math.abs(x-gridLine.x) < ls) {
          fnd = true;
          break;
        } else if (gridLine.x-x > ls) {
          break;
        }
      }
      if (!fnd) vertLines.add(new GridLine(line.getLabel(), line.getColor(), x, time));
      time = stepper.getNextTime(time);
    }
  }

  // This method adds one level of tick lines
  private int addTickLevel(List ticks, TimeAxisInterval currentInterval, int add, long startTime, long endTime, int spaceBetween, TimeZone tz, MWInstrument instr, boolean disabled) {
    BarSize barSize = context.getBarSize();
    long timePrev, time;
    double xPrev, xNext;
    final int textOffset = 25;

    // Determine the space available between the neighbouring ticks
    xPrev = (add > 0 ? ((TickLabel)ticks.get(add-1)).right : timeToX(startTime));
    xNext = (add < ticks.size() ? ((TickLabel)ticks.get(add)).left : timeToX(endTime));
    // A gap no wider than the spacing plus the 25-pixel text allowance gets no ticks.
    if (xNext-xPrev <= spaceBetween+textOffset) {
      return 0;
    }

    // Figure out which ticks we can add
    time = currentInterval.startPeriod(startTime, tz, instr, disabled);
    while(true) {
      if (time > startTime) break;
      timePrev = time;
      time = currentInterval.nextPeriod(time, tz, instr, disabled);
      if (time <= timePrev) {
        Util.log.info("addTickLines() time is the same(1) $time $interval");
        break;
      }
    }

    String lastLabel = "";
    // The finer level is dropped when its length is shorter than a fixed bar size, or, for sizes
    // that are not fixed and bars over 5 minutes, shorter than half a bar. Example: with 15-minute
    // bars, M5 (300,000) is below 450,000, so no finer ticks.
    TimeAxisInterval nextInterval = currentInterval.nextLower();
    if (nextInterval != null) {
      if (barSize.isFixedSize()) {
        if (nextInterval.millis() < barSize.getSizeMillis()) nextInterval = null;
      } else {
        if (barMillis > 5*60000) {
          if (nextInterval.millis() < barMillis/2) nextInterval = null;
        }
      }
    }

    int added = 0;
    double prevRight = xPrev;
    double labelWidth = 0, labelHalf = 0;
    while(time < endTime) {
      // continue and break both run the finally block, so time always moves to the next boundary;
      // a non-advancing step ends the loop.
      try {
        double x = timeToX(time);
        // A cheap position check before measuring text.
        if (x >= xNext-spaceBetween-textOffset) break;
        if (x-textOffset-spaceBetween < xPrev) continue;
        String label = currentInterval.format(time, tz);
        // Width is only remeasured when the label length changes, so labels of equal length reuse
        // the previous width.
        if (label.length() != lastLabel.length()) {
          labelWidth = textWidth(label);
          labelHalf = labelWidth/2;
        }

        if (x+labelHalf+spaceBetween > xNext) break;
        if (x-labelHalf-spaceBetween < xPrev) continue;
        TickLabel tick = new TickLabel(this, time, label, x, labelWidth);
        if (add >= ticks.size()) ticks.add(tick);
        else ticks.add(add, tick);
        if (nextInterval != null) {
          // When the gap before this tick is wide enough, finer ticks are inserted ahead of it;
          // add grows by their count so it still points at this tick.
          if (tick.left - prevRight > spaceBetween*2+textOffset) {
            int i = addTickLevel(ticks, nextInterval, add, startTime, time, spaceBetween, tz, instr, disabled);
            added += i;
            add += i;
          }
        }
        prevRight = tick.right;
        add++;
        added++;
        xPrev = tick.right;
        // Later finer levels start from the last accepted tick.
        startTime = time;
        lastLabel = label;
      } finally {
        timePrev = time;
        time = currentInterval.nextPeriod(time, tz, instr, disabled);
        if (time <= timePrev) {
          Util.log.info("addTickLines() time is the same(2) $time $interval");
          break;
        }
      }
    }
    if (nextInterval == null) return added;

    // Only add next level if there is significant space left
    TickLabel tick = add >= ticks.size() ? null : ((TickLabel)ticks.get(add));
    // The trailing gap up to the next tick, or to endTime, is filled with the finer level.
    if (tick == null || tick.left - prevRight > spaceBetween*2+textOffset)
      added += addTickLevel(ticks, nextInterval, add, startTime, endTime, spaceBetween, tz, instr, disabled);
    return added;
  }
}
