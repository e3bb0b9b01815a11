/*
 * Builds time and value axes on a stub AxisConfig that fixes the panel width at 600, the crosshair
 * point and the instrument's Ticker, and feeds them synthetic bars cut along ES session ranges.
 * The tests check that time and pixel map both ways, including the cached slot times before the
 * first bar and after the last. They also check that labels fit without overlapping, that prices
 * round to the tick, and that painting leaves the expected colours. paint and count draw on a
 * JavaFX canvas and read its pixels back; ChartTest uses them too.
 */
package com.melsanex.platform.ui.draw2.graph;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.SessionTimes;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import org.junit.jupiter.api.Test;

/** The chart's axes: time and value mapping, labels, scaling and painting, without a chart around them. */
class AxesTest
{
  static final MWInstrument ES = MWInstrument.get("ES");
  /**
   * 10:00 on Monday 2 March 2026 in Chicago, a time inside ES trading hours, where the bars start.
   */
  static final long MONDAY = ZonedDateTime.parse("2026-03-02T10:00:00-06:00[America/Chicago]").toInstant().toEpochMilli();

  /**
   * The record components are named like Bar's getters, so their accessors implement the
   * interface. Open is the low and close the high, so every bar closes up.
   */
  record TestBar(long getStartTime, long getEndTime, float getHigh, float getLow, BarSize getBarSize) implements Bar
  {
    public float getOpen() { return getLow; }
    public float getClose() { return getHigh; }
    public long getVolume() { return 1; }
    public boolean isComplete() { return true; }
  }

  /** A chart context of an instrument in extended hours, its pointer at the given point */
  static AxisConfig config(MWInstrument inst, BarSize size, Point2D pointer)
  {
    Ticker ticker = new Ticker(inst);
    AxisConfig c = new AxisConfig(null, null) {
      public Ticker getTicker() { return ticker; }
      public double getPanelWidth() { return 600; }
      public Point2D getCrosshairPoint() { return pointer; }
    };
    c.setBarSize(size);
    // The label size is the width of one bar in pixels: six here, so ten bars span 60 px.
    c.setLabelSize(6);
    c.setEnabled(false);
    return c;
  }

  /** n bars of the size from the session period that holds the time; tick bars last 20 to 60 seconds */
  static List<Bar> bars(BarSize size, long time, int n)
  {
    List<Bar> list = new ArrayList<>();
    while (list.size() < n)
    {
      // A time-based bar takes the whole session range that holds the time; tick bars get lengths
      // that cycle through 20, 30, 40, 50 and 60 seconds.
      var r = size.isTimeBased() ? SessionTimes.getSessionRange(ES, size, time, true) : null;
      long start = r != null ? r.start : time, end = r != null ? r.end : time + 20000 + list.size() % 5 * 10000;
      // Empty ranges are skipped. Highs cycle from 5001 to 5007 and lows from 4999 down to 4997,
      // and the next search starts 1 ms after this bar's end.
      if (end > start) list.add(new TestBar(start, end, 5001 + list.size() % 7, 4999 - list.size() % 3, size));
      time = end + 1;
    }
    return list;
  }

  static TimeAxis axis(BarSize size, List<Bar> bars, Point2D pointer)
  {
    TimeAxis a = new TimeAxis(config(ES, size, pointer));
    // The axis strip starts at y = 300, under a 300 px plot, and is as tall as the axis needs.
    a.setBounds(new Rectangle2D.Double(0, 300, 600, a.getPlotHeight()));
    // The last 80 bars are in view, ending at the last bar, with no pixel offset.
    a.updateBars(bars, bars.size() - 80, bars.size() - 1, 0);
    return a;
  }

  /**
   * timeToX and xToTime must invert each other exactly, to the millisecond.
   */
  static void assertRoundTrip(TimeAxis a, long time) { assertEquals(time, a.xToTime(a.timeToX(time)), "" + time); }

  @Test
  void minuteBarsMapBothWaysIncludingPastAndFutureSlots()
  {
    List<Bar> bars = bars(BarSize.minute(5), MONDAY, 300);
    TimeAxis a = axis(BarSize.minute(5), bars, new Point2D.Double(-1, -1));
    assertEquals(0, a.timeToX(bars.get(220).getStartTime()));
    // Bars 220 and 230 sit 60 px apart: ten bars of 6 px.
    assertEquals(60, a.timeToX(bars.get(230).getStartTime()));
    a.context.setLabelSize(7);
    a.updateBars(bars, 200, bars.size() - 1, 0);
    // A five-minute bar of 300 s over 7 px gives about 42.86 seconds per pixel.
    assertEquals(300 / 7.0, a.getSecondsPerPixel(), 1e-9);
    for (Bar b : bars) assertRoundTrip(a, b.getStartTime());
    assertTrue(a.pastTimes.length > 1000 && a.futureTimes.length > 1000);
    // The last past slot lies before the first bar, and none is at or before the epoch.
    assertTrue(a.pastTimes[a.pastTimes.length-1] < bars.getFirst().getStartTime() && a.pastTimes[0] > 0);
    for (int i : new int[] {0, 500, a.pastTimes.length-1}) assertRoundTrip(a, a.pastTimes[i]);
    // 450 000 ms is one and a half five-minute bars before the earliest cached slot, beyond the
    // cache.
    assertRoundTrip(a, a.pastTimes[0] - 450000L);
    for (int i : new int[] {0, 500, a.futureTimes.length-1}) {
      assertRoundTrip(a, a.futureTimes[i]);
      // One millisecond past each slot's start must be trading time, so no future slot falls in
      // the daily break.
      assertTrue(ES.isInsideTradingHours(a.futureTimes[i] + 1, true));
    }
    // A slot's middle lies halfway between its columns, and times past the cache step by bars
    long mid = (a.futureTimes[10] + a.futureTimes[11]) / 2;
    assertEquals((a.timeToX(a.futureTimes[10]) + a.timeToX(a.futureTimes[11])) / 2, a.timeToX(mid), 1e-9);
    // Half a bar (150 000 ms) and three bars (900 000 ms) past the last cached slot must still map
    // back exactly.
    assertRoundTrip(a, a.futureTimes[a.futureTimes.length-1] + 150000L);
    assertRoundTrip(a, a.futureTimes[a.futureTimes.length-1] + 3 * 300000L);
    // The daily break is stepped over, not a week of slots
    assertTrue(a.futureTimes[500] - a.futureTimes[0] < 3 * 86400000L);
    // A new visible range keeps the bars
    a.setVisibleRange(250, 279);
    // The visible range 250..279 moves bar 250 to x 0, but the axis keeps all 300 bars.
    assertEquals(300, a.getBars().size());
    assertEquals(0, a.timeToX(bars.get(250).getStartTime()));
  }

  @Test
  void timeAxis2MapsTheBreakAfterTheLastBarTimesPastItsCacheAndColumnEdges()
  {
    // 72 five-minute bars from Monday 10:00 end at the 16:00 break; from bar 12 on in view, 6 px each
    List<Bar> bars = bars(BarSize.minute(5), MONDAY, 72);
    // TimeAxis2 takes the instrument and bar size directly, and gets its width both before the
    // bars and again through resize.
    TimeAxis2 a = new TimeAxis2(config(ES, BarSize.minute(5), null), ES, BarSize.minute(5));
    a.setWidth(800);
    a.setBars(bars, 12, 71);
    a.resize(800);
    // gap lies 30 minutes into the break after the last bar.
    long end = bars.getLast().getEndTime(), gap = end + 30 * 60000L, far = end + 200 * 86400000L + 3600000L;
    // A time in the break after the last bar stands at that bar's end, the next session's first slot at 17:00
    assertEquals(a.pixelForTime(end), a.pixelForTime(gap));
    assertEquals(end + 3600000L, a.timeForPixel(a.pixelForTime(gap)));
    // far is 200 days and an hour past the last bar, well beyond the cached slots, and must still
    // round-trip.
    assertEquals(far, a.timeForPixel(a.pixelForTime(far)));
    // Bar 12's column is x 2 to 7, after the 2 px padding
    assertEquals(12, a.barIndexForPixel(7));
    // A pixel left of the padding gives the bar before the first one in view, not a clamped index.
    assertEquals(11, a.barIndexForPixel(-1));
  }

  @Test
  void dailyBarsGetSessionStartSlotsBothWays()
  {
    BarSize day = BarSize.day(1);
    List<Bar> bars = bars(day, MONDAY, 120);
    TimeAxis a = axis(day, bars, new Point2D.Double(-1, -1));
    assertTrue(a.futureTimes.length > 100 && a.pastTimes.length > 100);
    for (long[] slots : new long[][] {a.pastTimes, a.futureTimes})
      for (int i = 0; i < slots.length; i++) {
        // Every slot must be the start of its own session range, and the slots strictly increase
        // in both arrays.
        assertEquals(SessionTimes.getSessionRange(ES, day, slots[i], true).start, slots[i]);
        if (i > 0) assertTrue(slots[i] > slots[i-1]);
      }
    assertTrue(a.pastTimes[a.pastTimes.length-1] < bars.getFirst().getStartTime());
    assertTrue(a.futureTimes[0] > bars.getLast().getStartTime());
    assertRoundTrip(a, a.futureTimes[5]);
    assertRoundTrip(a, a.pastTimes[a.pastTimes.length-3]);
    assertRoundTrip(a, bars.get(100).getStartTime());
  }

  @Test
  void tickBarsMapBothWays()
  {
    BarSize ticks = BarSize.fromKey("TICK:100");
    List<Bar> bars = bars(ticks, MONDAY, 201);
    TimeAxis a = axis(ticks, bars, new Point2D.Double(-1, -1));
    // Bars 100 to 200 include 21 bars to the left of the 80 in view, and these must round-trip as
    // well.
    for (Bar b : bars.subList(100, 201)) assertRoundTrip(a, b.getStartTime());
    // Future slots are spaced by one and a half average bars
    assertEquals(60000, a.getBarMillis(), 200);
    assertEquals(a.getBarMillis(), a.futureTimes[1] - a.futureTimes[0]);
    assertRoundTrip(a, a.futureTimes[3]);
  }

  @Test
  void timeLabelsFitTheBarSize()
  {
    TimeAxis minutes = axis(BarSize.minute(5), bars(BarSize.minute(5), MONDAY, 300), new Point2D.Double(-1, -1));
    TimeAxis days = axis(BarSize.day(1), bars(BarSize.day(1), MONDAY, 300), new Point2D.Double(-1, -1));
    for (TimeAxis a : List.of(minutes, days)) {
      assertFalse(a.ticks.isEmpty());
      // Each label starts no earlier than the previous one ends, with 1e-9 px allowed for
      // rounding.
      for (int i = 1; i < a.ticks.size(); i++) assertTrue(a.ticks.get(i).left >= a.ticks.get(i-1).right - 1e-9);
    }
    // Minute bars show clock times; daily bars show a year, a month abbreviation or a two-part
    // date.
    assertTrue(minutes.ticks.stream().anyMatch(t -> t.label.matches("\\d{1,2}:\\d\\d")));
    assertTrue(days.ticks.stream().allMatch(t -> t.label.matches("\\d{4}|[A-Z][a-z]{2}|\\d\\d/\\d\\d")));
    assertTrue(days.formatLabel(MONDAY).matches("\\d\\d/\\d\\d(/\\d{4})?|\\d\\d-\\d\\d-\\d{4}"));
    assertEquals("03-02 11:00", minutes.formatLabel(MONDAY));
  }

  @Test
  void valuesMapBothWaysWithNiceIntervalsAndLabels()
  {
    VerticalAxis v = new VerticalAxis(config(ES, BarSize.minute(5), null));
    v.setHeight(400);
    v.setRange(0, 100);
    v.setTopMargin(10);
    v.setBottomMargin(10);
    for (double x : new double[] {0, 12.5, 100}) assertEquals(x, v.yToValue(v.valueToY(x)), 1e-9);
    v.setHeight(200);  // a new height keeps both ways in step
    assertEquals(12.5, v.yToValue(v.valueToY(12.5)), 1e-9);
    v.setHeight(400);
    // For a 0..100 range on 400 px, calcInterval gives a label step of 5 in valueX and half of it,
    // 2.5, in valueY.
    ValuePoint ai = v.calcInterval(0, 100);
    assertEquals(5, ai.valueX);
    assertEquals(2.5, ai.valueY);
    v.layout();
    for (Object o : v.labels) {
      SortableTextLabel l = (SortableTextLabel)o;
      // A label's value holds its y position, so mapping it back must give the printed number, a
      // multiple of the step 5.
      assertEquals(Double.parseDouble(l.text), v.yToValue(l.value), 1e-9);
      assertEquals(0, Double.parseDouble(l.text) % 5);
    }
    assertTrue(v.labels.size() >= 10);
    v.setAbbreviated(true);
    // Abbreviated values keep one decimal, with T, B, M or K from trillions down to thousands;
    // 12.5 stays as it is.
    assertEquals(List.of("2.6T", "3.4B", "1.5M", "-25.0K", "12.5"),
      List.of(v.formatValue(2.6e12), v.formatValue(3.4e9), v.formatValue(1.5e6), v.formatValue(-25000), v.formatValue(12.5)));
  }

  @Test
  void priceAxisRoundsToTheTickAndFollowsTheScaling()
  {
    AxisConfig c = config(ES, BarSize.minute(5), new Point2D.Double(-1, -1));
    InstrumentPriceAxis p = new InstrumentPriceAxis(c);
    // ES moves in steps of 0.25. 5000.13 is 0.12 from 5000.25 and 0.13 from 5000, so it rounds up;
    // the minor tick is half a tick, 0.125.
    assertEquals(5000.25, p.roundToTick(5000.13));
    assertEquals(5000.125, p.roundToMinorTick(5000.13));
    assertEquals("5000.25", p.formatValue(5000.25));
    assertEquals("5000.125", p.formatTickValue(5000.125));
    p.setHeight(400);
    p.setRange(4980, 5030);
    assertEquals(0, p.calcInterval(4980, 5030).valueX % 0.25);
    // The short format keeps two decimals, as in 1.23M, unlike the one decimal of abbreviated axis
    // values.
    assertEquals("1.23M", new ShortAxisValueFormat(c).formatValue(1234567));
    // A tick size missing from the step table lays out with the decimal steps
    MWInstrument half = new MWInstrument("X", "x", "FUTURE", 0.5, 1, ES.getTradingHours(), false, false);
    InstrumentPriceAxis h = new InstrumentPriceAxis(c, half);
    h.setHeight(400);
    h.setRange(100, 200);
    // The interval still lands on a multiple of the instrument's 0.5 step.
    assertEquals(0, h.calcInterval(100, 200).valueX % 0.5);

    // in percent-change mode prices round to five decimals and show three
    c.setBarType(com.melsanex.platform.common.Enums.BarType.PERCENT_CHANGE);
    InstrumentPriceAxis l = new InstrumentPriceAxis(c);
    // 1.234567 rounds to five decimals, giving 1.23457, while 1.2346 is shown with three as 1.235.
    assertEquals(1.23457, l.roundToTick(1.234567));
    assertEquals("1.235", l.formatValue(1.2346));
  }

  /** Paints on a transparent JavaFX canvas and returns its pixels as ARGB rows */
  static int[][] paint(int w, int h, Consumer<FXGraphics2D> painter) throws Exception
  {
    // Platform.startup throws IllegalStateException once the JavaFX toolkit is running, so later
    // calls ignore it and use the running toolkit.
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}
    CompletableFuture<int[][]> result = new CompletableFuture<>();
    // Drawing and the snapshot run on the JavaFX application thread. The future carries the pixels
    // or the failure back, and get waits at most 30 seconds.
    Platform.runLater(() -> {
      try {
        Canvas canvas = new Canvas(w, h);
        painter.accept(new FXGraphics2D(canvas.getGraphicsContext2D()));
        SnapshotParameters sp = new SnapshotParameters();
        // A transparent fill leaves unpainted pixels with alpha 0, which count skips.
        sp.setFill(javafx.scene.paint.Color.TRANSPARENT);
        PixelReader r = canvas.snapshot(sp, null).getPixelReader();
        int[][] argb = new int[h][w];
        // Rows come first: argb[y][x].
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) argb[y][x] = r.getArgb(x, y);
        result.complete(argb);
      } catch (Throwable e) { result.completeExceptionally(e); }
    });
    return result.get(30, TimeUnit.SECONDS);
  }

  /** The painted pixels in the rectangle x0..x1, y0..y1 (ends excluded) near the color, or of any color for null */
  static int count(int[][] img, int x0, int y0, int x1, int y1, Color c)
  {
    int n = 0;
    for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
      // A pixel matches when its summed channel distance is under 12; for example, (64, 63, 62)
      // against (60, 60, 60) differs by 9 and counts.
      Color p = new Color(img[y][x], true);
      if (p.getAlpha() > 0 && (c == null || Math.abs(p.getRed()-c.getRed()) + Math.abs(p.getGreen()-c.getGreen()) + Math.abs(p.getBlue()-c.getBlue()) < 12)) n++;
    }
    return n;
  }

  @Test
  void timeAxisPaintsItsLineLabelsAndCrosshairTime() throws Exception
  {
    TimeAxis a = axis(BarSize.minute(5), bars(BarSize.minute(5), MONDAY, 300), new Point2D.Double(300, 100));
    int[][] img = paint(600, 330, a::paint);
    var theme = a.context.getChartTheme();
    // Rows 299 and 300 hold the axis line at the top of the strip, which starts at y 300; labels
    // lie from row 306 down.
    assertTrue(count(img, 0, 299, 600, 301, theme.AXIS_LINE) > 500);
    assertTrue(count(img, 0, 306, 600, 330, theme.AXIS_TEXT) > 50);
    assertTrue(a.hasIndicatorLine("__CROSSHAIR__"));
    // The crosshair label is sought in the 60 px around the pointer's x of 300.
    assertTrue(count(img, 270, 300, 330, 330, theme.getCrossHairInd().getLabelColor()) > 100);
    // The regular session's opening line crosses the plot
    int[][] grid = paint(600, 300, g -> a.paintGridLines(g, new Rectangle2D.Double(0, 0, 600, 300)));
    // Grid lines drawn into a 600 × 300 plot must include the session-start line colour from the
    // chart's time-axis settings.
    assertTrue(count(grid, 0, 0, 600, 300, a.context.getTimeAxisSettings().getSodEthLines().getColor()) > 50);
  }

  @Test
  void valueAxisPaintsItsLineLabelsAndIndicator() throws Exception
  {
    AxisConfig c = config(ES, BarSize.minute(5), new Point2D.Double(-1, -1));
    InstrumentPriceAxis p = new InstrumentPriceAxis(c);
    p.setHeight(330);
    p.setRange(4980, 5030);
    p.layout();
    IndicatorInfo last = c.getChartSettings().getIndicators().getAll().getFirst();
    // The chart's first indicator supplies the colours for a line named last at 5000.
    p.setLine("last", 5000.0, last);
    int y = (int)p.valueToY(5000);
    // The plot spans x 0..540 and the axis x 540..600. So the axis line is sought at x 539..540,
    // the indicator line across the plot, and its label on the axis within 5 px of its y.
    int[][] img = paint(600, 330, g -> p.paint(g, new Rectangle2D.Double(0, 0, 540, 330), null, new Rectangle2D.Double(540, 0, 60, 330)));
    assertTrue(count(img, 539, 0, 541, 330, c.getChartTheme().AXIS_LINE) > 300);
    assertTrue(count(img, 0, y-1, 540, y+2, last.getLineColor()) > 100);
    assertTrue(count(img, 545, y-5, 600, y+5, last.getLabelColor()) > 100);
    // Any painted pixel above the indicator label on the axis counts, to show that price labels
    // are drawn.
    assertTrue(count(img, 548, 0, 600, y-10, null) > 200);
  }
}
