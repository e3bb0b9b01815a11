/*
 * Tests drive a DataManager over CSV tick files in a JUnit temp directory that serves as the
 * workdir. Each test writes ticks, builds a manager around a Context (an AxisConfig with no
 * chart), loads it asynchronously and checks the bars and the listener events. The listener
 * records callbacks into the shared events and ticks lists, so tests can assert on their order.
 * Lines appended after a load arrive asynchronously, so those tests poll with waitFor. Every
 * manager is kept in a list and destroyed after its test.
 */
package app.bars;

import static org.junit.jupiter.api.Assertions.*;

import app.bar.HeikinAshiBar;
import com.melsanex.platform.common.BarUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chart's data through DataManager, BarLoader, DataHome and the tick-file feed (AxisConfig with a null chart). */
class DataManagerTest
{
  /**
   * The one-minute size used by most tests, both for the Context and as the key passed to getBars
   * and isLoaded.
   */
  static final BarSize M1 = BarSize.minute(1);

  /** The chart context: AxisConfig(null, null) with the ticker and bar type a chart would give */
  static class Context extends AxisConfig
  {
    /**
     * Resolved once from LiveTicker for the symbol and returned by getTicker, so the manager and
     * the tests' own DataRequests share one ticker.
     */
    final Ticker ticker;
    /**
     * Not final, so a test can switch the bar type and then call onBarTypeChanged with it.
     */
    BarType type = BarType.OHLC;
    /**
     * Passes null for both AxisConfig arguments, then sets the bar size the manager reads as its
     * primary size.
     */
    Context(String symbol, BarSize size) { super(null, null); ticker = LiveTicker.get(MWInstrument.get(symbol)); setBarSize(size); }
    @Override public Ticker getTicker() { return ticker; }
    @Override public BarType getBarType() { return type; }
  }

  /**
   * Recreated by JUnit for each test, so tick files never carry over from one test to the next.
   */
  @TempDir Path dir;
  /**
   * Holds one string per listener callback, such as "loaded 1m false" or "closed 6101.0", in the
   * order they arrived.
   */
  final List<String> events = new CopyOnWriteArrayList<>();
  final List<Tick> ticks = new CopyOnWriteArrayList<>();
  /**
   * Every manager built through manager(), so destroy() can tear each one down.
   */
  final List<DataManager> managers = new ArrayList<>();
  /** 09:00 of the last weekday, in the regular session of ES and its contracts */
  long t0 = start("America/Chicago", 9);

  /**
   * Returns the epoch millis of hour:00 on the most recent weekday before today in the given zone.
   */
  static long start(String zone, int hour)
  {
    // Starts from yesterday, so the chosen day is always before today in that zone; if today is
    // Monday it steps from Sunday back to Friday.
    LocalDate d = LocalDate.now(ZoneId.of(zone)).minusDays(1);
    while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.minusDays(1);
    return d.atTime(hour, 0).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
  }

  @BeforeEach
  void workdir() throws Exception
  {
    // Points the program's workdir property at the temp directory before anything loads; the data
    // folder made next is where write() puts the CSV files.
    System.setProperty("melsanex.workdir", dir.toString());
    Files.createDirectories(dir.resolve("data"));
  }

  /**
   * Destroys every manager the test created, so no feed outlives its test.
   */
  @AfterEach
  void destroy() { managers.forEach(DataManager::destroy); }

  /** n ticks 20 s apart from t, the price going up by step per tick */
  void write(String symbol, long t, int n, double price, double step) throws Exception
  {
    // Each call writes its own "# time,price,size" header line; with APPEND, later calls put a
    // second header mid-file.
    StringBuilder s = new StringBuilder("# time,price,size\n");
    // With 20 s per tick there are three ticks to a minute, e.g. 600 ticks cover 200 minutes and
    // rise from 6000 to 6000 + 599 * 0.25 = 6149.75; every size is 1.
    for (int i = 0; i < n; i++) s.append(t + i * 20000L).append(',').append(price + i * step).append(",1\n");
    // CREATE with APPEND makes the first call create the file and later calls add lines to it, as
    // a live feed would.
    Files.writeString(dir.resolve("data/" + symbol + ".csv"), s, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  DataManager manager(Context ctx)
  {
    DataManager dm = new DataManager(ctx, true);
    managers.add(dm);
    // Each callback appends a short string to events, or the tick itself to ticks, so tests can
    // check both order and content.
    dm.addListener(new TickListener() {
      public void onTick(Tick t) { ticks.add(t); }
      public void onBarOpened(Bar b, Ticker t) { events.add("opened"); }
      public void onBarClosed(Bar b, Ticker t) { events.add("closed " + b.getClose()); }
      public void onError(String file, String msg) { events.add("error " + msg); }
      public void onLoadFinished() { events.add("finished"); }
      // The merged flag is false on a first load and true when a later load extends the existing
      // bars.
      public void onHistoricalData(BarLoader l, boolean merged) { events.add("loaded " + l.getRequest().getBarSize() + " " + merged); }
      public void onRealtimeData(BarLoader l) { events.add("realtime"); }
    });
    return dm;
  }

  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
  {
    // Polls every 50 ms, up to 100 times (about 5 s), then asserts, so a condition that never
    // comes true fails the test.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }

  @Test
  void loadsMinuteBarsFromTheTickFile() throws Exception
  {
    write("ES", t0, 600, 6000, 0.25);  // 200 minutes, three ticks a minute
    DataManager dm = manager(new Context("ES", M1));
    dm.loadAsync().get();
    List<Bar> bars = dm.getBars(M1, MWInstrument.get("ES"));
    assertEquals(100, bars.size());  // the primary request's 100 bars, by count
    Bar last = bars.getLast();
    // Tick 597 falls at 597 * 20 s = 199 minutes, so the last bar holds ticks 597 to 599: open at
    // tick 597, close at tick 599, volume 3.
    assertEquals(t0 + 199 * 60000L, last.getStartTime());
    assertEquals(6000 + 597 * 0.25, last.getOpen(), 1e-3);
    assertEquals(6000 + 599 * 0.25, last.getClose(), 1e-3);
    assertEquals(3, last.getVolume());
    // Exactly one load and one finish event: no error, no realtime data and no bar events during a
    // history load.
    assertEquals(List.of("loaded 1m false", "finished"), events);
    assertTrue(dm.allLoaded());
  }

  @Test
  void loadsOrderFlowBarsWithTheProgramsSettings() throws Exception
  {
    // 60 ticks at three a minute make 20 bars, fewer than the 100 the primary request asks for.
    write("ES", t0, 60, 6000, 0.25);  // 20 minutes
    BarSize ofa = new BarSize(BarSizeType.OFA_LINEAR, com.melsanex.platform.sdk.common.Enums.IntervalType.MINUTE, 1, 0);
    DataManager dm = manager(new Context("ES", ofa));
    dm.loadAsync().get();
    List<Bar> bars = dm.getBars(ofa, MWInstrument.get("ES"));
    assertEquals(20, bars.size());
    // Order-flow bars keep their ticks, and the last minute holds the three ticks written for it.
    assertEquals(3, ((com.melsanex.platform.databean.ofa.OfaBar)bars.getLast()).getTickBuffer().getTicks().size());
  }

  @Test
  void loadsRangeBarsFromTheTickFile() throws Exception
  {
    // 200 ticks rising 0.5 from 100 end at 100 + 199 * 0.5 = 199.5, which the last range bar must
    // close at.
    write("AAPL", start("America/New_York", 10), 200, 100, 0.5);
    BarSize range = BarSize.of(BarSizeType.RANGE, 4, 0);
    DataManager dm = manager(new Context("AAPL", range));
    dm.loadAsync().get();
    List<Bar> bars = dm.getPrimaryLoader().getOutputBars();
    // The range limit is the loader's box size times 4, the value given to the RANGE bar size;
    // each bar's high minus low must stay within it.
    float size = dm.getPrimaryLoader().getBoxSize() * 4;
    assertTrue(bars.size() > 1);
    for (Bar b : bars) assertTrue(b.getHigh() - b.getLow() <= size + 1e-3, b.toString());
    assertEquals(199.5, bars.getLast().getClose(), 1e-3);
  }

  @Test
  void withADailyRestartTheFirstTickOfANewDayClosesTheLastBar() throws Exception
  {
    // Replaces the static barSettings in AppSettings, by reflection, with one built from
    // {"restartDaily": true}; the finally block puts the previous object back so later tests see
    // the original settings.
    var field = com.melsanex.platform.common.AppSettings.class.getDeclaredField("barSettings");
    field.setAccessible(true);
    Object settings = com.melsanex.platform.common.AppSettings.getBarSettings();
    var ctor = com.melsanex.platform.common.AppSettings.BarSettings.class.getDeclaredConstructor(org.json.JSONObject.class);
    ctor.setAccessible(true);
    field.set(null, ctor.newInstance(new org.json.JSONObject("{\"restartDaily\": true}")));
    try
    {
      long t = start("America/New_York", 10);
      write("AAPL", t, 20, 100, 0.5);
      BarSize range = BarSize.of(BarSizeType.RANGE, 40, 0);  // wide enough that the last bar stays open
      DataManager dm = manager(new Context("AAPL", range));
      dm.loadAsync().get();
      BarLoader loader = dm.getPrimaryLoader();
      // The 20 ticks end at t + 380 s with price 109.5, so this tick follows them on the same day.
      write("AAPL", t + 400000L, 1, 109.75, 0);  // the same day: only sets the day's end
      waitFor(() -> ((Bar)loader.getOutputBars().getLast()).getClose() == 109.75f);
      int n = loader.getOutputBars().size();
      // start() never returns a weekend, so only a Friday needs three days to reach the next
      // trading day (Monday); any other day needs one.
      long day = java.time.Instant.ofEpochMilli(t).atZone(ZoneId.of("America/New_York")).getDayOfWeek() == DayOfWeek.FRIDAY ? 3 : 1;
      write("AAPL", t + day * 86400000L, 1, 110, 0);  // the next trading day opens a new bar
      waitFor(() -> loader.getOutputBars().size() == n + 1);
      // The closed event carries the last bar's close, so it shows the same-day tick went into the
      // bar that the next day's tick closed.
      assertTrue(events.contains("closed 109.75"), events.toString());
    }
    finally { field.set(null, settings); }
  }

  @Test
  void appendedLinesReachTheLoaderAndTheTickListeners() throws Exception
  {
    // 30 ticks cover minutes 0 to 9, so the loaded bars end with the bar for minute 9.
    write("ESH27", t0, 30, 6000, 0.25);
    DataManager dm = manager(new Context("ESH27", M1));
    dm.loadAsync().get();
    BarLoader loader = dm.getPrimaryLoader();
    int n = loader.getOutputBars().size();
    // Tick 30 falls at 600 s, the start of minute 10, so it must open a new bar rather than extend
    // minute 9.
    write("ESH27", t0 + 30 * 20000L, 1, 6100, 0);  // a new minute: opens a bar
    waitFor(() -> loader.getOutputBars().size() == n + 1);
    // Tick 31 at 620 s is still in minute 10, so the bar count stays at n + 1 and only the close
    // moves.
    write("ESH27", t0 + 31 * 20000L, 1, 6101, 0);  // the same minute: extends it
    waitFor(() -> ((Bar)loader.getOutputBars().getLast()).getClose() == 6101f);
    Bar bar = (Bar)loader.getOutputBars().getLast();
    assertEquals(t0 + 10 * 60000L, bar.getStartTime());
    assertEquals(6100, bar.getOpen(), 1e-3);
    assertTrue(events.containsAll(List.of("opened", "realtime")));
    // The tick list can only reach exactly 2 if the two appended lines are the only ticks passed
    // to onTick.
    waitFor(() -> ticks.size() == 2);
    assertEquals(6101f, ticks.getLast().getPrice());
  }

  @Test
  void heikinAshiAndPercentChangeAreComputedFromTheBars() throws Exception
  {
    write("ES", t0, 30, 6000, 0.25);
    Context ctx = new Context("ES", M1);
    DataManager dm = manager(ctx);
    dm.loadAsync().get();
    BarLoader loader = dm.getPrimaryLoader();
    // Copied before the type change, because the loader's output list changes when the bars are
    // rebuilt.
    List<Bar> raw = new ArrayList<>(loader.getOutputBars());
    ctx.type = BarType.HEIKIN_ASHI;
    loader.onBarTypeChanged(ctx.type);
    Bar ha = (Bar)loader.getOutputBars().get(1);
    assertInstanceOf(HeikinAshiBar.class, ha);
    Bar ha0 = (Bar)loader.getOutputBars().get(0);
    // With no prior bar, the first Heikin-Ashi open is the midpoint of the raw bar's open and
    // close.
    assertEquals((raw.get(0).getOpen() + raw.get(0).getClose()) / 2, ha0.getOpen(), 1e-3);
    assertEquals((ha0.getOpen() + ha0.getClose()) / 2, ha.getOpen(), 1e-3);  // the prior Heikin-Ashi bar's
    Bar b = raw.get(1);
    // A Heikin-Ashi close is the mean of the raw bar's open, high, low and close.
    assertEquals((b.getOpen() + b.getHigh() + b.getLow() + b.getClose()) / 4, ha.getClose(), 1e-3);
    ctx.type = BarType.PERCENT_CHANGE;
    loader.onBarTypeChanged(ctx.type);
    // the chart hands on its first visible bar, a percent bar here, which stands for its own bar
    loader.updatePercentChange((Bar)loader.getOutputBars().get(0), null);
    // With 30 ticks the base is the first raw close, 6000.5, and the last raw close is 6007.25, so
    // the percent close is 6.75 * 100 / 6000.5, about 0.1125.
    Bar pc = (Bar)loader.getOutputBars().getLast();
    float base = raw.get(0).getClose();
    assertEquals((raw.getLast().getClose() - base) * 100 / base, pc.getClose(), 1e-4);
  }

  @Test
  void scrollingBackExtendsTheBars() throws Exception
  {
    // 200 minutes of data, of which the first load keeps the last 100 bars.
    write("ES", t0, 600, 6000, 0.25);
    DataManager dm = manager(new Context("ES", M1));
    dm.loadAsync().get();
    DataRequest primary = dm.getPrimaryLoader().getRequest();
    // Replaces the requests with the primary padded to 150 bars; the second load merges the older
    // bars into the existing ones.
    dm.setRequests(new ArrayList<>(List.of(primary.withPadding(150))));
    dm.loadAsync().get();
    List<Bar> bars = dm.getBars(M1, MWInstrument.get("ES"));
    assertEquals(150, bars.size());
    // Every pair of neighbouring bars is exactly one minute apart, so the merge left no gap and no
    // duplicate.
    for (int i = 1; i < bars.size(); i++) assertEquals(60000, bars.get(i).getStartTime() - bars.get(i - 1).getStartTime());
    // Events 0 and 1 are the first load's "loaded 1m false" and "finished"; the padded load
    // reports merged = true.
    assertEquals("loaded 1m true", events.get(2));
  }

  @Test
  void loadsByTimeWhenTheCountDoesNotReachTheStart() throws Exception
  {
    write("ES", t0, 600, 6000, 0.25);
    Context ctx = new Context("ES", M1);
    DataManager dm = manager(ctx);
    // Asks for only 10 bars but passes a start time 30 minutes after t0, so the load must reach
    // back by time instead of by count.
    dm.setRequests(new ArrayList<>(List.of(new DataRequest(ctx.ticker, M1, true, 10, 0, t0 + 30 * 60000L))));
    dm.loadAsync().get();
    List<Bar> bars = dm.getBars(M1, MWInstrument.get("ES"));
    // Minutes 30 to 199 inclusive make 170 bars.
    assertEquals(170, bars.size());
    assertEquals(t0 + 30 * 60000L, bars.getFirst().getStartTime());
  }

  @Test
  void aLinkedSecondaryRequestLoadsBesideThePrimary() throws Exception
  {
    write("ES", t0, 600, 6000, 0.25);
    Context ctx = new Context("ES", M1);
    DataManager dm = manager(ctx);
    BarSize m5 = BarSize.minute(5);
    // Keeps the primary request first and adds a five-minute request with its own settings.
    dm.setRequests(new ArrayList<>(List.of(dm.getPrimaryLoader().getRequest(), new DataRequest(ctx.ticker, m5, false, -1, 3, -1))));
    dm.loadAsync().get();
    MWInstrument es = MWInstrument.get("ES");
    // The primary's first bar starts at minute 100, which is also the start of a five-minute bar,
    // so index 2 leaves two whole bars before it.
    List<Bar> secondary = dm.getBars(m5, es);
    // It reaches back to the primary's first bar, with the 3 bars a study needs up to it (its own included)
    assertEquals(2, BarUtil.findIndex(secondary, ((Bar)dm.getBars(M1, es).getFirst()).getStartTime()));
    // The secondary counts as loaded on its own, and allLoaded covers both requests.
    assertTrue(dm.isLoaded(m5, es) && dm.allLoaded());
  }

  @Test
  void aRequestBeyondTheDataReachesTheLimit() throws Exception
  {
    // 150 ticks give 50 minutes, fewer than the 100 bars requested, so the loader runs into the
    // end of the data.
    write("ES", t0, 150, 6000, 0.25);  // 50 minutes
    DataManager dm = manager(new Context("ES", M1));
    dm.loadAsync().get();
    MWInstrument es = MWInstrument.get("ES");
    assertEquals(50, dm.getBars(M1, es).size());
    assertTrue(dm.isAtLimit(M1, es));
    assertTrue(dm.isLoaded(M1, es));  // at the end of the data, the request counts as met
    // Reaching the end of the data is not a failure, so no retry is scheduled.
    assertFalse(dm.getPrimaryLoader().isRetryDue());
    // a refresh (as on a reconnect) loads the bars again, and so does a second one at once
    dm.refreshAsync().get();
    // Called straight after the first refresh; both must finish and leave the same 50 bars.
    dm.refreshAsync().get();
    assertEquals(50, dm.getBars(M1, es).size());
  }

  @Test
  void aMissingFileIsReportedAndRetriedAfterItsWait() throws Exception
  {
    // No tick file exists for the symbol, so the first load can only report an error.
    DataManager dm = manager(new Context("ES", M1));
    dm.loadAsync().get();
    assertTrue(events.getFirst().startsWith("error No data for ES"), events.toString());
    BarLoader loader = dm.getPrimaryLoader();
    assertFalse(loader.isRetryDue());
    // A missing file is not treated as the end of the data, so the limit stays unreached even
    // though nothing loaded.
    assertFalse(loader.isLimitReached());
    write("ES", t0, 600, 6000, 0.25);
    dm.loadAsync().get();  // inside the wait: nothing loads
    assertTrue(loader.getOutputBars().isEmpty());
    var retryAfter = BarLoader.class.getDeclaredField("retryAfter");
    retryAfter.setAccessible(true);
    // Zero puts the end of the wait in the past, which isRetryDue then confirms, so the test need
    // not sleep.
    retryAfter.setLong(loader, 0);  // the wait is over
    assertTrue(loader.isRetryDue());
    dm.loadAsync().get();
    // Once the retry is allowed, the file written earlier loads the full 100 bars.
    assertEquals(100, loader.getOutputBars().size());
  }
}
