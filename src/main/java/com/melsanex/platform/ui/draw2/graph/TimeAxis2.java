/*
 * Maps between time and horizontal pixel position for a bar chart's time axis, and draws the axis
 * strip, tick labels, grid lines, configured time lines, roll markers and named overlays. Real
 * bars give positions by index. A lazily built backward cache gives bar times before the first
 * bar, and a forward cache built in setBars gives times after the last, so times outside the data
 * still get a position. setBars and scroll move the visible window (firstIndex, startTime,
 * endTime) and start a tick rebuild, which may run on a background thread. resize then places
 * ticks and lines for the current width, and a per-time pixel cache serves pixelForTime until the
 * mapping changes.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.platform.common.Enums.DayOfWeek;
import com.melsanex.common.ThreadUtil;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.common.AppContext;
import com.melsanex.platform.common.ChartUtil;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.TimeMethod;
import com.melsanex.platform.common.SessionRange;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimeAxisSettings;
import com.melsanex.platform.databean.TimeLineSettings;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.Enums.Position;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.ui.draw.component.graph.AxisOverlayDescriptor;

import fonts.Fonts;
import lines.ChartItem;
import items.RollMarker;
import style.OverlayStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Implements Destroyable so an owner can drop its bars, ticks and chart reference, and
 * ConfigListener so time-axis and chart option changes trigger a tick rebuild.
 */
public class TimeAxis2 implements Destroyable, ConfigListener
{
  /**
   * Source of the bar width (its label size), time zone, theme and panel width; the negation of
   * its enabled flag is passed as the trading-hours variant flag in every trading-hours call here.
   */
  private AxisConfig chart;
  /**
   * Read once in the constructor; supplies axis and line spacing, line styles, roll markers and
   * the configured time lines.
   */
  TimeAxisSettings settings;

  private MWInstrument instrument;
  /**
   * Tick labels in time order, with pixel positions relative to the axis strip; empty or null
   * until the first build, then replaced as a whole by buildTicks.
   */
  private List<TimeLabel> ticks = null;
  /**
   * Vertical time lines from buildTicks; each item keeps its pixel in index, which resize
   * refreshes only for items near the visible window.
   */
  private List<TimestampedItem> lines = null;
  /**
   * Roll positions drawn by drawRolloverMarkers, with the same time and pixel fields as lines.
   */
  private List<TimestampedItem> rollovers = null;

  /**
   * Size of the axis strip; the height becomes the font ascent plus 10 on each resize and is 20
   * before the first one.
   */
  private Dimension axisSize = new Dimension(0, 20);
  private FontMetrics metrics;
  /**
   * width is the plot width minus both paddings, -1 until setWidth or updateWidth runs; lastWidth
   * is the width of the last completed resize.
   */
  private int width = -1, lastWidth = -1;
  /**
   * offset is an outside horizontal shift added to every pixel result; leftPadding is the gap
   * before the bar at firstIndex.
   */
  private int leftPadding = 2, offset = 0;
  private int rightPadding = 2;
  /**
   * Bar index drawn at the left edge; it can be negative or past the last bar when the view is
   * scrolled into a cache.
   */
  private int firstIndex;
  private List bars;
  /**
   * barIndices holds compact times of bars after the last real bar (forward cache); barIndexCache
   * holds times before the first bar, ending with the bar just before it (backward cache). Both
   * hold timeToBarIndex values and are used only when millisecondBars is false.
   */
  private int[] barIndices = new int[0], barIndexCache = new int[0];
  /**
   * Same roles as the two int arrays but in raw epoch milliseconds, used for millisecond bar
   * sizes, whose spacing the seconds-based compact form could not hold.
   */
  private long[] millisTimes = new long[0], millisTimeCache = new long[0];
  /**
   * lastBarSize is the size seen by the previous setBars and decides cache rebuilding;
   * previousBarSize is the size of the last tick layout started, which updateTicks compares to
   * drop repeated requests.
   */
  private BarSize barSize = null, lastBarSize = null, previousBarSize = null;
  /**
   * minutesPerBar is the estimated bar length used for variable bars; timePerPixel is seconds of
   * time per pixel.
   */
  private double minutesPerBar = -1, timePerPixel;
  /**
   * fixedBarMillis is the bar length for fixed sizes and 0 otherwise, so startTime - 2 *
   * fixedBarMillis widens visible ranges only for fixed bars; barMillis is the step used to
   * extrapolate past the bars and caches.
   */
  private long startTime, endTime, fixedBarMillis = 0, barMillis = 0;
  /**
   * Forces the next resize to run even when the width is unchanged.
   */
  private boolean needsUpdate = false;
  /**
   * Stops resize from running again while it is already running.
   */
  private boolean updating = false;
  private boolean layingOut = false;
  private boolean millisecondBars = false;
  /**
   * Keyed by name in insertion order, which is also the draw order; overlayNameAt walks it
   * backwards so the last-drawn overlay wins a hit test.
   */
  private Map<String, AxisOverlay> overlays = new LinkedHashMap<String, AxisOverlay>();
  /**
   * Pixel results including offset, keyed by time; every access locks the map itself because
   * buildTicks can fill it from a background thread.
   */
  private Map<Long, Double> pixelCache = new HashMap<Long, Double>();
  /**
   * Fixed reference instant that timeToBarIndex subtracts so compact bar times fit in an int.
   */
  private static long epoch = Util.toMillis(1, 1, 2010, 0, 0, 0, Util.timeZone);

  /**
   * Shared formatters; the two time-of-day helpers at the end lock each one while setting its zone
   * and formatting, since SimpleDateFormat holds both as mutable state.
   */
  private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM-dd HH:mm");
  private static SimpleDateFormat dateTimeAmPmFormat = new SimpleDateFormat("MMM-dd hh:mm a");
  private static SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("MMM-dd HH:mm:ss");
  private static SimpleDateFormat dateTimeSecondsAmPmFormat = new SimpleDateFormat("MMM-dd hh:mm:ss a");
  private static SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd-MMM-yy HH:mm");
  private static SimpleDateFormat dayDateSecondsFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
  private static SimpleDateFormat dayDateAmPmFormat = new SimpleDateFormat("dd-MMM-yy hh:mm a");
  private static SimpleDateFormat dayDateSecondsAmPmFormat = new SimpleDateFormat("dd-MMM-yy hh:mm:ss a");
  private static SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("h:mm a");
  private static SimpleDateFormat timeSecondsAmPmFormat = new SimpleDateFormat("h:mm:ss a");
  private static SimpleDateFormat time24Format = new SimpleDateFormat("H:mm");
  private static SimpleDateFormat time24SecondsFormat = new SimpleDateFormat("H:mm:ss");


  /**
   * Bar width comes from the chart's label size, so seconds per pixel is computed once here and
   * again whenever that size changes.
   */
  public TimeAxis2(AxisConfig chart, MWInstrument instrument, BarSize barSize)
  {
    this.chart = chart;
    settings = chart.getTimeAxisSettings();
    setInstrument(instrument);
    setBarSize(barSize);
    // A new label size changes the bar width, so seconds per pixel is recomputed and the next
    // resize is forced to reposition everything.
    chart.labelSizeProperty().addListener((v, o, n) -> {
      updateTimePerPixel();
      needsUpdate = true;
    });
    updateTimePerPixel();
    needsUpdate = true;
    // The axis stays registered for configuration callbacks until destroy is called.
    AppContext.addConfigListener(this);
  }

  @Override
  public void destroy()
  {
    // After this, drawLines, drawRolloverMarkers, drawAxis and the resize loops find null or empty
    // data and draw nothing.
    AppContext.removeConfigListener(this);

    bars = null;
    ticks = null;
    lines = null;
    chart = null;
  }

  /**
   * Returns the time between two pixels in either order. In ELAPSED time mode, or without an
   * instrument or chart, it is the plain difference of the two times; otherwise it counts bar or
   * trading time.
   */
  public long timeBetweenPixels(double x1, double x2)
  {
    long t1 = timeForPixel(x1);
    long t2 = timeForPixel(x2);
    if (t1 > t2)
    {
      long tmp = t1;
      t1 = t2;
      t2 = tmp;
    }

    // Fields are read into locals so the null checks and later uses see the same objects.
    MWInstrument instrument = this.instrument;
    AxisConfig chart = this.chart;
    if (instrument == null || chart == null || AppContext.getConfig().getTimeMethod() == TimeMethod.ELAPSED)
      return t2 - t1;

    // Fixed bars: whole bars across the pixel distance times the bar length; e.g. 40 px at 8 px
    // per bar with one-hour bars gives 5 × 3,600,000 = 18,000,000 ms. For bars over 15 minutes
    // with trading hours, the trading-time figure replaces it when smaller.
    BarSize barSize = getBarSize2();
    TradingHours hours = instrument.getTradingHours();
    if (barSize.isFixedSize())
    {
      // The cast drops partial bars, so 43 px at 8 px per bar still counts 5 bars.
      long fixedVal = (long) (Math.abs(x2 - x1) / getBarWidth()) * barSize.getSizeMillis(); // This is loss-y
      if (barSize.getIntervalMinutes() > 15 && hours != null)
      {
        long tRealTime = hours.calcTradingTime(t1, t2, !chart.isEnabled());
        if (tRealTime < fixedVal)
          return tRealTime;
      }
      return fixedVal;
    }

    List barList = this.bars;
    if (Util.isEmpty(barList))
      return t2 - t1;

    // With trading hours the session calendar measures the time; bars are walked only when there
    // are none.
    if (hours != null)
      return hours.calcTradingTime(t1, t2, !chart.isEnabled());

    // Walk: time before the first bar counts in full, bars wholly between t1 and t2 count their
    // size, the bar holding t1 counts from t1 to its end, the bar past t2 counts from its start to
    // t2, and time after the last bar counts in full.
    long time = 0;
    Bar barOne = (Bar) barList.get(0);
    if (t1 < barOne.getStartTime())
      time += barOne.getStartTime() - t1;
    for (Iterator iter = barList.iterator(); iter.hasNext();)
    {
      Bar bar = (Bar) iter.next();
      long end = bar.getEndTime();
      if (end < t1)
        continue;
      if (bar.getStartTime() < t1)
      {
        // t1 and t2 in the same bar: the answer is their plain difference.
        if (t2 <= end) // Done if we made it to t2
          return t2 - t1;
        time += end - t1;
      }
      else if (end > t2)
      {
        time += t2 - bar.getStartTime();
        break;
      }
      else
        time += bar.getSizeMillis();
    }

    Bar barLast = (Bar) barList.get(barList.size() - 1);
    if (t2 > barLast.getEndTime())
      time += (t2 - barLast.getEndTime());
    return time;
  }

  /** Callback for when the configuration updates */
  @Override
  public void updated(ConfigOption co)
  {
    // Only time-axis and chart options matter. Metrics are dropped so a font change is measured
    // again; with no bar size yet, the rebuild waits for setBars.
    if (!Util.isOneOf(co, new Object[] { ConfigOption.TIME_AXIS, ConfigOption.CHART }))
      return;
    metrics = null;
    needsUpdate = true;
    if (barSize == null)
      return;
    updateTicks(true);
  }

  public double getBarSpacing()
  {
    // Seconds per pixel, not a pixel count.
    return timePerPixel;
  }

  private void updateTimePerPixel()
  {
    // Seconds per pixel. Fixed sizes use bar seconds over bar width, e.g. 300 s bars at 10 px give
    // 30 s per pixel; variable sizes use the estimated minutes per bar times 60 over the width.
    // The old value stays when the width or bar size is unusable.
    int barWidth = getBarWidth();
    BarSize barSize = this.barSize;
    if (barWidth <= 0 || barSize == null)
      return;
    if (!barSize.isFixedSize())
      this.timePerPixel = minutesPerBar * 60 / barWidth;
    else
      this.timePerPixel = barSize.getIntervalSeconds() / (double) barWidth;
  }

  public int getFirstIndex()
  {
    return firstIndex;
  }

  /**
   * Returns only even-indexed ticks whose center lies within the axis width, the same subset
   * drawGridLines draws; positions include offset.
   */
  public List getTickPositions()
  {
    List list = new ArrayList();
    List ticks = this.ticks;
    if (Util.isEmpty(ticks))
      return list;
    for (int i = 0; i < ticks.size(); i++)
    {
      TimeLabel label = (TimeLabel) ticks.get(i);
      int x = label.centerX + offset;
      if (label.centerX >= 0 && label.centerX <= width)
      {
        if (i % 2 == 0)
          list.add(x);
      }
    }
    return list;
  }

  /**
   * Draws a full-height line at every other tick inside the axis width, skipping lines outside the
   * clip; dashed or solid follows the config, and the caller's stroke is restored.
   */
  public void drawGridLines(Graphics2D g, Rectangle gridBounds)
  {
    List ticks = this.ticks;
    if (Util.isEmpty(ticks))
      return;
    ChartTheme theme = chart.getChartTheme();
    Stroke orig = g.getStroke();
    g.setPaint(theme.GRID_LINE);
    Stroke stroke = AppContext.getConfig().isGridDash() ? Strokes.GRID_LINE : Strokes.SOLID_LINE;
    g.setStroke(stroke);
    // getLeftOffset includes leftPadding, so subtracting 2 gives back offset with the default
    // padding of 2, the same x getTickPositions returns.
    int offset = getLeftOffset() - 2;
    Paint paint = theme.GRID_LINE;
    Rectangle clip = g.getClipBounds();
    for (int i = 0; i < ticks.size(); i++)
    {
      TimeLabel label = (TimeLabel) ticks.get(i);
      if (label.centerX >= 0 && label.centerX <= width)
      {
        int x = label.centerX + offset;
        if (clip != null && !clip.intersectsLine(x, 0, x, gridBounds.height))
          continue;
        if (i % 2 == 0)
        {
          g.setStroke(stroke);
          g.setPaint(paint);
          g.drawLine(x, 0, x, gridBounds.height);
        }
      }
    }
    g.setStroke(orig);
  }

  /**
   * Draws each time line inside the visible window, widened by two fixed bars on each side, at the
   * pixel stored by resize; an item without its own color uses the grid color.
   */
  public void drawLines(Graphics2D g, Rectangle gridBounds)
  {
    AxisConfig chart = this.chart;
    List lines = this.lines;
    if (Util.isEmpty(lines) || chart == null)
      return;
    ChartTheme theme = chart.getChartTheme();
    if (theme == null)
      return;
    Stroke orig = g.getStroke();
    g.setPaint(theme.GRID_LINE);
    // resize refreshes pixels only within this same widened range, so these bounds keep drawing to
    // items whose index is current.
    long start = startTime - (2 * fixedBarMillis);
    long end = endTime + (2 * fixedBarMillis);
    for (Iterator iter = lines.iterator(); iter.hasNext();)
    {
      TimestampedItem tsi = (TimestampedItem) iter.next();
      if (tsi.time < start || tsi.time > end)
        continue;
      g.setStroke(tsi.item.getStroke());
      Color color = tsi.item.getColor();
      g.setPaint(color == null ? theme.GRID_LINE : color);
      g.drawLine(tsi.index, 0, tsi.index, gridBounds.height);
    }
    g.setStroke(orig);
  }

  /**
   * At each roll position in the widened window, draws the rollover line when its style is visible
   * plus the enabled top and bottom markers, then restores stroke and paint.
   */
  public void drawRolloverMarkers(Graphics2D g, Rectangle gridBounds)
  {
    AxisConfig chart = this.chart;
    List rollovers = this.rollovers;
    if (Util.isEmpty(rollovers) || chart == null)
      return;
    ChartTheme theme = chart.getChartTheme();
    if (theme == null)
      return;

    Stroke orig = g.getStroke();
    Paint origPaint = g.getPaint();
    ChartItem ci = settings.getRolloverLines();
    RollMarker openRm = (RollMarker) settings.get("rollMarkerTop");
    RollMarker closeRm = (RollMarker) settings.get("rollMarkerBottom");

    int openY = 0, closeY = 0;
    Shape openIcon = null, closeIcon = null;
    if (openRm != null && openRm.isEnabled())
    {
      openIcon = ChartUtil.createMarkerShape(openRm, Position.TOP);
      // The top marker sits 3 px below its own height; the bottom marker sits 2 px above the
      // grid's bottom edge.
      openY = (int) (openIcon.getBounds().getHeight() + 3);
    }
    if (closeRm != null && closeRm.isEnabled())
    {
      closeIcon = ChartUtil.createMarkerShape(closeRm, Position.BOTTOM);
      closeY = gridBounds.height - (int) closeIcon.getBounds().getHeight() - 2;
    }

    long start = startTime - (2 * fixedBarMillis);
    long end = endTime + (2 * fixedBarMillis);
    for (Iterator iter = rollovers.iterator(); iter.hasNext();)
    {
      TimestampedItem tsi = (TimestampedItem) iter.next();
      if (tsi.time < start || tsi.time > end)
        continue;
      if (ci.isVisible())
      {
        g.setStroke(ci.getStroke());
        g.setPaint(ci.getColor());
        g.drawLine(tsi.index, 0, tsi.index, gridBounds.height);
      }
      if (openIcon != null)
        ChartUtil.drawMarker(g, openRm, openIcon, tsi.index, openY);
      if (closeIcon != null)
        ChartUtil.drawMarker(g, closeRm, closeIcon, tsi.index, closeY);
    }

    g.setStroke(orig);
    g.setPaint(origPaint);
  }

  /**
   * Draws every overlay in insertion order into the axis strip from the last resize.
   */
  public void drawOverlays(Graphics2D g, Rectangle gridBounds)
  {
    if (overlays.isEmpty())
      return;
    Rectangle bounds = getAxisRect(gridBounds);
    if (bounds == null)
      return;
    Iterator iter = overlays.values().iterator();
    while (iter.hasNext())
    {
      AxisOverlay ao = (AxisOverlay) iter.next();
      ao.draw(g, bounds);
    }
  }

  /**
   * Strip at the bottom of bounds, sized from the last resize; its width comes from axisSize, not
   * from bounds.
   */
  public Rectangle getAxisRect(Rectangle bounds)
  {
    Rectangle axis = null;
    if (bounds != null && axisSize != null)
      axis = new Rectangle(bounds.x, bounds.height - axisSize.height, axisSize.width, axisSize.height);
    return axis;
  }

  /**
   * The grid area, shortened by the axis height when subtractAxis is set.
   */
  public Rectangle getAxisBounds(Rectangle gridBounds, boolean subtractAxis)
  {
    int h = axisSize.height;
    Rectangle bounds = new Rectangle(gridBounds);
    if (subtractAxis)
      bounds.height -= h;
    return bounds;
  }

  /**
   * Memoized by time; entries include offset and are cleared by setOffset, scroll, setBars,
   * refresh and buildTicks when the mapping changes.
   */
  public double pixelForTime(long time)
  {
    synchronized (pixelCache)
    {
      Double pixel = pixelCache.get(time);
      if (pixel != null)
        return pixel;
      pixel = pixelForTimeInternal(time) + offset;
      pixelCache.put(time, pixel);
      return pixel;
    }
  }

  /**
   * Daily bars on an extended chart switch the pixel mappings from bar indices to a linear time
   * scale.
   */
  public boolean isDailyBars()
  {
    AxisConfig chart = this.chart;
    if (chart == null || !chart.isExtended() || barSize == null)
      return false;
    return barSize.getIntervalMinutes() == 1440;
  }

  /**
   * Turns a time into a fractional bar index, then into pixels as (index - firstIndex) × bar width
   * + leftPadding, without offset. E.g. index 3.5, firstIndex 1 and width 8 give 2.5 × 8 + 2 = 22.
   */
  private double pixelForTimeInternal(long time)
  {
    if (isDailyBars())
    {
      // Linear scale: seconds since startTime over seconds per pixel, e.g. 86,400 s at 1,440 s per
      // pixel gives 60.
      return ((time - startTime) / 1000) / timePerPixel;
    }

    List barList = this.bars;
    // No bars: spread startTime to endTime linearly over the plot width.
    if (barList == null || barList.size() == 0)
    {
      long diff = endTime - startTime;
      return ((double) (time - startTime) / diff) * this.width + leftPadding;
    }

    long firstTime = ((Bar) barList.get(0)).getStartTime();
    Bar lastBar = (Bar) barList.get(barList.size() - 1);

    double index = 0;
    // bms is the step used to extrapolate past the bars and caches.
    long bms = barSize.isFixedSize() ? fixedBarMillis : barMillis;
    // Backward cache entries take indexes -length to -1, so cache[0] sits at -length; earlier
    // times extrapolate by bms, e.g. 250,000 ms before cache[0] with 100,000 ms bars moves 2.5
    // more bars left.
    if (time < firstTime) // Pixel before first bar
    {
      int[] cache = getBarIndexCache();
      if (cache.length > 0)
        firstTime = barIndexToTime(barSize, cache[0]);
      if (time < firstTime)
      {
        index = -cache.length;
        if (bms > 0)
          index -= (firstTime - time) / (double) bms;
      }
      else if (cache.length > 0)
      {
        index = -cache.length + indexFractionInts(time, cache);
        // Clamped so a time inside the cache's last slot never reaches bar 0.
        if (index > 0)
          index = 0;
      }
    }
    else if (time > lastBar.getEndTime()) // Pixel beyond last bar
    {
      // Forward zone: the last cached time sits at index size()-1+length, and later times
      // extrapolate from it by bms.
      if (millisecondBars)
      {
        long[] millisTimes = this.millisTimes;
        long lastTime = millisTimes.length > 0 ? millisTimes[millisTimes.length - 1] : lastBar.getStartTime();
        if (time > lastTime)
        {
          index = barList.size() - 1 + millisTimes.length;
          if (bms > 0)
            index += (time - lastTime) / (double) bms;
        }
        else if (millisTimes.length > 0)
        {
          double frac = indexFractionLongs(time, millisTimes);
          // The forward cache starts one bar after the last real bar, so cache position 0 is bar
          // index size(). A time before that slot, after the last bar's end, stays at it.
          index = barList.size() + Math.max(frac, 0);
        }
      }
      else
      {
        // Same forward mapping for compact times, converted with barIndexToTime.
        int[] barIndices = this.barIndices;
        long lastTime = barIndices.length > 0 ? barIndexToTime(barSize, barIndices[barIndices.length - 1]) : lastBar.getStartTime();
        if (time > lastTime)
        {
          index = barList.size() - 1 + barIndices.length;
          if (bms > 0)
            index += (time - lastTime) / (double) bms;
        }
        else if (barIndices.length > 0)
        {
          double frac = indexFractionInts(time, barIndices);
          index = barList.size() + Math.max(frac, 0);
        }
      }
    }
    else index = indexFraction(time, barList);
    return ((index - firstIndex) * getBarWidth()) + leftPadding;
  }

  /**
   * Inverse of pixelForTime: removes padding and offset, divides by bar width and maps the
   * fractional index to a time by interpolation; daily bars use the linear scale from startTime.
   */
  public long timeForPixel(double x)
  {
    double adjX = x - leftPadding - offset;
    if (isDailyBars())
    {
      long longVal = (long) (adjX * timePerPixel * 1000);
      return startTime + longVal;
    }
    // Rounding to 10 decimals absorbs floating error so a pixel on a bar boundary gives an exact
    // index and the bar start. E.g. x 22 with offset 0 and width 8 gives 20 / 8 = 2.5, plus
    // firstIndex 1 is 3.5.
    double index = Util.round((adjX / getBarWidth()), 10);
    return floorTimeForPixel(firstIndex + index);
  }

  /**
   * Same mapping, but snaps to the start of the nearest bar instead of interpolating.
   */
  public long roundedTimeForPixel(double x)
  {
    double adjX = x - leftPadding - offset;
    if (isDailyBars())
    {
      long longVal = (long) (adjX * timePerPixel * 1000);
      return startTime + longVal;
    }
    double index = Util.round((adjX / getBarWidth()), 10);
    return roundTimeForPixel(firstIndex + index);
  }

  /**
   * Maps a fractional bar index to a time in three zones: negative indexes use the backward cache,
   * indexes past the last bar use the forward cache, and the rest interpolate between real bars.
   * Beyond a cache it extrapolates by bms; with no bars it returns 0.
   */
  private long floorTimeForPixel(double index)
  {
    List barList = this.bars;
    if (Util.isEmpty(barList))
      return 0;
    int lastBarIndex = barList.size() - 1;
    int intPart = (int) Math.floor(index);
    double frac = index - intPart;
    long bms = barSize.isFixedSize() ? fixedBarMillis : barMillis;
    if (millisecondBars)
    {
      long[] cache = getMillisTimeCache();
      long[] barIndices = this.millisTimes;
      if (index < 0)
      {
        // intPart time in past
        intPart += cache.length; // convert to index into cache
        // E.g. length 100 and index -2.5: floor -3 becomes 97 and index 97.5, so the result lies
        // halfway between cache[97] and cache[98]; past the last entry the next time is the first
        // bar's start.
        index += cache.length;
        if (cache.length == 0) // no cache
          return ((Bar) barList.get(0)).getStartTime() + (long) (bms * index);

        long time = intPart < 0 ? cache[0] : cache[intPart];
        // Still negative means before cache[0], and index is the remaining negative distance in
        // bars.
        if (intPart < 0)
          return time + (long) (bms * index);
        if (frac == 0)
          return time;
        long nextTime = intPart < cache.length - 1 ? cache[intPart + 1] : ((Bar) barList.get(0)).getStartTime();
        return time + (long) ((nextTime - time) * frac);
      }
      else if (intPart > lastBarIndex)
      {
        // intPart time in future
        index = index - (lastBarIndex + 1);
        // Position 0 is now the first bar after the last real bar. Beyond the cache the last entry
        // grows by bms per bar, e.g. length 50 and shifted index 52 give last + 3 × bms.
        intPart = intPart - (lastBarIndex + 1);
        if (barIndices.length == 0) // no cache
          return ((Bar) barList.get(barList.size() - 1)).getStartTime() + (long) (bms * index);

        long time = intPart >= barIndices.length ? barIndices[barIndices.length - 1] : barIndices[intPart];
        if (intPart >= barIndices.length)
          return time + (long) (bms * (index - barIndices.length + 1));
        if (frac == 0)
          return time;
        // The last cache entry is interpolated over one bms.
        long nextTime = intPart < barIndices.length - 1 ? barIndices[intPart + 1] : time + bms;
        return time + (long) ((nextTime - time) * frac);
      }

    }
    else
    {
      // Same three zones for compact times, each entry converted with barIndexToTime.
      int[] cache = getBarIndexCache();
      int[] barIndices = this.barIndices;
      if (index < 0)
      {
        // intPart time in past
        intPart += cache.length; // convert to index into cache
        index += cache.length;
        if (cache.length == 0) // no cache
          return ((Bar) barList.get(0)).getStartTime() + (long) (bms * index);

        long time = barIndexToTime(barSize, intPart < 0 ? cache[0] : cache[intPart]);
        if (intPart < 0)
          return time + (long) (bms * index);
        if (frac == 0)
          return time; // We catch exact matches here
        long nextTime = intPart < cache.length - 1 ? barIndexToTime(barSize, cache[intPart + 1]) : ((Bar) barList.get(0)).getStartTime();
        return time + (long) ((nextTime - time) * frac);
      }
      else if (intPart > lastBarIndex)
      {
        // intPart time in future
        index = index - (lastBarIndex + 1);
        intPart = intPart - (lastBarIndex + 1);
        if (barIndices.length == 0) // no cache
          return ((Bar) barList.get(barList.size() - 1)).getStartTime() + (long) (bms * index);

        long time = barIndexToTime(barSize, intPart >= barIndices.length ? barIndices[barIndices.length - 1] : barIndices[intPart]);
        if (intPart >= barIndices.length)
          return time + (long) (bms * (index - barIndices.length + 1));
        if (frac == 0)
          return time;
        long nextTime = intPart < barIndices.length - 1 ? barIndexToTime(barSize, barIndices[intPart + 1]) : time + bms;
        return time + (long) ((nextTime - time) * frac);
      }
    }
    // Time within bar range
    Bar bar = (Bar) barList.get(intPart);
    // Inside the bars, interpolation runs toward the next bar's start, or the last bar's end, so a
    // gap after a bar is spread over that bar's pixels.
    long time = bar.getStartTime();
    if (frac == 0)
      return time;
    long nextTime = intPart >= barList.size() - 1 ? bar.getEndTime() : ((Bar) barList.get(intPart + 1)).getStartTime();
    return time + (long) ((nextTime - time) * frac);
  }

  /**
   * Nearest-bar version of floorTimeForPixel: Math.round picks the index, cache positions are
   * clamped into range, and that bar's start is returned; only times past a cache are
   * extrapolated, using the unrounded index.
   */
  private long roundTimeForPixel(double index)
  {
    List barList = this.bars;
    if (Util.isEmpty(barList))
      return 0;

    int lastBarIndex = barList.size() - 1;
    int intPart = (int) Math.round(index);
    long bms = barSize.isFixedSize() ? fixedBarMillis : barMillis;
    if (millisecondBars)
    {
      long[] cache = getMillisTimeCache();
      long[] barIndices = this.millisTimes;
      if (index < 0)
      {
        // intPart time in past
        intPart += cache.length; // convert to index into cache
        index += cache.length;
        if (cache.length == 0) // no cache
          return ((Bar) barList.get(0)).getStartTime() + (long) (bms * index);

        // The clamp keeps an index just below zero, which rounds to 0 and becomes position length,
        // on the last cache entry.
        long time = cache[intPart < 0 ? 0 : (intPart >= cache.length ? cache.length - 1 : intPart)];
        if (intPart < 0)
          return time + (long) (bms * index);
        return time;
      }
      else if (intPart > lastBarIndex)
      {
        // intPart time in future
        index = index - (lastBarIndex + 1);
        intPart = intPart - (lastBarIndex + 1);
        if (barIndices.length == 0) // no cache
          return ((Bar) barList.get(barList.size() - 1)).getStartTime() + (long) (bms * index);

        long time = intPart >= barIndices.length ? barIndices[barIndices.length - 1] : barIndices[intPart];
        if (intPart >= barIndices.length)
          return time + (long) (bms * (index - barIndices.length + 1));
        return time;
      }
    }
    else
    {
      int[] cache = getBarIndexCache();
      int[] barIndices = this.barIndices;
      if (index < 0)
      {
        // intPart time in past
        intPart += cache.length; // convert to index into cache
        index += cache.length;
        if (cache.length == 0) // no cache
          return ((Bar) barList.get(0)).getStartTime() + (long) (bms * index);

        long time = barIndexToTime(barSize, cache[intPart < 0 ? 0 : (intPart >= cache.length ? cache.length - 1 : intPart)]);
        if (intPart < 0)
          return time + (long) (bms * index);
        return time;
      }
      else if (intPart > lastBarIndex)
      {
        // intPart time in future
        index = index - (lastBarIndex + 1);
        intPart = intPart - (lastBarIndex + 1);
        if (barIndices.length == 0) // no cache
          return ((Bar) barList.get(barList.size() - 1)).getStartTime() + (long) (bms * index);

        long time = barIndexToTime(barSize, intPart >= barIndices.length ? barIndices[barIndices.length - 1] : barIndices[intPart]);
        if (intPart >= barIndices.length)
          return time + (long) (bms * (index - barIndices.length + 1));
        return time;
      }
    }
    // Time within bar range
    Bar bar = (Bar) barList.get(intPart);
    return bar.getStartTime();
  }

  /**
   * Non-daily bars use floor division, so pixels left of the padding give lower indexes; e.g.
   * width 8, padding 2, firstIndex 10: x 25 gives floorDiv(23, 8) = 2, so 12, and x 0 gives -1, so
   * 9.
   */
  public int barIndexForPixel(int x)
  {
    // Daily bars: scan from the first visible bar for the first one holding the time or starting
    // at or after it; past the last bar, count whole bar widths from the last bar's start pixel.
    if (isDailyBars())
    {
      long time = timeForPixel(x);
      List barList = this.bars;
      if (Util.isEmpty(barList))
        return -1;
      int idx = firstIndex < 0 ? 0 : firstIndex;
      for (int i = idx; i < barList.size(); i++)
      {
        Bar bar = (Bar) barList.get(i);
        if (bar.contains(time) || bar.getStartTime() >= time)
          return i;
      }
      int last = (int) pixelForTime(((Bar) barList.get(barList.size() - 1)).getStartTime());
      x -= offset;
      return barList.size() + (x - last) / getBarWidth() - 1;
    }
    x -= offset;
    return firstIndex + Math.floorDiv(x - leftPadding, getBarWidth());
  }

  /**
   * index counts from the last bar: 0 is the last bar, negatives go back (0 before the first bar),
   * positives come from the forward cache with 1 as its first entry, then extrapolate by the bar
   * step.
   */
  public long getBarStartTime(int index)
  {
    List barList = this.bars;
    if (index <= 0)
    {
      int barIndex = barList.size() - 1 + index;
      if (barIndex < 0)
        return 0;
      return ((Bar) barList.get(barIndex)).getStartTime();
    }
    else if (!hasBarIndexCache())
      return ((Bar) barList.get(barList.size() - 1)).getStartTime() + index * (barSize.isFixedSize() ? fixedBarMillis : barMillis);

    // Using cache
    int size = millisecondBars ? millisTimes.length : barIndices.length;
    // E.g. a cache of 50 and index 53 give the last entry plus 3 steps.
    if (index > size)
      return (millisecondBars ? millisTimes[size - 1] : barIndexToTime(barSize, barIndices[size - 1]))
          + (index - size) * (barSize.isFixedSize() ? fixedBarMillis : barMillis);
    else
      return millisecondBars ? millisTimes[index - 1] : barIndexToTime(barSize, barIndices[index - 1]);
  }

  /**
   * Same indexing as getBarStartTime; a forward bar ends one step after its cached start. Past the
   * cache, length 50 and index 52 give last + 3 steps: bar 52 starts two steps after bar 50 and
   * ends one later.
   */
  public long getBarEndTime(int index)
  {
    List barList = this.bars;
    if (index <= 0)
    {
      int barIndex = barList.size() - 1 + index;
      if (barIndex < 0)
        return 0;
      return ((Bar) barList.get(barIndex)).getEndTime();
    }
    else if (millisecondBars)
    {
      long[] barTimes = this.millisTimes;
      long bms = (barSize.isFixedSize() ? fixedBarMillis : barMillis);
      if (Util.isEmptyArray(barTimes))
        return ((Bar) barList.get(barList.size() - 1)).getEndTime() + index * bms;
      else if (index > barTimes.length)
      {
        int offset = (index - barTimes.length) + 1; // Since we are on end time add 1
        return barTimes[barTimes.length - 1] + offset * bms;
      }
      else
        return barTimes[index - 1] + bms;
    }
    else
    {
      int[] barIndices = this.barIndices;
      boolean fs = barSize.isFixedSize();
      long bms = (fs ? fixedBarMillis : barMillis);
      if (Util.isEmptyArray(barIndices))
      {
        long endTime = ((Bar) barList.get(barList.size() - 1)).getEndTime();
        return endTime + index * bms;
      }
      else if (index > barIndices.length)
      {
        int offset = (index - barIndices.length) + 1; // Since we are on end time add 1
        return barIndexToTime(barSize, barIndices[barIndices.length - 1]) + offset * bms;
      }
      else
        return barIndexToTime(barSize, barIndices[index - 1]) + bms;
    }

  }

  /** Finds the bar containing the time by binary search and interpolates the position inside it */
  private final double indexFraction(long time, List list)
  {
    if (Util.isEmpty(list))
      return 0;
    // A negative result is read like Arrays.binarySearch: -1 means before the first bar, otherwise
    // -index-2 is the bar starting before the time, e.g. -5 gives bar 3.
    int index = Util.binarySearch(list, new BarTimeComparator(time, barSize));
    if (index >= 0)
      return index;
    if (index == -1)
      return -1;
    index = -index - 2;
    Bar bar = (Bar) list.get(index);
    long diff = bar.getEndTime() - bar.getStartTime();
    // The span runs to the next bar's start, so a time in a gap after a bar still moves smoothly
    // toward the next index; the last bar uses its own length.
    if (index < list.size() - 1)
    {
      Bar nextBar = (Bar) list.get(index + 1);
      diff = nextBar.getStartTime() - bar.getStartTime();
    }
    if (diff <= 0)
      return index;
    return index + ((double) (time - bar.getStartTime())) / diff;
  }

  /**
   * Fractional position of a time within a compact cache; the search key is truncated by
   * timeToBarIndex, so matches are at the cache's resolution, and the last entry spans one bar
   * step.
   */
  private double indexFractionInts(long time, int[] barIndices)
  {
    if (Util.isEmptyArray(barIndices))
      return 0;

    int index = Arrays.binarySearch(barIndices, TimeAxis2.timeToBarIndex(barSize, time));
    if (index >= 0)
      return index;
    if (index == -1)
      return -1;

    index = -index - 2;
    long time2 = barIndexToTime(barSize, barIndices[index]);
    long diff = 0;
    if (index < barIndices.length - 1)
    {
      diff = barIndexToTime(barSize, barIndices[index + 1]) - time2;
    }
    else
      diff = barSize.isFixedSize() ? fixedBarMillis : barMillis;

    if (diff == 0)
      return index;
    return index + ((double) (time - time2)) / diff;
  }

  /**
   * Same as indexFractionInts over raw milliseconds, so matching is exact to the millisecond.
   */
  private double indexFractionLongs(long time, long[] barIndices)
  {
    if (Util.isEmptyArray(barIndices))
      return 0;

    int index = Arrays.binarySearch(barIndices, time);
    if (index >= 0)
      return index;
    if (index == -1)
      return -1;

    index = -index - 2;
    long time2 = barIndices[index];
    long diff = 0;
    if (index < barIndices.length - 1)
    {
      diff = barIndices[index + 1] - time2;
    }
    else
      diff = barSize.isFixedSize() ? fixedBarMillis : barMillis;

    if (diff == 0)
      return index;
    return index + ((double) (time - time2)) / diff;
  }

  /**
   * Default colors: black background and line, white text.
   */
  public void addOverlay(String name, long time)
  {
    addOverlay(name, time, Colors.black, Colors.black, Colors.white);
  }

  /**
   * A name already present is left as it is; setOverlayPosition or updateOverlay move or restyle
   * it.
   */
  public void addOverlay(String name, long time, Paint bg, Paint line, Paint text)
  {
    if (overlays.containsKey(name))
      return;
    overlays.put(name, new AxisOverlay(this, name, time, bg, line, text));
  }

  /**
   * Restyles an existing overlay from its descriptor; a disabled font becomes null, and the time
   * moves only when the descriptor carries one. Unknown names are ignored.
   */
  public void updateOverlay(AxisOverlayDescriptor ao, boolean animating)
  {
    AxisOverlay overlay = overlays.get(ao.getName());
    if (overlay == null)
      return;
    OverlayStyle style = ao.getStyle();
    overlay.setLinePaint(style.getLinePaint());
    overlay.setBackground(style.getBackground(animating));
    overlay.setTextPaint(style.getTextPaint(animating));
    FontInfo fi = style.getFontInfo();
    overlay.setFont(fi.isEnabled() ? fi.getFont() : null);
    if (ao.getTime() == null)
      return;
    overlay.setTime(ao.getTime().longValue());
  }

  public void removeOverlay(String name)
  {
    overlays.remove(name);
  }

  public boolean hasOverlay(String name)
  {
    return overlays.containsKey(name);
  }

  public void setOverlayPosition(String name, long time)
  {
    AxisOverlay overlay = overlays.get(name);
    if (overlay == null)
      return;
    overlay.setTime(time);
  }

  /**
   * Hit-tests in reverse draw order so the topmost overlay wins; names in exclude are skipped, and
   * null means nothing contains x.
   */
  public String overlayNameAt(int x, String... exclude)
  {
    Iterator iter = Util.reverse(new ArrayList<AxisOverlay>(overlays.values())).iterator();
    while (iter.hasNext())
    {
      AxisOverlay ao = (AxisOverlay) iter.next();
      if (ao == null)
        continue;
      String name = ao.getName();
      if (exclude != null)
      {
        boolean found = false;
        for (String e : exclude)
          if (Util.isEqual(e, name))
            found = true;
        if (found)
          continue;
      }
      if (ao.contains(x))
        return ao.getName();
    }
    return null;
  }

  /**
   * Paints only where the clip meets the axis strip, narrowing the clip for the call and restoring
   * it afterwards.
   */
  public void drawAxis(Graphics2D g, Rectangle gridBounds)
  {
    Rectangle clip = g.getClipBounds();

    if (chart == null)
      return;

    Rectangle bounds = getAxisRect(gridBounds);
    if (bounds == null)
      return;

    if (clip == null)
    {
      drawAxisBackground(g, bounds);
    }
    else
    {
      Rectangle r = clip.intersection(bounds);
      if (!r.isEmpty())
      {
        g.setClip(r);
        drawAxisBackground(g, bounds);
        g.setClip(clip);
      }
    }
  }

  /**
   * Draws in strip coordinates by translating to the strip's corner; the finally block undoes the
   * translate even when drawing throws.
   */
  private void drawAxisBackground(Graphics2D g, Rectangle bounds)
  {
    int w = bounds.width;
    int h = axisSize.height;

    AxisConfig chart = this.chart;
    if (chart == null)
      return;
    ChartTheme theme = chart.getChartTheme();

    g.setFont(Fonts.getAxisFont());

    g.translate(bounds.x, bounds.y);
    try
    {
      if (!theme.isGradient())
      {
        Color f = theme.BACKGROUND;
        // A translucent background is cleared first so it does not blend over what was painted
        // before.
        if (f.getAlpha() < 255)
          g.clearRect(0, 0, w, h + 1);
        g.setPaint(f);
        g.fillRect(0, 0, w, h + 1);
      }

      // Draw the separator lines above the time axis
      g.setStroke(Strokes.SOLID_LINE);
      // OUTSIDE falls through to SIMPLE, so it draws both the line at y 5 and the top line.
      switch (AppContext.getConfig().getAxisStyle())
      {
        case INSIDE:
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(0, 0, w, 0);
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(0, 5, w, 5);
          break;
        case OUTSIDE:
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(0, 5, w, 5);
          // falls through
        case SIMPLE:
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(0, 0, w, 0);
          break;
        default:
          break;
      }

      List ticks = this.ticks;
      if (Util.isEmpty(ticks))
        return;

      // A baseline of ascent + 6 fits inside the strip height of ascent + 10 set by resize.
      int baseline = getMetrics().getAscent() + 6;
      for (int i = 0; i < ticks.size(); i++)
      {
        TimeLabel label = (TimeLabel) ticks.get(i);
        drawTick(label, theme, g, baseline, w);
      }
    }
    finally
    {
      g.translate(-bounds.x, -bounds.y);
    }
  }

  /**
   * The 5 px tick mark is drawn for any center strictly inside the strip, but the text only when
   * the whole label fits; a label starting more than 5 px left of the strip is skipped entirely.
   */
  private void drawTick(TimeLabel label, ChartTheme theme, Graphics2D g, int baseline, int w)
  {
    if (label.centerX < 0 || label.centerX > w)
      return;
    if (label.left + 5 < 0)
      return;
    if (label.centerX > 0 && label.centerX < w)
    {
      g.setPaint(theme.AXIS_LINE);
      g.drawLine(label.centerX, 0, label.centerX, 5);
    }
    if (label.left >= 0 && label.right <= w)
    {
      AxisConfig chart = this.chart;
      if (chart == null)
        return;
      // Text starts half the axis spacing right of the label's left edge, the same half spacing
      // addTickLines keeps between labels.
      int spacing = settings.getAxisSpacing() / 2;
      g.setPaint(theme.AXIS_TEXT);
      g.drawString(label.text, label.left + spacing, baseline);
    }
  }

  /**
   * Repositions ticks, lines and roll markers for width w and sets the strip size. Skipped when
   * the width is unchanged and no update is pending, or while a resize is running; the finally
   * clears both flags.
   */
  public void resize(int w)
  {
    if (!needsUpdate && lastWidth == w)
      return;
    if (updating)
      return;

    updating = true;
    try
    {
      // Ticks move on a width change, and always for daily bars, whose linear scale depends on
      // startTime and timePerPixel.
      if (isDailyBars() || lastWidth != w)
      {
        List ticks = this.ticks;
        if (ticks != null)
        {
          for (Iterator iter = ticks.iterator(); iter.hasNext();)
          {
            TimeLabel t = (TimeLabel) iter.next();
            if (t == null)
              continue;
            t.updatePosition(this);
          }
        }
      }
      List lines = this.lines;
      if (lines != null)
      {
        // Only items near the visible window get new pixels, the same range drawLines and
        // drawRolloverMarkers use.
        long start = startTime - (2 * fixedBarMillis);
        long end = endTime + (2 * fixedBarMillis);
        for (Iterator iter = lines.iterator(); iter.hasNext();)
        {
          TimestampedItem item = (TimestampedItem) iter.next();
          if (item.time < start || item.time > end)
            continue;
          item.index = (int) pixelForTime(item.time);
        }
      }

      List rollovers = this.rollovers;
      if (rollovers != null)
      {
        long start = startTime - (2 * fixedBarMillis);
        long end = endTime + (2 * fixedBarMillis);
        for (Iterator iter = rollovers.iterator(); iter.hasNext();)
        {
          TimestampedItem item = (TimestampedItem) iter.next();
          if (item.time < start || item.time > end)
            continue;
          item.index = (int) pixelForTime(item.time);
        }
      }

      // Strip height follows the axis font, so a font change alters it at the next resize.
      int height = getMetrics().getAscent() + 10;
      axisSize = new Dimension(w, height);

      lastWidth = w;
    }
    finally
    {
      updating = false;
      needsUpdate = false;
    }
  }

  public long getStartTime3()
  {
    return startTime;
  }

  public long getEndTime3()
  {
    return endTime;
  }

  /**
   * Stores and returns the plot width minus both paddings, e.g. 500 gives 496 with the default
   * paddings.
   */
  public int updateWidth(int width)
  {
    this.width = width - leftPadding - rightPadding;
    return this.width;
  }

  public void setWidth(int width)
  {
    this.width = width - leftPadding - rightPadding;
  }

  /**
   * Bar width in pixels is the chart's label size, or the application default once the chart is
   * gone.
   */
  public int getBarWidth()
  {
    return chart == null ? AppContext.getDefaultBarWidth() : chart.getLabelSize();
  }

  public int getLeftOffset()
  {
    return leftPadding + offset;
  }

  /**
   * Cached pixels include offset, so any change clears them.
   */
  public void setOffset(int offset)
  {
    if (offset == this.offset)
      return;
    this.offset = offset;
    synchronized (pixelCache)
    {
      pixelCache.clear();
    }
  }

  public int getOffset()
  {
    return offset;
  }

  /**
   * An equal size is ignored. Otherwise the fixed length, seconds per pixel and millisecond mode
   * are reset and the next resize is forced; the argument must not be null.
   */
  public void setBarSize(BarSize barSize)
  {
    if (barSize.equals(this.barSize))
      return; // Don't reset anything if no changes
    this.barSize = barSize;
    if (barSize.isFixedSize())
      this.fixedBarMillis = barSize.getSizeMillis();
    else
      this.fixedBarMillis = 0;
    updateTimePerPixel();
    needsUpdate = true;
    millisecondBars = barSize.getIntervalType() == IntervalType.MILLISECOND;
  }

  public BarSize getBarSize2()
  {
    return barSize;
  }

  public long getBarMillis()
  {
    return barMillis;
  }

  public MWInstrument getInstrument()
  {
    return instrument;
  }

  public void setInstrument(MWInstrument instrument)
  {
    this.instrument = instrument;
  }

  /**
   * Moves the window by increment bars, positive toward later times. startTime becomes the start
   * of the new first bar, endTime comes from the bar at the right edge, and ticks slide instead of
   * being rebuilt.
   */
  public void scroll(int increment)
  {
    List barList = this.bars;
    if (Util.isEmpty(barList))
      return;
    if (increment == 0)
      return;
    firstIndex += increment;
    startTime = roundTimeForPixel(firstIndex);

    if (millisecondBars)
    {
      long[] barIndices = this.millisTimes;
      // Right-edge bar is firstIndex plus the bars that fit in width, e.g. 100 + 400 / 8 = 150.
      // Inside the bars use its end; inside the forward cache use a cached time; beyond, extend
      // the last bar's end by the bar step.
      int index = firstIndex + (width / getBarWidth());
      if (index < barList.size() && index >= 0)
        endTime = ((Bar) barList.get(index)).getEndTime();
      else if (index < barList.size() + barIndices.length - 1 && index >= 0)
      {
        index -= barList.size() - 1; // Last index
        if (index < barIndices.length - 2)
          endTime = barIndices[index + 1];
        else
          endTime = barIndices[index] + (barSize.isFixedSize() ? fixedBarMillis : barMillis);
      }
      else
      {
        Bar last = (Bar) barList.get(barList.size() - 1);
        endTime = last.getEndTime();
        index -= barList.size() - 1;
        if (last.getBarSize().isFixedSize())
          endTime += index * last.getSizeMillis();
        else
          endTime += index * barMillis;
      }
    }
    else
    {
      int[] barIndices = this.barIndices;
      int index = firstIndex + (width / getBarWidth());
      if (index < barList.size() && index >= 0)
        endTime = ((Bar) barList.get(index)).getEndTime();
      else if (index < barList.size() + barIndices.length - 1 && index >= 0)
      {
        index -= barList.size() - 1; // Last index
        if (index < barIndices.length - 2)
          endTime = barIndexToTime(barSize, barIndices[index + 1]);
        else
          endTime = barIndexToTime(barSize, barIndices[index]) + (barSize.isFixedSize() ? fixedBarMillis : barMillis);
      }
      else
      {
        Bar last = (Bar) barList.get(barList.size() - 1);
        endTime = last.getEndTime();
        index -= barList.size() - 1;
        if (last.getBarSize().isFixedSize())
          endTime += index * last.getSizeMillis();
        else
          endTime += index * barMillis;
      }
    }

    // Ticks slide by pixels; needsUpdate makes the next resize reposition lines, and the pixel
    // cache no longer matches firstIndex.
    shiftTicks(increment);
    needsUpdate = true;
    synchronized (pixelCache)
    {
      pixelCache.clear();
    }
  }

  private void shiftTicks(int increment)
  {
    if (increment == 0)
      return;
    // Moving the window right by n bars moves ticks n bar widths left, e.g. 3 bars at 8 px move
    // them -24 px.
    int x = increment * getBarWidth() * -1;
    List ticks = this.ticks;
    if (Util.isEmpty(ticks))
      return;
    for (int i = 0; i < ticks.size(); i++)
    {
      TimeLabel tick = (TimeLabel) ticks.get(i);
      tick.centerX += x;
      tick.left += x;
      tick.right += x;
    }
  }

  /** Returns false if neither the bars nor the first index changed */
  public boolean setBars(final List bars, int firstIndex, int lastNew)
  {
    // What can be kept: the same list keeps everything; the same first bar and count keeps ticks.
    // One appended bar, when lastNew reaches the new last index and the last two bars end under
    // 30,000 ms apart, keeps the forward cache and slides ticks one bar. Anything else rebuilds
    // both.
    boolean rebuildTicks = true, rebuildCache = true;
    if (!Util.isEmpty(this.bars) && !Util.isEmpty(bars))
    {
      if (bars == this.bars)
      {
        rebuildTicks = rebuildCache = false;
      }
      else if (Util.isEqual(bars.get(0), this.bars.get(0)))
      {
        if (bars.size() == this.bars.size())
          rebuildTicks = false;
        else if (bars.size() - this.bars.size() == 1 && bars.size() >= 2)
        {
          if (lastNew >= bars.size() - 1)
          {
            Bar b1 = (Bar) bars.get(bars.size() - 1);
            Bar b2 = (Bar) bars.get(bars.size() - 2);
            if (b1.getEndTime() - b2.getEndTime() < 30000)
            {
              rebuildCache = false;
              shiftTicks(1);
            }
          }
        }
      }
    }

    // Nothing to rebuild and no scroll: the caller can skip repainting.
    if (!rebuildTicks && firstIndex == this.firstIndex)
      return false;

    try
    {
      // We must compute rebuild tick values before we change bars and firstIndex
      List oldBars = this.bars;
      BarSize oldBarSize = this.lastBarSize;
      int indexDelta = firstIndex - this.firstIndex;

      // The session time zone replaces the chart's; it is used only to align the cache when there
      // are no bars.
      TimeZone zone = chart.getTimeZone2();
      TradingHours hours = instrument.getTradingHours();
      if (hours != null && hours.getTimeZone() != null)
        zone = hours.getTimeZone();

      this.bars = bars;
      this.firstIndex = firstIndex;

      if (!Util.isEmpty(bars))
        setBarSize(((Bar) bars.get(0)).getBarSize());

      boolean computeCache = false;
      // The forward cache is rebuilt when none existed, the bar size changed, bars are variable,
      // or the last bar's start moved.
      if (Util.isEmpty(oldBars) || ((oldBarSize == null) || !hasBarIndexCache()))
        computeCache = true;
      else
      {
        if (!barSize.equals(oldBarSize) || !barSize.isFixedSize())
          computeCache = true;
        else if (!Util.isEmpty(bars) && !Util.isEmpty(oldBars))
        {
          if (((Bar) oldBars.get(oldBars.size() - 1)).getStartTime() != ((Bar) bars.get(bars.size() - 1)).getStartTime())
            computeCache = true;
        }
      }

      // These control if boundary ticks need to be updated
      boolean barOneUpdate = false;
      // The backward caches are built lazily from the first bar, so they are dropped when the
      // first bar's start or the size changes.
      if ((Util.isEmpty(oldBars) || oldBarSize == null))
        barOneUpdate = true;
      else
      {
        if (!barSize.equals(oldBarSize))
          barOneUpdate = true;
        else if (!Util.isEmpty(bars) && !Util.isEmpty(oldBars))
        {
          if (((Bar) oldBars.get(0)).getStartTime() != ((Bar) bars.get(0)).getStartTime())
            barOneUpdate = true;
        }
      }

      needsUpdate = true;
      lastBarSize = barSize;

      // No bars: step by the fixed length, or one minute for variable sizes, and build the forward
      // cache from the first step boundary after now counted from the start of the day; e.g.
      // 5-minute bars at 09:07 start at 09:10.
      if (Util.isEmpty(bars))
      {
        if (barSize.isFixedSize())
        {
          barMillis = barSize.getSizeMillis();
          minutesPerBar = barMillis / 60000.0;
        }
        else
        {
          barMillis = 60000;
          minutesPerBar = 1;
        }

        if (computeCache)
        {
          long startTime = TradingCalendar.getCurrentTime();
          long firstTime = Util.getStartOfDay(startTime, zone);
          while (firstTime < startTime)
            firstTime += barMillis;
          updateCache(rebuildCache, firstTime, barMillis);
        }
        barIndexCache = new int[0];
        millisTimeCache = new long[0];

        updateTimePerPixel();
        // rebuildCache also serves as the rebuild flag for buildTicks, so a kept cache also keeps
        // earlier ticks and lines.
        if (rebuildTicks)
          updateTicks(rebuildCache);
        else
          shiftTicks(indexDelta);

        return true;
      }

      // startTime is the start of the bar now at firstIndex, possibly taken from a cache.
      startTime = roundTimeForPixel(this.firstIndex);
      long cacheBarMillis = 0;
      if (barSize.isFixedSize())
      {
        barMillis = barSize.getSizeMillis();
        // A fixed size of zero or less falls back to 10 s for positioning. cacheBarMillis keeps the raw
        // size, so updateCache applies its own 5 s fallback.
        if (barMillis <= 0)
          barMillis = 10000;
        cacheBarMillis = barSize.getSizeMillis();
      }
      else
      {
        // 1.5 times the average bar length, or of the last bar if that is larger
        long totalMillis = 0;
        long count = 0;
        for (int i = 0; i < bars.size(); i++)
        {
          Bar bar = (Bar) bars.get(i);
          totalMillis += bar.getSizeMillis();
          count++;
        }
        // Integer division comes first: bars of 60, 60 and 120 s average 80 s, times 1.5 is 120 s;
        // the last bar gives 180 s, so barMillis is 180,000.
        long avg = (long) ((totalMillis / count) * 1.5);
        long lastBarMillis = (long) (((Bar) bars.get(bars.size() - 1)).getSizeMillis() * 1.5);
        barMillis = (lastBarMillis > avg) ? lastBarMillis : avg;
        cacheBarMillis = barMillis;
      }

      minutesPerBar = barMillis / 60000.0;

      // The forward cache continues from the last bar's start.
      if (computeCache)
        updateCache(rebuildCache, ((Bar) bars.get(bars.size() - 1)).getStartTime(), cacheBarMillis);

      if (barOneUpdate)
      {
        barIndexCache = new int[0];
        millisTimeCache = new long[0];
      }

      int x = getBarWidth();
      if (x <= 0)
        x = 1;
      // The bar at the right edge decides endTime, as in scroll; a zero width falls back to 1 px
      // per bar to avoid dividing by zero.
      int lastBar = this.firstIndex + (width / x);
      int barIndicesSize = millisecondBars ? millisTimes.length : barIndices.length;
      if (lastBar < bars.size() && lastBar >= 0)
        endTime = ((Bar) bars.get(lastBar)).getEndTime();
      else if (lastBar < bars.size() + barIndicesSize - 2 && lastBar >= 0)
      {
        lastBar -= bars.size() + 1;
        if (lastBar < 0)
          lastBar = 0;
        if (millisecondBars)
          endTime = millisTimes[lastBar + 1];
        else
          endTime = barIndexToTime(barSize, barIndices[lastBar + 1]);
      }
      else
      {
        Bar last = (Bar) bars.get(bars.size() - 1);
        endTime = last.getEndTime();
        lastBar -= bars.size() - 1;
        if (last.getBarSize().isFixedSize())
          endTime += lastBar * last.getSizeMillis();
        else
          endTime += lastBar * barMillis;
      }

      updateTimePerPixel();
      if (rebuildTicks)
        updateTicks(rebuildCache);
      else
        shiftTicks(indexDelta);

      return true;
    }
    finally
    {
      // Every path past the early return changes bars or firstIndex, so cached pixels are stale.
      synchronized (pixelCache)
      {
        pixelCache.clear();
      }
    }
  }

  /**
   * Forces a full rebuild of ticks, lines and the forward cache reuse rules; without bars there is
   * nothing to place.
   */
  public void refresh()
  {
    if (Util.isEmpty(bars))
      return;
    updateTicks(true);
    synchronized (pixelCache)
    {
      pixelCache.clear();
    }
  }

  /**
   * Cached, but fetched again when the axis font differs from the one measured; can return null
   * when no metrics are available.
   */
  private FontMetrics getMetrics()
  {
    if (metrics == null)
      metrics = UIUtil.getFontMetrics(Fonts.getAxisFont());
    if (metrics == null)
      return metrics;
    if (!metrics.getFont().equals(Fonts.getAxisFont()))
      metrics = UIUtil.getFontMetrics(Fonts.getAxisFont());
    return metrics;
  }

  /**
   * Removes every period from the label.
   */
  public String formatTime(long t)
  {
    String label = formatTimeLabel(t);
    return Util.replace(label, ".", "");
  }

  /**
   * Format follows the bar size: month labels for 30-day or longer bars, day labels for daily and
   * longer, otherwise date and time, with the year outside the current year and seconds for bars
   * under a minute, in 24-hour or am/pm style. Chart zone first, else the application zone.
   */
  private String formatTimeLabel(long t)
  {
    AxisConfig chart = this.chart;
    BarSize barSize = this.barSize;
    if (chart == null || barSize == null)
      return "";
    TimeZone tz = chart.getTimeZone2();
    if (tz == null)
      tz = AppContext.getTimeZone();
    if (barSize.getIntervalMinutes() >= 43200) // 30 days
      return ChartUtil.formatMonth(t + 43200000, tz);
    if (barSize.getIntervalMinutes() >= 1440)
      return ChartUtil.formatDay(t, getInstrument(), tz);

    if (ChartUtil.isThisYear(t))
    {
      if (AppContext.is24Hour())
      {
        if (barSize.getSizeMillis() < 60000)
          return Util.format(t, dateTimeSecondsFormat, tz);
        else
          return Util.format(t, dateTimeFormat, tz);
      }
      else
      {
        if (barSize.getSizeMillis() < 60000)
          return Util.format(t, dateTimeSecondsAmPmFormat, tz);
        else
          return Util.format(t, dateTimeAmPmFormat, tz);
      }
    }
    else
    {
      if (AppContext.is24Hour())
      {
        if (barSize.getSizeMillis() < 60000)
          return Util.format(t, dayDateSecondsFormat, tz);
        else
          return Util.format(t, dayDateFormat, tz);
      }
      if (barSize.getSizeMillis() < 60000)
        return Util.format(t, dayDateSecondsAmPmFormat, tz);
      else
        return Util.format(t, dayDateAmPmFormat, tz);
    }
  }

  /** Returns a date which is at or just before (rounded down to) the specified time */
  private long roundDownToInterval(TimeAxisInterval interval, long t, TimeZone tz, TradingHours hours, boolean etVersion)
  {
    switch (interval)
    {
      case YEAR:
        return Util.getStartOfYear(t, tz);
      case M6:
        return Util.getStartOfHalfYear(t, tz);
      case MONTH:
        return Util.getStartOfMonth(t, tz);
      // The week start moves one day later unless the session trades on Sunday.
      case WEEK:
        long ret = Util.getStartOfWeek(t, tz);
        if (hours == null || !hours.isTradeOnSunday(etVersion))
          ret = Util.getStartOfNextDay(ret, tz);
        return ret;
      case DAY:
        return Util.getStartOfDay(t, tz);
      case OPEN_CLOSE:
        if (hours == null)
          return Util.getStartOfDay(t, tz);
        return hours.getStartOfDay(t, etVersion);
    }
    // Intervals without a case here, such as HOUR, come back unchanged.
    return t;
  }

  /** Returns a date which is at or just beyond (rounded up to) the specified time */
  private long roundUpToInterval(TimeAxisInterval interval, long t, TimeZone tz, TradingHours hours, boolean etVersion)
  {
    switch (interval)
    {
      case YEAR:
        return Util.getStartOfNextYear(t, tz);
      case M6:
        return Util.getStartOfNextHalfYear(t, tz);
      case MONTH:
        return Util.getStartOfNextMonth(t, tz);
      case WEEK:
        long ret = Util.getStartOfNextWeek(t, tz);
        if (hours == null || !hours.isTradeOnSunday(etVersion))
          ret = Util.getStartOfNextDay(ret, tz);
        return ret;
      case DAY:
        return Util.getStartOfNextDay(t, tz);
      case OPEN_CLOSE:
      {
        // Next end of trading day after t, from the hours or else the instrument; when the end for
        // t is not later, each probe tries t plus one more whole day plus 2 hours until one ends
        // after t. With neither, the next midnight.
        MWInstrument i = instrument;
        if (i == null && hours == null)
          return Util.getStartOfNextDay(t, tz);
        if (hours == null)
        {
          long ret1 = i.getEndOfDay(t, etVersion);
          if (ret1 > t)
            return ret1;
          int ii = 0;
          while (ret1 <= t)
          {
            long tt = t + (ii * 24 * 60 * 60 * 1000L) + (2 * 60 * 60 * 1000);
            ret1 = i.getEndOfDay(tt, etVersion);
            ii++;
          }
          return ret1;
        }
        long ret1 = hours.getEndOfDay(t, etVersion);
        if (ret1 > t)
          return ret1;
        int ii = 0;
        while (ret1 <= t)
        {
          long tt = t + (ii * 24 * 60 * 60 * 1000L) + (2 * 60 * 60 * 1000);
          ret1 = hours.getEndOfDay(tt, etVersion);
          ii++;
        }
        return ret1;
      }
    }
    // Other intervals add their fixed length.
    return t + interval.millis();
  }

  private boolean isVariableSize()
  {
    return barSize != null && !barSize.isFixedSize();
  }

  /**
   * True when the forward cache for the current mode has entries.
   */
  private boolean hasBarIndexCache()
  {
    return ((millisecondBars && !Util.isEmptyArray(millisTimes)) || (!millisecondBars && !Util.isEmptyArray(barIndices)));
  }

  /** Rebuilds ticks and lines; runs in the background unless there are no ticks yet */
  private void updateTicks(final boolean rebuildTicks)
  {
    // A request while a build for the same bar size runs is dropped. The first build, with no
    // ticks, runs on the caller's thread so labels exist for the first paint; later builds run in
    // the background, which is why buildTicks reads fields into locals and locks the pixel cache.
    if (layingOut && Util.isEqual(previousBarSize, barSize))
      return;

    layingOut = true;
    previousBarSize = barSize;

    if (Util.isEmpty(ticks))
    {
      try { buildTicks(rebuildTicks); } finally { layingOut = false; }
    }
    else
    {
      ThreadUtil.runAsync(() -> {
        try { buildTicks(rebuildTicks); } finally { layingOut = false; }
      });
    }
  }

  /**
   * Builds labels and time lines over a window wider than the visible one, from about a panel
   * before the first bar to about a panel past the last, or a week either side of now with no
   * bars. Results are stored only if the bar size still matches the one the build began with, so a
   * build outdated by a size change is discarded.
   */
  private void buildTicks(boolean rebuildTicks)
  {
    AxisConfig chart = this.chart;
    BarSize barSize = this.barSize;
    long barMillis = this.barMillis;
    if (chart == null || barSize == null)
      return;

    List barList = this.bars;
    int barWidth = getBarWidth();
    if (barWidth <= 0)
      barWidth = 1;

    int spacing = settings.getAxisSpacing();
    TimeZone tz = chart.getTimeZone2();
    TradingHours hours = instrument.getTradingHours();
    FontMetrics metrics = getMetrics();

    // Default window: a week either side of the aligned current time.
    long end, start = end = Util.alignTime(TradingCalendar.getCurrentTime());
    start -= 7 * 24 * 60 * 60 * 1000;
    end += 7 * 24 * 60 * 60 * 1000;
    int w = (int) chart.getPanelWidth();
    // Number of bars that fit across the panel.
    int size = w / barWidth;
    boolean etVersion = !chart.isEnabled();

    synchronized (pixelCache)
    {
      pixelCache.clear();
    }

    // First we have to figure out where to start rebuilding ticks from and how many
    if (hasBarIndexCache())
    {
      // End: the forward cache entry one panel past the last bar, or its last entry when shorter;
      // without a cache, the last bar's end.
      if (millisecondBars)
      {
        long[] times = millisTimes;
        int barIndex = times.length > size ? size : times.length - 1;
        if (barIndex >= times.length)
          barIndex = times.length - 1;
        end = times[barIndex];
      }
      else
      {
        int[] barIndices = this.barIndices;
        int barIndex = barIndices.length > size ? size : barIndices.length - 1;
        if (barIndex >= barIndices.length)
          barIndex = barIndices.length - 1;
        end = barIndexToTime(barSize, barIndices[barIndex]);
      }
    }
    else if (!Util.isEmpty(barList))
      end = ((Bar) barList.get(barList.size() - 1)).getEndTime();

    // Start: the backward cache entry one panel before its end, which is next to the first bar, or
    // else two panels of bar steps before the first bar.
    if (millisecondBars)
    {
      long[] times = getMillisTimeCache();
      if (!Util.isEmptyArray(times))
      {
        int barIndex = (times.length > size ? (times.length - size) - 1 : 0);
        if (barIndex < 0)
          barIndex = 0;
        start = times[barIndex];
      }
      else if (!Util.isEmpty(barList))
      {
        long barTime = ((Bar) barList.get(0)).getStartTime();
        if (barSize.isFixedSize())
          start = barTime - (barSize.getSizeMillis() * size) * 2;
        else
          start = barTime - (this.barMillis * size) * 2;
      }
    }
    else
    {
      int[] barIndices = getBarIndexCache();
      if (!Util.isEmptyArray(barIndices))
      {
        int barIndex = (barIndices.length > size ? (barIndices.length - size) - 1 : 0);
        if (barIndex < 0)
          barIndex = 0;
        start = barIndexToTime(barSize, barIndices[barIndex]);
      }
      else if (!Util.isEmpty(barList))
      {
        long barTime = ((Bar) barList.get(0)).getStartTime();
        if (barSize.isFixedSize())
          start = barTime - (barSize.getSizeMillis() * size) * 2;
        else
          start = barTime - (this.barMillis * size) * 2;
      }
    }

    // Top interval from the range, e.g. a 3-day range is under a week, so labels start at weeks
    // and recurse into finer intervals; with no bars, days.
    TimeAxisInterval interval = TimeAxisInterval.DAY;
    List labels = new ArrayList();
    int index = 0;
    if (!Util.isEmpty(barList))
    {
      interval = TimeAxisInterval.YEAR;
      long msRange = end - start;
      if (msRange < 31 * 24 * 60 * 60 * 1000L)
        interval = TimeAxisInterval.MONTH;
      if (msRange < 7 * 24 * 60 * 60 * 1000L)
        interval = TimeAxisInterval.WEEK;
      if (msRange < 24 * 60 * 60 * 1000L)
        interval = TimeAxisInterval.DAY;
      if (msRange < 1 * 60 * 60 * 1000L)
        interval = TimeAxisInterval.HOUR;

      // Incremental build: fixed sizes continue after the last label's time; variable sizes drop
      // labels at or after startTime and restart from there.
      if (!Util.isEmpty(ticks) && !rebuildTicks)
      {
        // Reuse the existing ticks and only add the ones to the right
        labels = new ArrayList(ticks);
        if (isVariableSize())
        {
          start = startTime;
          for (int i = labels.size() - 1; i >= 0; i--)
          {
            TimeLabel label = (TimeLabel) labels.get(i);
            if (label.time >= start)
              labels.remove(i);
            else
              break;
          }
        }
        else
          start = ((TimeLabel) labels.get(labels.size() - 1)).time;
        index = labels.size();
      }
    }
    addTickLines(labels, interval, index, start, end, spacing / 2, tz, hours, metrics, etVersion, barSize, barMillis);
    Collection<TimestampedItem> rollovers = null;
    MWInstrument instrument = getInstrument();
    if (!Util.isEmpty(barList) && settings.isShowRollLines() && (instrument.isFuture() || instrument.isCustomContinuous()) && !SymbolUtil.isNonRolling(instrument))
    {
      instrument.getRollMethod(chart.getRollSettings2());
      settings.getRolloverLines();
    }
    // With lines turned off, publish the labels and clear the lines.
    if (!settings.isShowLines())
    {
      if (Util.isEqual(this.barSize, barSize))
      {
        this.ticks = labels;
        this.rollovers = rollovers == null ? null : new ArrayList(rollovers);
      }
      this.lines = null;
      return;
    }

    SortedSet lines = new TreeSet();
    try
    {
      // Fixed-size incremental builds keep earlier lines and continue from the time of the set's
      // last item.
      if (!Util.isEmpty(this.lines) && !rebuildTicks && !isVariableSize())
      {
        // Reuse the existing lines and continue from the last one
        lines.addAll(this.lines);
        start = ((TimestampedItem) lines.last()).time;
      }

      addLines2(lines, settings.getStartOfYearLines(), Util.getStartOfYear(start, tz), end, (long time) -> {
        return Util.getStartOfNextYear(time, tz);
      });

      // Coarser bars get fewer series: over a week only year lines, over a day no week lines, over
      // four hours no time-of-day or session lines. These returns still run the finally block,
      // which publishes what was built.
      if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 7L * 24 * 60 * 60 * 1000)
        return; // Do not do any lines past this point

      // Half-year and month boundaries both use the start-of-month line style.
      addLines2(lines, settings.getStartOfMonthLines(), Util.getStartOfHalfYear(start, tz), end, (long time) -> {
        return Util.getStartOfNextHalfYear(time, tz);
      });
      addLines2(lines, settings.getStartOfMonthLines(), Util.getStartOfMonth(start, tz), end, (long time) -> {
        return Util.getStartOfNextMonth(time, tz);
      });

      if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 24L * 60 * 60 * 1000)
        return; // Do not do any lines past this point

      addLines2(lines, settings.getStartOfWeekLines(), Util.getStartOfWeek(start, tz), end, (long time) -> {
        return Util.getStartOfNextWeek(time, tz);
      });

      if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 4L * 60 * 60 * 1000)
        return; // Do not do any lines past this point

      // Each visible time-of-day line repeats daily at its offset from midnight in the chart zone.
      for (TimeLineSettings tls : (List<TimeLineSettings>) settings.getTimeLines())
      {
        if (!tls.getLine().isVisible())
          continue;
        addLines2(lines, tls.getLine(), Util.getStartOfDay(start, tz) + tls.getTime(), end, (long time) -> {
          return Util.getStartOfNextDay(time, tz) + tls.getTime();
        });
      }

      // Session ends and starts, once with true and once with false as the trading-hours variant
      // flag.
      addLines2(lines, settings.getEodRthLines(), instrument.getEndOfDay(start, true), end, (long time) -> {
        return instrument.getEndOfNextDay(time, true);
      });

      addLines2(lines, settings.getEodEthLines(), instrument.getEndOfDay(start, false), end, (long time) -> {
        return instrument.getEndOfNextDay(time, false);
      });

      addLines2(lines, settings.getSodRthLines(), instrument.getStartOfDay(start, true), end, (long time) -> {
        return instrument.getStartOfNextDay(time, true);
      });

      addLines2(lines, settings.getSodEthLines(), instrument.getStartOfDay(start, false), end, (long time) -> {
        return instrument.getStartOfNextDay(time, false);
      });

      addLines2(lines, settings.getMidnightLines(), Util.getStartOfDay(start, tz), end, (long time) -> {
        return Util.getStartOfNextDay(time, tz);
      });
      addLines2(lines, settings.getSohLines(), Util.getStartOfHour(start), end, (long time) -> {
        return Util.getStartOfHour(time) + (60 * 60 * 1000);
      });
    }
    finally
    {
      // Publish only if no other bar size was set while this build ran.
      if (Util.isEqual(this.barSize, barSize))
      {
        this.ticks = labels;
        this.rollovers = rollovers == null ? null : new ArrayList(rollovers);
        this.lines = new ArrayList(lines);
      }
    }

  }

  /** Adds labels between start and end, recursing into finer intervals where there is room; returns the number added */
  private int addTickLines(List labels, TimeAxisInterval interval, int index, long start, long end, int spacing, TimeZone tz, TradingHours hours, FontMetrics metrics, boolean etVersion, BarSize targetBarSize, long mBarMillis)
  {
    int count = 0;
    int padding = 25;

    // The free gap runs from the previous label's right edge, or start's pixel, to the next
    // label's left edge, or end's pixel; it must exceed spacing plus 25 px, e.g. more than 30 px
    // for spacing 5.
    int left = index > 0 ? ((TimeLabel) labels.get(index - 1)).right : (int) pixelForTimeInternal(start);
    int right = index < labels.size() ? ((TimeLabel) labels.get(index)).left : (int) pixelForTimeInternal(end);
    if (right - left <= spacing + padding)
      return 0;

    // temp keeps the time of the last added label, start walks the interval
    long temp = start;
    // Advance to the first interval boundary strictly after temp, the last labeled time.
    start = roundDownToInterval(interval, start, tz, hours, etVersion);
    while (start <= temp)
    {
      long old = start;
      start = roundUpToInterval(interval, start, tz, hours, etVersion);
      if (start <= old)
      {
        System.err.println("addTickLines() time is the same(1) " + start + " " + interval);
        break;
      }
    }

    // Finer interval for recursion, dropped when shorter than a fixed bar or, for variable bars
    // over 5 minutes, shorter than half the estimated bar step.
    TimeAxisInterval lower = interval.nextLower();
    if (lower != null)
    {
      if (targetBarSize.isFixedSize())
      {
        if (lower.millis() < barSize.getSizeMillis())
          lower = null;
      }
      else
      {
        if (mBarMillis > 300000)
        {
          if (lower.millis() < (mBarMillis / 2))
            lower = null;
        }
      }
    }

    int preft = 0;
    int half = 0;
    String oldLabel = "";
    while (start < end)
    {
      try
      {
        int x = (int) pixelForTimeInternal(start);

        if (x >= right - spacing - padding)
          break;

        String label = interval.format(start, tz);
        // Text width is measured only when the label length changes, so labels of equal length
        // share one width.
        if (label.length() != oldLabel.length())
        {
          preft = metrics.stringWidth(label);
          half = preft / 2;
        }

        if (x + half + spacing > right)
          break;

        // A label overlapping the previous one is skipped; the finally block still advances to the
        // next boundary.
        if (x - half - spacing < left)
          continue;

        TimeLabel tick = new TimeLabel(start, label, x, preft, this);
        if (index >= labels.size())
          labels.add(tick);
        else
          labels.add(index, tick);

        // With room before this label, the gap from the previous time to this one is filled with
        // the finer interval. Those labels go in at index, before this one, so index moves past
        // them.
        if (lower != null && tick.left - left > spacing * 2 + padding)
        {
          int z = addTickLines(labels, lower, index, temp, start, spacing, tz, hours, metrics, etVersion, targetBarSize, mBarMillis);
          index += z;
          count += z;
        }

        index++;
        count++;
        temp = start;
        left = tick.right;
        oldLabel = label;
      }
      finally
      {
        // Stops when the interval fails to advance, so the loop cannot repeat one time forever.
        long old = start;
        start = roundUpToInterval(interval, start, tz, hours, etVersion);
        if (start <= old)
        {
          System.err.println("addTickLines() time is the same(2) " + start + " " + interval);
          break;
        }
      }
    }

    if (lower == null)
      return count;

    // Fill from the last labeled time to end with the finer interval when no label follows or the
    // gap is wide enough.
    TimeLabel label = index >= labels.size() ? null : (TimeLabel) labels.get(index);
    if (label == null || label.left - left > spacing * 2 + padding)
    {
      int z = addTickLines(labels, lower, index, temp, end, spacing, tz, hours, metrics, etVersion, targetBarSize, mBarMillis);
      count += z;
    }

    return count;
  }

  /**
   * Invisible or missing line styles add nothing.
   */
  private void addLines2(final SortedSet set, ChartItem line, final long start, final long end, NextTimeProvider next)
  {
    if (line == null || !line.isVisible())
      return;
    addLineSeries(set, true, line, start, end, next);
  }

  /**
   * The first time is always added; later ones are skipped when within lineSpacing pixels of an
   * item already in the set. A next time of -1 ends the series.
   */
  private void addLineSeries(SortedSet set, boolean allowOverlap, ChartItem line, final long start, final long end, NextTimeProvider next)
  {
    long left = start;
    set.add(new TimestampedItem(line, (int) pixelForTime(left), left));
    left = next.getNextTime(left);
    int spacing = settings.getLineSpacing();
    while (left < end)
    {
      int x = (int) pixelForTime(left);
      boolean b = false;
      if (allowOverlap)
      {
        for (Iterator iter = set.iterator(); iter.hasNext();)
        {
          TimestampedItem thi = (TimestampedItem) iter.next();
          if (Math.abs(x - thi.index) < spacing)
          {
            b = true;
            break;
          }
          // The scan ends at the first item more than spacing to the right of x.
          if (thi.index - x > spacing)
            break;
        }
      }
      if (!b)
        set.add(new TimestampedItem(line, x, left));
      long old = left;
      left = next.getNextTime(left);
      if (left == -1)
        break;
      if (left <= old) // Fail safe if the time stops moving: step ahead a day at a time
      {
        System.err.println("TimeAxis::addLines() time <= old adding 1 day");
        long t = left;
        while (left <= old)
        {
          // Each retry starts from the returned time plus one more day.
          t += 24 * 60 * 60 * 1000;
          left = next.getNextTime(t);
        }
      }
    }
  }

  /** Fills the cache of bar times that follow the given start time */
  private void updateCache(boolean rebuildTicks, long startTime, long maxBarMillis)
  {
    // Up to 10,000 future bars, or 5,000 for fixed sizes of a day or more.
    int numBarsCache = 10000;

    if (maxBarMillis >= (24 * 60 * 60 * 1000) && barSize.isFixedSize())
      numBarsCache = 5000;

    AxisConfig chart = this.chart;
    if (chart == null)
      return;

    // A non-positive step would never advance, so 5,000 ms is used instead.
    if (maxBarMillis <= 0)
    {
      if (!barSize.isBidAsk())
      {
      }
      maxBarMillis = 5000;
    }

    TradingHours hours = instrument.getTradingHours();
    if (millisecondBars)
    {
      long[] times = new long[numBarsCache];
      int timeIndex = 0;
      long[] barIndices = this.millisTimes;
      // When not rebuilding, entries from the first one after startTime onward are kept at the
      // front, or just the last entry when none is later, and filling resumes after the last kept
      // time.
      if (!rebuildTicks && !Util.isEmptyArray(barIndices))
      {
        // We can reuse a block at the bottom if we are aligned and just add to it
        int baseIndex = 0;
        for (int j = 0; j < barIndices.length; j++)
        {
          baseIndex = j;
          if (barIndices[j] > startTime)
            break;
        }

        for (int j = baseIndex; j < barIndices.length; j++)
        {
          times[timeIndex++] = barIndices[j];
        }
        startTime = times[timeIndex - 1];
      }

      // Now add data one at at time
      long time = startTime + maxBarMillis;
      boolean etVersion = !chart.isEnabled();
      int limit = 100000, loopCount = 0;
      // One bar step at a time, skipping times outside trading hours in 5-minute jumps; the
      // 100,000 loop limit bounds the walk when little time is tradable.
      while (timeIndex < times.length && loopCount < limit)
      {
        loopCount++;
        if (!instrument.isInsideTradingHours(time + 1, etVersion)) // Weekends are not stored in block
        {
          time += 5 * 60 * 1000;
          continue;
        }
        times[timeIndex++] = time;
        time += maxBarMillis;
      }
      this.millisTimes = times;
    }
    else
    {
      int[] times = new int[numBarsCache];
      int timeIndex = 0;
      int[] barIndices = this.barIndices;
      if (!rebuildTicks && !Util.isEmptyArray(barIndices))
      {
        // We can reuse a block at the bottom if we are aligned and just add to it
        int baseIndex = 0;
        for (int j = 0; j < barIndices.length; j++)
        {
          baseIndex = j;
          if (barIndexToTime(barSize, barIndices[j]) > startTime)
            break;
        }

        for (int j = baseIndex; j < barIndices.length; j++)
        {
          times[timeIndex++] = barIndices[j];
        }
        startTime = barIndexToTime(barSize, times[timeIndex - 1]);
      }

      // Daily and larger bars follow the session start times
      if (hours != null && fixedBarMillis >= 86400000 && barSize.isFixedSize())
      {
        // Daily and longer fixed bars follow session start times in the session zone rather than
        // fixed steps.
        TimeZone tz = chart.getTimeZone2();
        if (hours.getTimeZone() != null)
          tz = hours.getTimeZone();

        DayOfWeek day = Util.getDayOfWeek(hours.getCalendar(), startTime);
        long t = Util.getStartOfDay(startTime, tz); // All hours are relative to this
        long last = Long.MIN_VALUE;
        if (!Util.isEmpty(bars))
          last = ((Bar) bars.get(bars.size() - 1)).getStartTime();
        if (timeIndex > 0)
          last = barIndexToTime(barSize, times[timeIndex - 1]);

        if (maxBarMillis == 24 * 60 * 60 * 1000)
        {
          // Walk forward a day at a time from the day after startTime; adding 2 hours before
          // snapping to start of day still reaches the next day when a day lasts 25 hours. Each
          // session start later than the last known bar is stored, so existing bars are not
          // repeated.
          day = day.nextDay();
          t = Util.getStartOfDay(t + 24 * 60 * 60 * 1000 + (2 * 60 * 60 * 1000), tz);
          int limit2 = 0;
          while (timeIndex < times.length)
          {
            DailyHours dh = hours.getHours(!chart.isEnabled(), day, t);
            if (dh != null)
            {
              long futureTime = t + dh.getStartTime1();
              if (futureTime > last)
              {
                times[timeIndex++] = timeToBarIndex(barSize, futureTime);
                last = futureTime;
              }
            }
            t = Util.getStartOfDay(t + maxBarMillis + (2 * 60 * 60 * 1000), tz);
            if (maxBarMillis == 24 * 60 * 60 * 1000)
              day = day.nextDay();
            else
              day = Util.getDayOfWeek(hours.getCalendar(), t);
            limit2++;
            if (limit2 > numBarsCache * 2)
              break;
          }
          this.barIndices = times;
          return;
        }
        else if (maxBarMillis > (24 * 60 * 60 * 1000) && maxBarMillis < (7 * 24 * 60 * 60 * 1000))
        {
          // Multi-day bars step one bar length after each session found and one day when a day has
          // no session.
          t = Util.getStartOfDay(t + maxBarMillis + (2 * 60 * 60 * 1000), tz);
          day = Util.getDayOfWeek(hours.getCalendar(), t);
          int limit2 = 0;
          while (timeIndex < times.length)
          {
            DailyHours dh = hours.getHours(!chart.isEnabled(), day, t);
            if (dh != null)
            {
              long futureTime = t + dh.getStartTime1();
              if (futureTime > last)
              {
                times[timeIndex++] = timeToBarIndex(barSize, futureTime);
                last = futureTime;
              }
              t = Util.getStartOfDay(t + maxBarMillis + (2 * 60 * 60 * 1000), tz);
              day = Util.getDayOfWeek(hours.getCalendar(), t);
            }
            else // No session on this day, move ahead by one day
            {
              t = Util.getStartOfDay(t + (1 * 24 * 60 * 60 * 1000) + (2 * 60 * 60 * 1000), tz);
              day = Util.getDayOfWeek(hours.getCalendar(), t);
            }

            limit2++;
            if (limit2 > 50000)
              break;
          }
          this.barIndices = times;
          return;
        }
        else if (maxBarMillis >= (7 * 24 * 60 * 60 * 1000))
        {
          // Weekly and longer periods are probed 4 days past one bar length, then resolved to the
          // period start by getSessionRange.
          long step = maxBarMillis + (4 * 24 * 60 * 60 * 1000);
          // Each period is probed one step past the previous start and then snapped to its start
          // by getSessionRange.
          SessionRange period = SessionTimes.getSessionRange(instrument, barSize, startTime + step, !chart.isEnabled());
          int limit2 = 0;
          while (timeIndex < times.length)
          {
            if (period.start > last)
            {
              int barIndex = timeToBarIndex(barSize, period.start);
              if (barIndex < 0)
              {
                // Index out of range, keep only the entries filled so far
                int[] temp = new int[timeIndex];
                System.arraycopy(times, 0, temp, 0, timeIndex);
                times = temp;
                break;
              }
              times[timeIndex++] = barIndex;
              last = period.start;
            }

            long old = period.start;
            period = SessionTimes.getSessionRange(instrument, barSize, period.start + step, !chart.isEnabled());
            int interval2 = 1;
            while (old == period.start) // Step ahead a day at a time until the period changes
            {
              period = SessionTimes.getSessionRange(instrument, barSize, period.start + step + interval2 * (24 * 60 * 60 * 1000L), !chart.isEnabled());
              interval2++;
            }

            limit2++;
            if (limit2 > 10000)
              break;
          }
          this.barIndices = times;
          return;
        }
        return;
      }

      // Now add data one at at time
      long time = startTime + maxBarMillis;
      boolean etVersion = !chart.isEnabled();
      int limit = 100000, loopCount = 0;
      while (timeIndex < times.length && loopCount < limit)
      {
        loopCount++;
        if (maxBarMillis < 8 * 60 * 60 * 1000) // Avoid this when updating when large bars
        {
          if (!instrument.isInsideTradingHours(time + 1, etVersion)) // Weekends are not stored in block
          {
            // Short bars skip closed time in 5-minute jumps, longer ones by a whole bar.
            if (maxBarMillis < 5 * 60 * 1000)
              time += 5 * 60 * 1000;
            else
              time += maxBarMillis;
            continue;
          }
        }

        // Stored in compact form, so the time must fall within int range of epoch.
        times[timeIndex++] = timeToBarIndex(barSize, time);

        time += maxBarMillis;
      }
      this.barIndices = times;
    }

  }

  /** Bar times before the first bar */
  private int[] getBarIndexCache()
  {
    if (barIndexCache != null && barIndexCache.length > 0)
      return barIndexCache;
    AxisConfig chart = this.chart;
    TradingHours hours = instrument.getTradingHours();
    BarSize barSize = this.barSize;
    List barList = this.bars;
    // Built only for fixed sizes up to a day with trading hours and bars; otherwise an empty array
    // is returned, which the callers treat as no cache.
    if (barSize == null || chart == null || hours == null || Util.isEmpty(barList) || !barSize.isFixedSize() || barSize.getSizeMillis() > 24 * 60 * 60 * 1000)
    {
      barIndexCache = new int[0];
      return barIndexCache;
    }

    long maxBarMillis = this.barSize.getSizeMillis();
    long t = ((Bar) barList.get(0)).getStartTime();
    if (maxBarMillis < 24 * 60 * 60 * 1000)
    {
      // Filled from the end: the last slot holds the bar one step before the first bar, each
      // earlier slot one step further back, skipping closed time for bars under 8 hours.
      t = t - maxBarMillis;
      boolean etVersion = !chart.isEnabled();
      int[] times = new int[10000];
      int index = times.length - 1;
      int limit = 1000000, loopCount = 0;
      if (maxBarMillis < 0)
        maxBarMillis = barMillis;
      if (maxBarMillis < 0)
        maxBarMillis = 60 * 1000;
      while (index >= 0 && loopCount < limit)
      {
        loopCount++;
        if (maxBarMillis < 8 * 60 * 60 * 1000) // Avoid this when updating when large bars
          if (!instrument.isInsideTradingHours(t + 1, etVersion)) // Weekends are not stored in block
          {
            t -= maxBarMillis;
            continue;
          }
        times[index--] = timeToBarIndex(barSize, t);
        t -= maxBarMillis;
      }
      barIndexCache = times;
      return barIndexCache;
    }
    else
    {
      // Daily bars: walk back over days, storing each session start earlier than the last stored
      // time.
      TimeZone tz = hours.getTimeZone() != null ? hours.getTimeZone() : chart.getTimeZone2();

      DayOfWeek day = Util.getDayOfWeek(hours.getCalendar(), t);
      long time = Util.getStartOfDay(t + (12 * 60 * 60 * 1000), tz); // Arbitrary to skip midnight problems
      long startTime = t;
      day = day.prevDay();

      // The backward step is one bar minus 2 hours before snapping to start of day, so from
      // midnight a 24-hour bar lands at 02:00 of the day before and snaps to that day.
      t = maxBarMillis - (2 * 60 * 60 * 1000);

      int[] times = new int[2000];
      int index = times.length - 1;
      int limit2 = 0;
      while (index >= 0)
      {
        DailyHours dh = hours.getHours(!chart.isEnabled(), day, time);
        if (dh != null)
        {
          long futureTime = time + dh.getStartTime1();
          if (futureTime < startTime)
          {
            times[index--] = timeToBarIndex(barSize, futureTime);
            startTime = futureTime;
          }
        }

        time = Util.getStartOfDay(time - t, tz);
        day = day.prevDay();

        limit2++;
        if (limit2 > 4000)
          break;
      }
      barIndexCache = times;
      return barIndexCache;
    }
  }

  /** Millisecond bar times before the first bar */
  private long[] getMillisTimeCache()
  {
    if (millisTimeCache != null && millisTimeCache.length > 0)
      return millisTimeCache;
    AxisConfig chart = this.chart;
    TradingHours hours = instrument.getTradingHours();
    BarSize barSize = this.barSize;
    List barList = this.bars;
    if (barSize == null || chart == null || hours == null || Util.isEmpty(barList) || !barSize.isFixedSize() || barSize.getSizeMillis() > 24 * 60 * 60 * 1000)
    {
      millisTimeCache = new long[0];
      return millisTimeCache;
    }

    // Same walk as the compact backward cache, kept in raw milliseconds.
    long maxBarMillis = this.barSize.getSizeMillis();
    if (maxBarMillis < 0)
      maxBarMillis = barMillis;
    if (maxBarMillis < 0)
      maxBarMillis = 60 * 1000;
    long t = ((Bar) barList.get(0)).getStartTime() - maxBarMillis;
    boolean etVersion = !chart.isEnabled();
    long[] times = new long[10000];
    int index = times.length - 1;
    int limit = 1000000, loopCount = 0;
    while (index >= 0 && loopCount < limit)
    {
      loopCount++;
      if (maxBarMillis < 8 * 60 * 60 * 1000) // Avoid this when updating when large bars
        if (!instrument.isInsideTradingHours(t + 1, etVersion)) // Weekends are not stored in block
        {
          t -= maxBarMillis;
          continue;
        }
      times[index--] = t;
      t -= maxBarMillis;
    }
    millisTimeCache = times;
    return millisTimeCache;
  }

  // Times are stored as seconds (intraday or variable bars) or minutes since the epoch to fit in an int
  private final static int timeToBarIndex(BarSize barSize, long time)
  {
    // E.g. a time 90,000 ms after epoch gives 90 for intraday bars, and two days after epoch gives
    // 2,880 for fixed daily bars; barIndexToTime reverses it, losing any part below a second or
    // minute.
    if (barSize.isIntraday() || !barSize.isFixedSize())
      return (int) ((time - epoch) / 1000);
    return (int) ((time - epoch) / 60000);
  }

  /**
   * Inverse of timeToBarIndex; the same bar size must be used both ways, or the unit differs by a
   * factor of 60.
   */
  private final static long barIndexToTime(BarSize barSize, int timeIndex)
  {
    if (barSize.isIntraday() || !barSize.isFixedSize())
      return (timeIndex * 1000L) + epoch;
    return (timeIndex * 60000L) + epoch;
  }

  /**
   * The shared formatter is locked while its zone is set and used, since another caller could
   * change the zone between the two steps.
   */
  private static String formatTimeOfDay(long t, TimeZone tz)
  {
    if (tz == null)
      tz = AppContext.getTimeZone();
    if (AppContext.is24Hour())
    {
      synchronized (time24Format)
      {
        time24Format.setTimeZone(tz);
        return time24Format.format(new Date(t));
      }
    }
    else
    {
      synchronized (timeAmPmFormat)
      {
        timeAmPmFormat.setTimeZone(tz);
        return timeAmPmFormat.format(new Date(t));
      }
    }
  }

  /**
   * Seconds variant of formatTimeOfDay, with the same locking and zone fallback.
   */
  private static String formatTimeOfDaySeconds(long t, TimeZone tz)
  {
    if (tz == null)
      tz = AppContext.getTimeZone();
    if (AppContext.is24Hour())
    {
      synchronized (time24SecondsFormat)
      {
        time24SecondsFormat.setTimeZone(tz);
        return time24SecondsFormat.format(new Date(t));
      }
    }
    else
    {
      synchronized (timeSecondsAmPmFormat)
      {
        timeSecondsAmPmFormat.setTimeZone(tz);
        return timeSecondsAmPmFormat.format(new Date(t));
      }
    }
  }

}
