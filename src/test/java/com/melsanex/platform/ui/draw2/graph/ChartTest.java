/*
 * Builds CompositeGraph charts on ES's primary analysis from ten days of synthetic ticks, which
 * are written into a temporary work directory before each test. Each test waits until the first
 * bars are loaded, then drives the chart through its calls and checks its axes, panes, data
 * requests and painted pixels. Pixels come from AxesTest.paint and are judged in coarse colour
 * classes rather than exact values. Every chart made by chart() is destroyed and the primary model
 * closed after each test.
 */
package com.melsanex.platform.ui.draw2.graph;

import static org.junit.jupiter.api.Assertions.*;

import analysis.model.AnalysisModel;
import analysis.model.AnalysisModelDirectory;
import analysis.model.CompositePriceModel;
import analysis.model.FigureModel;
import analysis.model.StudyModel;
import app.bars.BarLoader;
import app.bars.DataRequest;
import app.bars.TickListener;
import app.ui.CandleBarItem;
import app.ui.DefaultSeries;
import app.ui.Figure;
import bars.TradeTick;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.common.Enums.TimeSpan;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.service.srvc.Service;
import figures.OhlcBarItem;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chart built as the start builds it: ES's primary analysis, 5-minute bars from the tick-file feed, drawn on a JavaFX canvas. */
class ChartTest
{
  static final MWInstrument ES = MWInstrument.get("ES");
  static final long DAY = 86400000L;
  @TempDir Path dir;
  /**
   * Charts made by chart(), kept so that close() can destroy them even when a test fails.
   */
  final List<CompositeGraph> charts = new ArrayList<>();

  /** Ticks 20 s apart over the last ten days, the price walking in quarter points */
  @BeforeEach
  void ticks() throws Exception
  {
    // The feed reads data/ES.csv under this directory, so the property must be set before a chart
    // is built.
    System.setProperty("melsanex.workdir", dir.toString());
    Files.createDirectories(dir.resolve("data"));
    StringBuilder s = new StringBuilder();
    // A fixed seed gives the same price walk on each run, though the tick times move with the
    // clock.
    Random r = new Random(1);
    double p = 6000;
    // Prices step by -2 to +2 quarter points and sizes run from 1 to 5. Ten days at 20 s make 43
    // 200 lines of time, price and size.
    for (long t = System.currentTimeMillis() - 10 * DAY; t < System.currentTimeMillis(); t += 20000)
      s.append(t).append(',').append(p += (r.nextInt(5) - 2) * 0.25).append(',').append(1 + r.nextInt(5)).append('\n');
    Files.writeString(dir.resolve("data/ES.csv"), s);
  }

  @AfterEach
  void close()
  {
    charts.forEach(CompositeGraph::destroy);
    // Closes ES's primary analysis by its directory key once the charts built on it are gone.
    AnalysisModelDirectory.closeModel("ES:Primary Analysis");
  }

  CompositeGraph chart(BarSize size, Map settings, int w, int h) throws Exception
  {
    // null settings give the default layout, and the chart has no size until onResize. Loading
    // counts as finished only when bars are in, the data set is idle and the loading overlay is
    // off.
    CompositeGraph g = new CompositeGraph(AnalysisModelDirectory.getPrimaryModel(ES), null, size, settings);
    charts.add(g);
    g.onResize(w, h);
    await(() -> !g.getTimeAxis().getBars().isEmpty() && !g.dataSet.isLoading() && !g.showLoading);
    return g;
  }

  static void await(BooleanSupplier done) throws InterruptedException
  {
    // Polls every 20 ms and fails with "timed out" after 15 seconds.
    for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }

  /** A VOLUME study pane for the analysis, with the given id */
  static FigureModel volume(long id, String label)
  {
    // Map.of gives immutable maps, so each is copied into a HashMap before a model receives it.
    Map f = new HashMap(Map.of("t", "S", "id", "" + id, "vendor", "com.melsanex", "study", "VOLUME", "label", label));
    // The pane model holds the study figure under figures, with the same id.
    return new FigureModel(new HashMap(Map.of("type", "S", "id", id, "figures", List.of(f))));
  }

  static MouseEvent mouse(Rectangle2D at)
  {
    // A primary click at the rectangle's centre, with the primary-button-down flag set and the
    // screen position left at 0.
    return new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getCenterX(), at.getCenterY(), 0, 0, MouseButton.PRIMARY, 1,
      false, false, false, false, true, false, false, false, false, false, null);
  }

  /** Pixels of the picture in the rectangle that are green (up bars), red (down bars) or light gray */
  static int[] colors(int[][] img, Rectangle2D r)
  {
    int[] n = new int[3];
    for (int y = (int)r.getY(); y < r.getMaxY(); y++) for (int x = (int)r.getX(); x < r.getMaxX(); x++)
    {
      // The alpha is dropped here, so transparent pixels read as black and fall into no class.
      Color c = new Color(img[y][x]);
      // Green needs G above R by more than 40. Red needs R above both other channels by more than
      // 60. Gray needs R above 120 with the other channels within 20 of it, as in (200, 200, 205).
      if (c.getGreen() > c.getRed() + 40 && c.getGreen() >= c.getBlue()) n[0]++;
      else if (c.getRed() > c.getGreen() + 60 && c.getRed() > c.getBlue() + 60) n[1]++;
      else if (c.getRed() > 120 && Math.abs(c.getRed() - c.getBlue()) < 20 && Math.abs(c.getRed() - c.getGreen()) < 20) n[2]++;
    }
    return n;
  }

  /** The chart drawn on a canvas: its up and down bar pixels in the price pane */
  static int[] drawnBars(CompositeGraph g) throws Exception
  {
    // getSize gives the price pane's plot rectangle, so only pixels inside it are counted, not the
    // axes.
    return colors(AxesTest.paint(800, 600, g::draw), g.getMainGraph().getSize());
  }

  @Test
  void drawsEachBarTypeWithAxesSymbolAndWatermark() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    PriceGraph pg = g.getMainGraph();
    AtomicInteger redraws = new AtomicInteger();
    // Counts redraw notices, so the test can see the live tick at the end reach the chart.
    g.getUpdateListeners().add((Runnable)redraws::incrementAndGet);
    for (BarType type : new BarType[] {BarType.OHLC, BarType.HLC, BarType.PERCENT_CHANGE, BarType.CANDLESTICK, BarType.LINE})
    {
      g.context.setBarType(type);
      // Old bar items are dropped so that refresh builds items of the new type.
      pg.clearItems();
      g.refresh();
      int[][] img = AxesTest.paint(800, 600, g::draw);
      // The price axis is the strip from 2 px right of the plot to the 800 px edge.
      Rectangle2D plot = pg.getSize(), axis = new Rectangle2D.Double(plot.getMaxX() + 2, 0, 800 - plot.getMaxX() - 2, plot.getHeight());
      int[] bars = colors(img, plot);
      // A line type draws a path instead of items and leaves mostly gray pixels.
      if (type.isLine()) assertTrue(pg.items.isEmpty() && bars[2] > 200 && !pg.path.getBounds2D().isEmpty(), type.toString());
      else
      {
        assertEquals(pg.getVisibleBars().size(), pg.items.size(), type.toString());
        // OHLC and HLC use bar items; the other types use candles.
        assertEquals(type.isBar() ? OhlcBarItem.class : CandleBarItem.class, pg.items.getFirst().getClass());
        assertTrue(bars[0] > 50 && bars[1] > 50, type + " up and down bars");
      }
      // Percent bars are measured from the first visible bar, so the range holds 0 and stays under
      // 5 percent for this walk.
      if (type == BarType.PERCENT_CHANGE) assertTrue(pg.getValueAxis().getMinValue() <= 0 && pg.getValueAxis().getMaxValue() >= 0 && pg.getValueAxis().getMaxValue() < 5, "percent bars around 0");
      assertTrue(colors(img, axis)[2] > 50, "price labels");
      // Time labels are sought in a 20 px band starting 2 px below the time axis's top.
      assertTrue(colors(img, new Rectangle2D.Double(0, g.getTimeAxis().getBounds().getY() + 2, plot.getMaxX(), 20))[2] > 50, "time labels");
      assertTrue(colors(img, new Rectangle2D.Double(8, 8, 30, 20))[2] > 20, "symbol label");
      // The watermark box is dark gray (60, 60, 60) near the bottom-left corner.
      assertTrue(AxesTest.count(img, 6, 540, 100, 575, new Color(60, 60, 60)) > 500, "watermark box");
    }
    LiveTicker.get(ES).onTick(new TradeTick(System.currentTimeMillis(), 6000, 1, 0, 0));
    // A live tick must cause at least one redraw notice.
    await(() -> redraws.get() > 0);
  }

  @Test
  void percentChangeBarsFollowTheFirstVisibleBar() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    // A copy of the price bars taken before percent mode, because the loader's output bars then
    // hold percentages.
    List<Bar> prices = List.copyOf(g.dataSet.getPrimaryLoader().getOutputBars());
    g.context.setBarType(BarType.PERCENT_CHANGE);
    // Dragging 300 px to the right brings earlier bars into view, so the base bar changes.
    g.dragBy(new Point2D.Double(300, 0)).get();
    int first = g.getTimeAxis().getFirstVisibleIndex(), last = g.getTimeAxis().getLastVisibleIndex();
    List<Bar> shown = g.dataSet.getPrimaryLoader().getOutputBars();
    float base = prices.get(first).getClose();
    assertEquals(0, shown.get(first).getClose());
    // For example, a base close of 6000 and a last close of 6003 give 3 × 100 / 6000 = 0.05.
    assertEquals((prices.get(last).getClose() - base) * 100 / base, shown.get(last).getClose(), 1e-4);
  }

  @Test
  void dragsScrollsZoomsAndLoadsHistoryAtTheLeftEdge() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    TimeAxis ta = g.getTimeAxis();
    int first = ta.getFirstVisibleIndex();
    double offset = ta.getOffset();
    int[][] before = AxesTest.paint(800, 600, g::draw);
    g.dragBy(new Point2D.Double(25, 0)).get();
    assertFalse(java.util.Arrays.deepEquals(before, AxesTest.paint(800, 600, g::draw)), "the drawn bars moved");
    // 25 px plus the offset, in 12 px bars: whole bars move the window, the rest is the new offset
    assertEquals(first - (int)((25 + offset) / 12), ta.getFirstVisibleIndex());
    assertEquals((25 + offset) % 12, ta.getOffset(), 1e-9);
    int loaded = ta.getBars().size();
    // At most 20 drags of 600 px; the loop stops as soon as loading at the left edge has added
    // bars.
    for (int i = 0; i < 20 && ta.getBars().size() == loaded; i++) g.dragBy(new Point2D.Double(600, 0)).get();
    assertTrue(ta.getBars().size() > loaded, "more history at the left edge");

    long target = ((Bar)ta.getBars().get(ta.getBars().size() - 40)).getStartTime();
    // Once scrollTo's future is done, the target bar is the current bar.
    g.scrollTo(target).get();
    assertEquals(target, ta.getCurrentBar().getStartTime());
    long zoomed = ((Bar)ta.getBars().get(ta.getBars().size() - 100)).getStartTime();
    // The arguments are the new bar width 6, the index of the current bar and an offset of 0.
    g.setVisibleRange(6, ta.getBars().size() - 100, 0).get();
    assertEquals(6, g.context.getLabelSize());
    assertEquals(zoomed, ta.getCurrentBar().getStartTime());
    g.showLatestBars();
    // showLatestBars brings the view back to the last bar.
    assertTrue(ta.isAtEnd());
  }

  @Test
  void dragsBeforeTheStartOfHistoryByWholeBars() throws Exception
  {
    // The session's last hour: twelve bars, fewer than the window holds, so it starts before the first bar
    List<String> lines = Files.readAllLines(dir.resolve("data/ES.csv")).stream().filter(l -> ES.isInsideTradingHours(Long.parseLong(l.split(",")[0]), false)).toList();
    // The last 180 regular-hours ticks, 20 s apart, cover 3600 s.
    Files.write(dir.resolve("data/ES.csv"), lines.subList(lines.size() - 180, lines.size()));
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    TimeAxis ta = g.getTimeAxis();
    int first = ta.getFirstVisibleIndex();
    // For example, an offset of 4 gives px = 33, so the first visible index rises by two and the
    // new offset is 12 - 9 = 3.
    double px = 25 + 12 - ta.getOffset();
    // The window starts before bar 0 because twelve bars fill less than the pane.
    assertTrue(first < 0);
    g.dragBy(new Point2D.Double(-25, 0)).get();
    assertEquals(first + (int)(px / 12), ta.getFirstVisibleIndex());
    assertEquals(12 - px % 12, ta.getOffset(), 1e-9);
  }

  /** A series on the pane that reads count bars of the size from start */
  static class Needs extends DefaultSeries
  {
    final BarSize size;
    final int count;
    final long start;

    Needs(Graph pane, BarSize size, int count, long start)
    {
      // The VOLUME study model gives DefaultSeries a model; the overrides below decide the bar
      // size, instrument, count and start that the series asks for.
      super(new StudyModel(new HashMap(Map.of("t", "S", "id", "9", "vendor", "com.melsanex", "study", "VOLUME"))), pane);
      this.size = size;
      this.count = count;
      this.start = start;
    }

    public List getSizes() { return List.of(size); }
    public List getInstruments() { return List.of(ES); }
    public int getBarCount(BarSize s) { return count; }
    public long getStartTime() { return start; }
  }

  @Test
  void seriesOfOneBarSizeAskForTheMostBarsFromTheEarliestStart() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    PriceGraph pg = g.getMainGraph();
    long start = ((Bar)g.getTimeAxis().getBars().getFirst()).getStartTime();
    pg.plotFigures.add(new Needs(pg, BarSize.minute(15), 100, -1));
    // Two 15-minute series: one with start -1, one starting from the first loaded bar.
    pg.plotFigures.add(new Needs(pg, BarSize.minute(15), 200, start));
    assertTrue(g.updateDataRequests());
    DataRequest r = g.dataSet.getRequest(BarSize.minute(15), ES);
    // The request takes the larger count, 200, and the start given by the second series; -1 does
    // not pull it earlier.
    assertEquals(200, r.getBarCount());
    assertEquals(start, r.getStartTime());

    int count = g.dataSet.getPrimaryLoader().getRequest().getBarCount() + 100;
    // A 5-minute series that needs 100 more bars than the primary request and one more day of
    // history widens that request through applySettings.
    g.applySettings(new Needs(pg, BarSize.minute(5), count, start - DAY));
    r = g.dataSet.getRequest(BarSize.minute(5), ES);
    assertEquals(count, r.getBarCount());
    assertEquals(start - DAY, r.getStartTime());
  }

  @Test
  void showsATimeSpanAndChangesTheBarSize() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    long now = System.currentTimeMillis();
    g.setRange2(TimeSpan.ONE_WEEK).get();
    // The window is laid out in bars narrower than the 12 px they had
    await(() -> g.context.getLabelSize() < 12 && !g.busy && !g.dataSet.isLoading());
    // The test expects the week to be shown in 15-minute bars.
    assertEquals(BarSize.minute(15), g.context.getBarSize());
    long firstShown = g.getTimeAxis().getBar(g.getTimeAxis().getFirstVisibleIndex()).getStartTime();
    // The first visible bar lies four to eight days back, which allows for weekends within the
    // data's ten days.
    assertTrue(firstShown >= now - 8 * DAY && firstShown <= now - 4 * DAY, "a week shown");
    assertTrue(drawnBars(g)[0] > 50);

    g.context.getBarSizeProperty().set(BarSize.minute(30));
    // Setting the bar size property alone reloads the chart; the wait ends when the last bar is a
    // 30-minute one.
    await(() -> ((Bar)g.getTimeAxis().getBars().getLast()).getBarSize().equals(BarSize.minute(30)));
    assertEquals(BarSize.minute(30), g.dataSet.getPrimaryLoader().getRequest().getBarSize());
    assertTrue(drawnBars(g)[0] > 50);
  }

  @Test
  void stacksGroupsReordersAndMovesStudyPanes() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    AnalysisModel model = g.getSource();
    model.addModel(volume(7, "Vol A"), false);
    model.addModel(volume(8, "Vol B"), null);
    // The two VOLUME panes follow the price pane in the order they were added.
    StudyGraph a = (StudyGraph)g.getGraphs().get(1), b = (StudyGraph)g.getGraphs().get(2);
    assertEquals("Vol B", b.getFigure().getDisplayName());
    int[][] img = AxesTest.paint(800, 600, g::draw);
    // The first study pane starts right where the price pane ends.
    assertEquals(g.getMainGraph().getBounds().getMaxY(), a.getBounds().getY());
    int[] volumes = colors(img, a.getSize());
    assertTrue(volumes[0] + volumes[1] > 500, "volume columns");

    g.context.setGroupStudies(true);
    // Grouping takes effect after notifyUpdate and a paint, which lays out the tab strip.
    g.notifyUpdate(true, true);
    AxesTest.paint(800, 600, g::draw);
    StudyGroup group = g.studyGroup;
    assertEquals(List.of(a, b), group._visible.stream().map(t -> ((StudyTab)t).study).toList());
    // Clicking the second tab selects its pane.
    group.onMouseClicked(mouse(((StudyTab)group._visible.get(1)).bounds));
    assertSame(b, group.getSelectedStudy());
    Rectangle2D tabA = ((StudyTab)group._visible.get(0)).bounds, tabB = ((StudyTab)group._visible.get(1)).bounds;
    group.startDrag(new Point2D.Double(tabA.getCenterX(), tabA.getCenterY()));
    group.updateDrag(new Point2D.Double(tabB.getMaxX() - 2, tabB.getCenterY()));
    // Dragging A's tab over B's right edge and dropping it puts A after B in the chart's graph
    // list.
    group.dropTab(null);
    assertEquals(List.of(g.getMainGraph(), b, a), g.getGraphs());
    // Too narrow for both tabs: the split button selects the hidden one
    g.onResize(110, 600);
    AxesTest.paint(110, 600, g::draw);
    assertEquals(1, group._visible.size());
    // Press, then click on the split button, as a real click sends both.
    group.onMousePressed(mouse(group._splitButton.bounds));
    group.onMouseClicked(mouse(group._splitButton.bounds));
    assertSame(a, group.getSelectedStudy());
    g.onResize(800, 600);

    // The group's first button ungroups. It shows as pressed between press and click, and the
    // click turns grouping off and releases the button.
    GraphButton ungroup = (GraphButton)group._buttons.get(0);
    group.onMousePressed(mouse(ungroup.bounds));
    assertTrue(g.context.isGroupStudies() && ungroup.pressed);
    group.onMouseClicked(mouse(ungroup.bounds));
    assertFalse(g.context.isGroupStudies() || ungroup.pressed);

    // Moving A up puts it before B; moving the price pane down then puts A at the top, at y 0.
    g.moveGraphUp(a);
    assertEquals(List.of(g.getMainGraph(), a, b), g.getGraphs());
    g.moveGraphDown(g.getMainGraph());
    assertEquals(List.of(a, g.getMainGraph(), b), g.getGraphs());
    assertEquals(0, a.getBounds().getY());

    // A study without plot settings for its plot still becomes the pane's study
    Figure f = a.getFigure();
    // Its plot settings are emptied to test a study that has none.
    f.getStudy().getPlotSettings().clear();
    a.setPrimaryStudy(f);
    assertSame(f, a.getFigure());

    // A closed chart no longer follows its analysis
    g.destroy();
    model.addModel(volume(9, "Vol C"), null);
    // A closed chart keeps its three panes when a study is added afterwards.
    assertEquals(3, g.getGraphs().size());
  }

  @Test
  void marksLastAverageEntryAndTheCrosshair() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    PriceGraph pg = g.getMainGraph();
    VerticalAxis va = pg.getValueAxis();
    // -1 marks that there is no average entry while no account is set.
    assertEquals(-1, ((IndicatorLabel)va.lines.get("avgEntry")).value, "no account, no entry");
    Account account = new Account("chart-test");
    g.context.getAccountProperty().set(account);

    LiveTicker.get(ES).onTick(new TradeTick(System.currentTimeMillis(), 6010.5f, 1, 6010.25f, 6011.0f));
    // Two fills of 2 at 6001 and 6002 average (2 × 6001 + 2 × 6002) / 4 = 6001.5.
    Positions.addFill(account, ES, 2, 6001.0);
    Positions.addFill(account, ES, 2, 6002.0);
    // The last line follows the live trade's price of 6010.5.
    assertEquals(6010.5, ((IndicatorLabel)va.lines.get("last")).value);
    assertEquals(6001.5, ((IndicatorLabel)va.lines.get("avgEntry")).value);

    g.crosshairPoint = new Point2D.Double(300, 200);
    AxesTest.paint(800, 600, g::draw);
    // Painting with the pointer at y 200 sets the crosshair line to the price at that y.
    assertEquals(va.yToValue(200), ((IndicatorLabel)va.lines.get("__CROSSHAIR__")).value, 1e-9);
    g.crosshairPoint = new Point2D.Double(-1, -1);
    AxesTest.paint(800, 600, g::draw);
    // A pointer at (-1, -1) is off the chart, and the next paint removes the crosshair line.
    assertFalse(va.lines.containsKey("__CROSSHAIR__"));
  }

  /** settings.json of the tests turns the midpoint on */
  @Test
  void settingsShowTheMidpointOfTheFeedsBidAndAsk() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    VerticalAxis va = g.getMainGraph().getValueAxis();
    float p = ((Bar)g.getTimeAxis().getBars().getLast()).getClose();
    // A row of five fields adds a bid of p and an ask of p + 0.75, so the midpoint is p + 0.375.
    Files.writeString(dir.resolve("data/ES.csv"), System.currentTimeMillis() + "," + p + ",1," + p + "," + (p + 0.75) + "\n", StandardOpenOption.APPEND);
    await(() -> va.lines.get("midpoint") instanceof IndicatorLabel m && m.value == p + 0.375);
    AxesTest.paint(800, 600, g::draw);
    // Painting places the midpoint label at the pixel of its value.
    assertEquals(va.valueToY(p + 0.375), ((IndicatorLabel)va.lines.get("midpoint")).pixelY, 1e-9);
  }

  @Test
  void scalesByAutoPriceRangeAndSquare() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    VerticalAxis va = g.getMainGraph().getValueAxis();
    double[] visible = g.getMainGraph().getVisiblePriceRange();
    // Auto scaling fits the value axis to the visible bars' price range.
    assertEquals(visible[0], va.getMinValue());
    assertEquals(visible[1], va.getMaxValue());

    g.context.setScaling(Scaling.PRICE_RANGE);
    g.refresh();
    // In price-range mode the chart stores the range in ticks: range / 0.25.
    assertEquals(va.getRange() / 0.25, g.context.getMaxPrice());
    g.context.setMaxPrice(40.0);
    g.refresh();
    // 40 ticks of 0.25 make a range of 10 points.
    assertEquals(10, va.getRange());
    double min = va.getMinValue();
    g.dragBy(new Point2D.Double(0, 40)).get();
    // A downward drag of 40 px moves the minimum by 40 × unitsPerPixel.
    assertEquals(min + 40 * va.unitsPerPixel, va.getMinValue(), 1e-9);
    // With nothing drawn yet, a scroll centres the stored 80 ticks on the last close
    g.context.setMaxPrice(80.0);
    // Items are cleared so that the scroll has nothing drawn to scale from.
    g.getMainGraph().clearItems();
    g.dragBy(new Point2D.Double(25, 0)).get();
    float close = ((Bar)g.getTimeAxis().getBars().getLast()).getClose();
    // 80 ticks are 20 points, 10 on each side of the last close.
    assertEquals(close - 10, va.getMinValue(), 1e-9);
    assertEquals(close + 10, va.getMaxValue(), 1e-9);

    g.context.setScaling(Scaling.SQUARE);
    // In square mode refresh fills in a null minimum.
    g.context.setMinPrice(null);
    g.refresh();
    assertNotNull(g.context.getMinPrice());
    double range = va.getRange();
    g.setVisibleRange(6, g.getTimeAxis().getLastVisibleIndex(), 0).get();
    // Halving the bar width from 12 px to 6 px doubles the price range, so a bar's width keeps the
    // same price.
    assertEquals(range * 2, va.getRange(), range * 1e-6, "the price of a bar's width stays");
    assertTrue(drawnBars(g)[0] > 50);
  }

  @Test
  void savedSettingsRebuildTheSameLayout() throws Exception
  {
    // Grouping is a chart setting that every new chart takes from the defaults
    GlobalSettings.getDefaultChartSettings().setGroupStudies(true);
    // The default is reset in finally so that later charts are not grouped.
    try { saveAndRestore(); } finally { GlobalSettings.getDefaultChartSettings().setGroupStudies(false); }
  }

  void saveAndRestore() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    g.getSource().addModel(volume(7, "Vol A"), false);
    g.getSource().addModel(volume(8, "Vol B"), null);
    ((Graph)g.getGraphs().get(1)).getValueAxis().setTopMargin(12);
    ((Graph)g.getGraphs().get(2)).setPaneHeight(90);
    g.context.setScaling(Scaling.PRICE_RANGE);
    g.context.setMaxPrice(60.0);
    // The tabs are built for the visible panes before the second one is selected, so the saved
    // settings hold that selection.
    g.studyGroup.updateTabs(g.getVisibleGraphs());
    g.studyGroup.selectTab(1);
    AnalysisModel other = AnalysisModelDirectory.loadModel("Other", ES);
    g.setSecondaryModels(List.of(other));
    Map settings = g.saveSettings();

    CompositeGraph g2 = chart(BarSize.minute(5), settings, 800, 600);
    // The saved map must rebuild a chart whose own saved map is equal and whose picture matches
    // pixel for pixel.
    assertEquals(settings, g2.saveSettings());
    assertEquals(12, ((Graph)g2.getGraphs().get(1)).getValueAxis().getTopMargin());
    assertEquals(90, ((Graph)g2.getGraphs().get(2)).getPaneHeight());
    assertEquals(1, g2.studyGroup.getSelectedIndex());
    assertEquals(List.of(other), g2.secondaryModels);
    assertTrue(java.util.Arrays.deepEquals(AxesTest.paint(800, 600, g::draw), AxesTest.paint(800, 600, g2::draw)), "the same picture");
    AnalysisModelDirectory.closeModel("ES:Other");
  }

  @Test
  void tableRowsAreTheVisibleBars() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    List visible = g.getMainGraph().getVisibleBars();
    Bar last = (Bar)visible.getLast();
    // One row per visible bar; column 0 holds the start time and column 4 the close.
    assertEquals(visible.size(), g.getTablePanel().getRowCount());
    assertEquals("Close", g.getTablePanel().getColumnName(4));
    assertEquals(last.getStartTime(), g.getTablePanel().getValueAt(visible.size() - 1, 0));
    assertEquals(last.getClose(), g.getTablePanel().getValueAt(visible.size() - 1, 4));
  }

  @Test
  void reloadsWhenTheDataServiceConnectsAgain() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    AtomicInteger loads = new AtomicInteger();
    // Counts each historical load after the chart is built.
    g.dataSet.addListener(new TickListener() {
      public void onHistoricalData(BarLoader loader, boolean newData) { loads.incrementAndGet(); }
    });
    // A stub service that reports itself connected; firing the connect event makes the chart load
    // again.
    TradingCalendar.fireConnected(new Service() {
      public String getName() { return "test"; }
      public boolean isConnected() { return true; }
    });
    await(() -> loads.get() > 0 && !g.dataSet.isLoading());
    assertTrue(drawnBars(g)[0] > 50);
  }

  @Test
  void comparesAnotherAnalysisInThePricePane() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    AnalysisModel other = AnalysisModelDirectory.loadModel("Other", ES);
    other.getDefaultModel().addModel(new StudyModel(new HashMap(Map.of("t", "S", "id", "9", "vendor", "com.melsanex", "study", "VOLUME"))));
    g.setSecondaryModels(List.of(other));
    // A secondary analysis turns the price pane's model into a CompositePriceModel that holds the
    // other model's figures, here the study with id 9.
    assertInstanceOf(CompositePriceModel.class, g.getMainGraph().getModel());
    assertNotNull(g.getMainGraph().figuresById.get(9L));
    // Secondary models are saved by their directory keys.
    assertEquals(List.of("ES:Other"), g.saveSettings().get("secondaryModels"));
    g.setSecondaryModels(List.of());
    // An empty list removes the other model's figures again.
    assertNull(g.getMainGraph().figuresById.get(9L));
    AnalysisModelDirectory.closeModel("ES:Other");
  }

  @Test
  void layoutStackedGroupedAndMaximized() throws Exception
  {
    CompositeGraph g = chart(BarSize.minute(5), null, 800, 600);
    g.getSource().addModel(volume(7, "Vol A"), false);
    g.getSource().addModel(volume(8, "Vol B"), null);
    Graph price = g.getMainGraph(), a = (Graph)g.getGraphs().get(1), b = (Graph)g.getGraphs().get(2);
    // h is the chart height above the time axis.
    double axis = g.getTimeAxis().getPlotHeight(), h = 600 - axis;
    // Stacked: each study takes its height, the price pane the rest, the time axis the bottom
    assertEquals(new Rectangle2D.Double(0, 0, 800, h - 240), price.getBounds());
    assertEquals(new Rectangle2D.Double(0, h - 240, 800, 120), a.getBounds());
    assertEquals(new Rectangle2D.Double(0, h - 120, 800, 120), b.getBounds());
    assertEquals(h, g.getTimeAxis().getBounds().getY());
    // A stacked study pane's plot starts at the top of its bounds.
    assertEquals(b.getBounds().getY(), b.getSize().getY());

    // Grouped: one study area of 132 with the tab strip below the time axis
    g.context.setGroupStudies(true);
    g.notifyUpdate(true, true);
    AxesTest.paint(800, 600, g::draw);
    // Grouped studies share 132 px: a 100 px pane ending where the time axis starts, and a 32 px
    // tab strip below the axis.
    assertEquals(h - 132, price.getBounds().getHeight());
    assertEquals(new Rectangle2D.Double(0, h - 132, 800, 100), a.getBounds());
    assertEquals(600 - 32 - axis, g.getTimeAxis().getBounds().getY());
    // A point at h - 100 lies inside A's pane, which spans h - 132 to h - 32.
    assertSame(a, g.graphAt(new Point2D.Double(100, h - 100)));

    // Maximized: the pane fills the chart above the time axis
    g.context.setGroupStudies(false);
    g.maximizedGraph = b;
    g.notifyUpdate(true, true);
    AxesTest.paint(800, 600, g::draw);
    // A maximized pane fills all of h and is the pane found under the pointer.
    assertEquals(new Rectangle2D.Double(0, 0, 800, h), b.getBounds());
    assertSame(b, g.graphAt(new Point2D.Double(400, 100)));
  }
}
