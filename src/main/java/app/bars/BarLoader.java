/*
 * Keeps one instrument's bar series for one data request: it loads history from DataHome in the
 * background, then extends the newest bar from live ticks on the request's ticker and reports each
 * change to a shared listener list. loadBarsAsync picks a count-based or time-based fetch, and
 * either merges older bars onto the front of the list or replaces the list; rebuildOutput then
 * derives the displayed list as Heikin-Ashi, percent-change or the raw list itself.
 * meetsConstraints2 decides whether the loaded bars cover the request, and checkLimit turns an
 * unmet request after a load into limitReached, after which only a throttled full load of
 * available data runs. Loaders whose reserve count is negative take their start time from the
 * manager's primary loader, so that loader needs bars first. onTick and loadBarsAsync coordinate
 * through the loading flag and this object's lock.
 */
package app.bars;

import app.bar.BuiltBar;
import app.bar.HeikinAshiBar;
import app.bar.PercentChangeBar;
import app.bar.builder.BarBuilder;
import app.bar.builder.BarContext;
import app.bar.builder.BarBuilderFactory;
import com.melsanex.common.Util;
import com.melsanex.common.MWException;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.DataHome;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.databean.ofa.OfaConfig;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.BarRequest;
import com.melsanex.platform.service.SessionUtil;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class BarLoader implements BarContext, Destroyable, TickOperation, DataSource {
    /**
     * Replaceable through setRequest; instrument below is read once from the constructor's request
     * and is not updated by setRequest.
     */
    private DataRequest request;
    private AxisConfig graph;
    /**
     * bars is the raw series; outputBars is either the same list object or a derived list built by
     * rebuildOutput, so when no conversion applies, appends to bars show up in outputBars
     * directly.
     */
    private List bars, outputBars;
    private BarBuilder barBuilder;
    /**
     * Set only by checkLimit and cleared only by clearBars; while set, unmet checks in
     * meetsConstraints2 report true and loadBarsAsync takes the full-load path.
     */
    private boolean limitReached = false;
    /**
     * Volatile so the finally block of a background load can clear it without the lock; onTick
     * reads it under the lock.
     */
    private volatile boolean loading = false;
    /**
     * False until the first loadBarsAsync call; before that onTick still appends bars but fires no
     * listener events.
     */
    private boolean listening = false;
    /**
     * Epoch milliseconds; a failed load sets it five minutes ahead, and until then loads return
     * false and checkLimit does not mark the limit.
     */
    private long retryAfter;
    private long firstBarTime;  // The time of the first available bar
    /**
     * Throttle for loadAvailableData2, which skips any call within 60000 ms of the last; clearBars
     * resets it to 0.
     */
    private long lastLoadTime;
    private ListenerList<TickListener> listeners;
    private MWInstrument instrument;
    private DataManager manager;
    /**
     * The newest BarRequest; cancelLoad flags only this one, and a running load checks its own
     * request after each fetch and drops its results when flagged.
     */
    private BarRequest activeRequest;
    /**
     * -1 means no daily boundary has been computed yet, so the first tick sets one without closing
     * any bar.
     */
    private long nextResetTime = -1;

    /**
     * Subscribes this loader to the request's ticker, so destroy must be called to stop onTick
     * from being invoked on it.
     */
    public BarLoader(DataRequest req, AxisConfig gc, ListenerList<TickListener> listeners, DataManager dm) {
        request = req;
        graph = gc;
        this.listeners = listeners;
        this.manager = dm;
        instrument = req.getInstrument();
        // The builder gets this loader as its context, so the getters below supply it with
        // instrument, bar size, time and session data.
        barBuilder = BarBuilderFactory.create(this);
        // outputBars starts as the same list object as bars.
        outputBars = bars = new ArrayList();
        request.getTicker().addListener(this);
    }

    @Override
    public boolean isExtendedHours() {
        return graph.isDisabled();
    }

    @Override
    public MWInstrument getInstrument() {
        return instrument;
    }

    @Override
    public BarSize getBarSize() {
        return request.getBarSize();
    }

    @Override
    public long getTime() {
        // The ticker's current time; getLoadEndTime adds five minutes to it to bound history
        // fetches.
        return request.getTicker().getCurrentTime();
    }

    @Override
    public BarData getBarData() {
        return graph.getBarData();
    }

    @Override
    public BarType getBarType() {
        return graph.getBarType();
    }

    @Override
    public BarContext asBarSource() {
        return this;
    }

    @Override
    public Bar getLastBar(MWInstrument instrument) {
        return graph.getLastBar();
    }

    @Override
    public Ticker getTicker() {
        return graph.getTicker();
    }

    @Override
    public boolean isExtended() {return false;}

    @Override
    public boolean isAdjusted() {return false;}

    @Override
    public void onReset() {}

    @Override
    public void onClose() {}

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public RollSettings getRollSettings() {
        return instrument.getRollSettings();
    }

    @Override
    public long getNextSessionTime() {
        return SessionUtil.getNextSessionTime(instrument, request.getBarSize().getIntervalMinutes(), isExtendedHours());
    }

    @Override
    public boolean isValidFor(MWInstrument inst, BarSize size) {
        return true;
    }

    @Override
    public void onStatus(String msg, String details) {}

    @Override
    public void onQuote(Tick quote) {}

    @Override
    public BarBuilder newBarSource() {
        // Returns a new builder on each call, separate from the one onTick uses.
        return BarBuilderFactory.create(this);
    }

    @Override
    public BarConfig getOfaSettings() {
        // Built from a new OfaConfig on each call, so no settings are kept between calls.
        return new OfaConfig().getBarConfig();
    }

    @Override
    public float getBoxSize() {
        // Point-based intervals use the instrument's point size rounded by the instrument; every
        // other size uses the minimum tick.
        return getBarSize().isIntervalPoints() ? instrument.round((float)instrument.getPointSize()) : instrument.getMinTickFloat();
    }

    @Override
    public void destroy() {
        // Cancelling first makes a running background load drop its results instead of publishing
        // them after the listener is removed.
        cancelLoad();
        request.getTicker().removeListener(this);
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public synchronized void onTick(Tick tick) {
        // Ticks are dropped while a load is replacing the bars list. This keeps appends from
        // landing in a list that is about to be discarded. loadBarsAsync sets the flag under this
        // lock, so a tick already past the check finishes its append first.
        if (loading) return;
        // The second argument selects the session rule, as in the other instrument calls here that
        // pass graph.isDisabled().
        if (!instrument.isInsideTradingHours(tick.getTime(), graph.isDisabled())) return;
        Object obj = Util.last(bars);
        // An empty list or a last element that is not a BuiltBar drops the tick, so live building
        // starts only once history has loaded.
        if (!(obj instanceof BuiltBar)) return;
        BuiltBar bar = (BuiltBar)obj;
        // Captured before build so a bar that completes on this very tick gets onBarClosed once, and
        // an already-complete bar does not get it again.
        boolean wasComplete = bar != null && bar.isComplete();
        Ticker ticker = request.getTicker();
        // Daily restart applies only to bar sizes that are not fixed-size and only when the global
        // bar setting asks for it.
        final boolean daily = !getBarSize().isFixedSize() && AppSettings.getBarSettings().isRestartDaily();
        // Example: with nextResetTime at -1, the first tick only computes a boundary. A later tick
        // past that boundary marks the current bar complete, fires onBarClosed if it was still
        // open, and passes null to the builder so a fresh bar starts.
        if (daily && tick.getTime() > nextResetTime) {
            if (nextResetTime != -1) {
                if (bar != null) {
                    bar.setComplete(true);
                    final BuiltBar closed = bar;
                    if (listening && !wasComplete)
                        listeners.fire(e -> { e.onBarClosed(closed, ticker); });
                }
                bar = null;
            }
            nextResetTime = instrument.getEndOfDay(tick.getTime(), isExtendedHours());
            // A tick at or after its own day's end gets the next day's end as its boundary, so the
            // boundary is always ahead of that tick.
            if (nextResetTime <= tick.getTime()) {
                nextResetTime = instrument.getEndOfNextDay(tick.getTime(), isExtendedHours());
            }
        }
        final BuiltBar lastBar = bar;
        final Bar[] uBars = barBuilder.build(tick, lastBar, this);
        // No new bars means the last bar changed in place. It is reported closed if it became
        // complete on this tick, otherwise updated. After a daily reset lastBar is null and
        // nothing fires.
        if (uBars == null || uBars.length == 0) {
            if (lastBar != null && listening) {
                if (lastBar.isComplete()) {
                    if (!wasComplete)
                        listeners.fire(e -> { e.onBarClosed(lastBar, ticker); });
                }
                else {
                    listeners.fire(e -> { e.onBarUpdated(lastBar, ticker); });
                }
            }
            return;
        }
        // New bars arriving make the previous bar count as closed even if the builder did not mark
        // it complete, unless it was already complete before this tick.
        if (lastBar != null && listening && !wasComplete)
            listeners.fire(e -> { e.onBarClosed(lastBar, ticker); });  // Close the previous bar before announcing the new ones
        for (Bar item : uBars) {
            bars.add(item);
        }
        // The whole derived list is rebuilt on each batch of new bars, not just the new tail.
        rebuildOutput();
        if (!listening) return;
        for (Bar item : uBars) {
            final BuiltBar built = (BuiltBar)item;
            listeners.fire(e -> { e.onBarOpened(built, ticker); });  // A new bar started
            // A bar that is already complete when built gets onBarClosed right after onBarOpened.
            if (built.isComplete()) {
                listeners.fire(e -> { e.onBarClosed(built, ticker); });
            }
        }
        // Fired once per batch, after every open and close event of that batch.
        listeners.fire(e -> { e.onRealtimeData(this); });
    }

    void cancelLoad() {
        if (activeRequest != null) {
            // Only flags the request; the running task notices at its next isCancelled check.
            activeRequest.setCancelled(true);
        }
    }

    public DataRequest getRequest() {
        return request;
    }

    public void setRequest(DataRequest request) {
        this.request = request;
    }

    public void onBarTypeChanged(BarType barType) {
        // Rebuilds output for whatever type graph now reports, then tells listeners the entire
        // data set changed.
        rebuildOutput();
        listeners.fire(e -> { e.onDataReloaded(this); });
    }

    public void updatePercentChange(Bar first, Bar second) {
        if (graph.getBarType() != BarType.PERCENT_CHANGE) return;
        if (first == null) return;
        // Relies on rebuildOutput having produced PercentChangeBar items for this type; with no
        // bars, outputBars is the empty raw list and the loop does nothing.
        for (Bar item : (List<Bar>) outputBars)
            ((PercentChangeBar)item).setBaseBar(first);
        listeners.fire(e -> { e.onDataReloaded(this); });
    }

    public boolean isRetryDue() {
        // Stays false while the limit is reached.
        return !limitReached && System.currentTimeMillis() > retryAfter;
    }

    /**
     * Returns true when the loaded bars cover the request; each unmet case returns limitReached
     * instead, so once the limit is hit whatever is loaded counts as enough. An empty list is
     * never enough.
     */
    public boolean meetsConstraints2(DataRequest dc) {
        if (Util.isEmpty(bars)) return false;
        // firstBarTime is set only by loadAvailableData2, so this shortcut applies only after a
        // full load of available data.
        if (limitReached && firstBarTime != 0 && ((Bar)Util.first(bars)).getStartTime() <= firstBarTime)
            return true;  // At the end of the data for this instrument.

        // Loaded bars start after the requested start time
        if (dc.getStartTime() != -1 && ((Bar)bars.get(0)).getStartTime() > dc.getStartTime())
            return limitReached;

        // Count mode, e.g. barCount 200 and reserveBars 50 need at least 250 loaded bars.
        if (dc.getReserveBars() >= 0) {
            if (bars.size() < dc.getBarCount() + dc.getReserveBars()) return limitReached;  // Not enough bars loaded
        }
        else {  // Linked to the primary timeframe
            if (dc.isPrimary()) {
                Util.log.severe("DataLoader::meetsConstraints() reserveBars < 0 and primary data handler! " + dc.getKey());
                return limitReached;
            }
            long st = resolveStartTime(dc);  // Find the start time of the primary load (or barsBack) and check if the data has been loaded
            if (st == -1) return limitReached;
            // A negative index is treated as the primary's start not yet being covered by this
            // loader's bars.
            int idx = BarUtil.findIndex(bars, st);
            if (idx < 0)
                return limitReached; // Secondary hasn't loaded to meet the primary.
            if (bars.size() < dc.getBarCount()) return limitReached;  // Not enough bars loaded
            if (dc.getBarSize().equals(manager.getPrimaryLoader().request.getBarSize())) {  // Secondary is same size.
                // Same-size example: barCount 100 needs the primary's start at index 99 or later,
                // i.e. at least 99 bars before it.
                if (idx < dc.getBarCount() - 1) return limitReached;
            }
        }
        return true;
    }

    public boolean isSatisfied() {
        return meetsConstraints2(request);
    }

    public void clearBars() {
        // Resetting the limit and the throttle makes the next loadBarsAsync run a fresh initial
        // load instead of the full-load path.
        bars.clear();
        limitReached = false;
        lastLoadTime = 0;
    }

    void checkLimit() {
        // Any finished, uncancelled load that leaves the request unsatisfied marks the limit as
        // reached, unless it failed and waits for its retry. clearBars clears the flag.
        if (isSatisfied() || System.currentTimeMillis() < retryAfter) return;  // A failed load waits for its retry
        // Logs the request key with either the first loaded bar or a no-data marker.
        Util.log.warning("DataLoader::_checkLimit() limit reached: " + request.getKey() + " " + (Util.isEmpty(bars) ? " No Data " : bars.get(0)));
        Util.log.warning(request.getDescription());
        limitReached = true;
    }

    public List getOutputBars() {
        return outputBars;
    }

    /**
     * Returns the startTime of the primary timeframe, back 'reserve' number of bars
     */
    long resolveStartTime(DataRequest dc) {
        if (dc.isPrimary())  // Primary timeframe
            return dc.getStartTime();
        if (dc.getBarCount() <= 0 && dc.getStartTime() != -1) // Just use the foreground constraints
            return dc.getStartTime();
        BarLoader primeLoader = manager.getPrimaryLoader();
        List bars = primeLoader.bars;
        if (Util.isEmpty(bars)) return -1;
        // Example: primary has 500 bars and reserveBars 100, giving index 399.
        int idx = bars.size() - primeLoader.request.getReserveBars() - 1;  // Subtract one because if reserveBars == 0, we want the startTime of the last bar, not +1
        // Clamps when the primary's reserve exceeds its bar count, so the earliest primary bar is
        // used.
        if (idx < 0) idx = 0;
        long time = ((Bar)bars.get(idx)).getStartTime();

        if (dc.getBarSize().compareTo(primeLoader.request.getBarSize()) > 0)  // Larger bar size than the primary: align to the start of this bar size
            time = com.melsanex.platform.sdk.common.Util.getStartOfBar(time, ((Bar)bars.get(idx)).getEndTime(), request.getTicker(), getBarSize(), false);
        return time;
    }

    long getLoadEndTime() {
        // The end bound for history fetches is five minutes (300000 ms) past the ticker's current
        // time.
        return getTime() + 300000;
    }

    /**
     * Completes with false without loading when already satisfied, inside the retry window, or
     * when a linked start time cannot be resolved. Once the limit is reached, all available data
     * is loaded on the calling thread. Otherwise the load runs on the manager's executor. A true
     * result means the bars are non-empty after an initial load, or that their count changed.
     */
    public CompletableFuture loadBarsAsync() {
        // Set before any early return, so ticks start firing events even when no load runs.
        listening = true;
        if (isSatisfied())
            return CompletableFuture.completedFuture(false);  // Already contains necessary bars
        if (limitReached) {
            cancelLoad();
            // Runs on the calling thread and is throttled to once per 60 seconds, so the true
            // result may reflect bars from an earlier full load.
            loadAvailableData2();
            return CompletableFuture.completedFuture(!Util.isEmpty(bars));
        }

        // Wait for the retry window...
        if (System.currentTimeMillis() < retryAfter)
            return CompletableFuture.completedFuture(false);

        // onTick ignores ticks while this is set. The finally block, or a return before the load, clears it.
        synchronized (this) { loading = true; }
        // Runs after loading is set, so the previous load is flagged before this one's request
        // replaces activeRequest.
        cancelLoad();
        BarSize interval = request.getBarSize();

        boolean notifyListeners = true;

        // The task captures this local, so its cancel checks refer to this load even after a later
        // call replaces activeRequest.
        BarRequest barRequest = activeRequest = new BarRequest(this, request.getInstrument(), request.getBarSize(), graph.isDisabled());
        MWInstrument instrument = request.getInstrument();

        // A negative reserve means the start comes from the primary loader; otherwise the
        // request's own start, where -1 means none.
        long startTime = request.getReserveBars() < 0 ? resolveStartTime(request) : request.getStartTime();
        System.err.println("resolveConstraints() " + barRequest.getKey() + " " + graph.isDisabled());

        // The primary has no bars yet, so there is nothing to align to; no onLoadStarted or
        // onLoadFinished fires for this call.
        if (request.getReserveBars() < 0 && startTime == -1) {
            loading = false;
            return CompletableFuture.completedFuture(false);
        }
        listeners.fire(e -> e.onLoadStarted());
        // Every branch inside try either returns or throws, so the trailing return false is
        // reached only after an exception.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Linked to the primary timeframe (start time is resolved, not a number of bars)
                if (request.getReserveBars() < 0) {
                    // In linked mode the bar count is a number of extra bars to fetch before the
                    // first bar found by time.
                    int header = request.getBarCount();
                    if (Util.isEmpty(bars)) {
                        // Initial load, retrieve the bars from PTF and header if necessary
                        bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                        if (Util.isEmpty(bars) || barRequest.isCancelled()) return false;
                        // Load the header bars before the first bar
                        if (header > 0) {
                            // Fetches header bars by count ending at the current first bar's start
                            // and merges them in front.
                            List ptf = new ArrayList(DataHome.getBarsByCount(barRequest, ((Bar)bars.get(0)).getStartTime(), header, 0));
                            if (barRequest.isCancelled()) return false;
                            bars = BarUtil.merge(ptf, bars);
                        }
                        rebuildOutput();
                        listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
                        return !Util.isEmpty(bars);
                    }
                    else {
                        // Baseline size; later branches report true only when the merge or reload
                        // changed the count.
                        final int count = bars.size();
                        // Fixed-size bars fetch only the gap between the resolved start and the
                        // current first bar. onHistoricalData gets true when bars were merged onto
                        // existing ones and false when the list was replaced.
                        if (interval.isFixedSize()) {
                            long bstart = ((Bar)bars.get(0)).getStartTime();
                            List ptf = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, bstart));
                            if (barRequest.isCancelled()) return false;
                            bars = BarUtil.merge(ptf, bars);
                            if (header > 0) {
                                List hd = new ArrayList(DataHome.getBarsByCount(barRequest, ((Bar)bars.get(0)).getStartTime(), header, 0));
                                if (barRequest.isCancelled()) return false;
                                bars = BarUtil.merge(hd, bars);
                            }
                            rebuildOutput();
                            listeners.getListeners().forEach(e -> e.onHistoricalData(this, true));
                            return bars.size() != count;
                        }
                        else {
                            if (AppSettings.getBarSettings().isRestartDaily()) {  // get the end of previous session
                                // Fetches only up to the end of the session before the current
                                // first bar, then merges those bars in front.
                                long ed = instrument.getEndOfPreviousDay(((Bar)bars.get(0)).getStartTime(), graph.isDisabled());
                                List ptf = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, ed));
                                if (barRequest.isCancelled()) return false;
                                bars = BarUtil.merge(ptf, bars);
                                if (header > 0) {
                                    // The end of the previous session is recomputed from the
                                    // merged list's new first bar.
                                    ed = instrument.getEndOfPreviousDay(((Bar) bars.get(0)).getStartTime(), graph.isDisabled());
                                    List hd = new ArrayList(DataHome.getBarsByCount(barRequest, ed, header, 0));
                                    if (barRequest.isCancelled()) return false;
                                    bars = BarUtil.merge(hd, bars);
                                }
                                rebuildOutput();
                                listeners.getListeners().forEach(e -> e.onHistoricalData(this, true));
                                return bars.size() != count;
                            }
                            else {
                                // Neither fixed-size nor daily restart: the whole range is
                                // refetched and the list replaced, so an equal count reports
                                // false.
                                bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                                if (barRequest.isCancelled()) return false;
                                if (header > 0 && !bars.isEmpty()) {
                                    List blist = new ArrayList(DataHome.getBarsByCount(barRequest, ((Bar)bars.get(0)).getStartTime(), header, 0));
                                    if (barRequest.isCancelled()) return false;
                                    bars = BarUtil.merge(blist, bars);
                                }
                                rebuildOutput();
                                listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
                                return bars.size() != count;
                            }
                        }
                    }
                }
                else {
                    // Example: reserveBars 50 and barCount 200 give 250; a barCount of 0 or less
                    // leaves just the reserve.
                    int bcount = request.getReserveBars();
                    if (request.getBarCount() > 0) {
                        bcount += request.getBarCount();
                    }
                    final int count = bars.size();
                    if (count == 0) {
                        if (bcount > 0) {
                            bars = new ArrayList(DataHome.getBarsByCount(barRequest, getLoadEndTime(), bcount, 0));
                            if (barRequest.isCancelled()) return false;
                            // Fetching by count first, then by time when the result is empty or
                            // begins after the requested start, e.g. 250 bars reaching back only
                            // to 10:00 for a 09:00 start.
                            if (startTime != -1 && (bars.isEmpty() || ((Bar) bars.get(0)).getStartTime() > startTime)) {  // Not far enough back, load by time
                                bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                                if (barRequest.isCancelled()) return false;
                            }
                        }
                        else {
                            // With neither reserve nor count, the range is fetched by time alone;
                            // startTime may be -1 here.
                            bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                        }
                        if (barRequest.isCancelled()) return false;
                        rebuildOutput();
                        listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
                        return !Util.isEmpty(bars);
                    }
                    else {
                        if (interval.isFixedSize()) {
                            long bstart = ((Bar)bars.get(0)).getStartTime();
                            List blist;
                            if (bcount > 0) {
                                // Asks only for the shortfall: bcount 250 with 180 loaded requests
                                // 71 bars ending at the current first bar.
                                blist = new ArrayList(DataHome.getBarsByCount(barRequest, bstart, bcount - bars.size() + 1, 0));
                                if (barRequest.isCancelled()) return false;
                                if (startTime != -1 && (blist.isEmpty() || ((Bar) blist.get(0)).getStartTime() > startTime)) {  // Not far enough back, load by time
                                    blist = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, bstart));
                                    if (barRequest.isCancelled()) return false;
                                }
                            } else {
                                blist = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, bstart));
                            }
                            if (barRequest.isCancelled()) return false;
                            bars = BarUtil.merge(blist, bars);
                            rebuildOutput();
                            listeners.getListeners().forEach(e -> e.onHistoricalData(this, true));
                            return bars.size() != count;
                        }
                        else {
                            if (bcount > 0) {
                                if (AppSettings.getBarSettings().isRestartDaily()) {
                                    long ed = instrument.getEndOfPreviousDay(((Bar)bars.get(0)).getStartTime(), graph.isDisabled());
                                    // Same shortfall formula, but ending at the end of the session
                                    // before the current first bar.
                                    List blist = new ArrayList(DataHome.getBarsByCount(barRequest, ed, bcount - bars.size() + 1, 0));
                                    if (barRequest.isCancelled()) return false;
                                    if (startTime != -1 && (blist.isEmpty() || ((Bar) blist.get(0)).getStartTime() > startTime)) {  // Not far enough back, load by time
                                        blist = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, ed));
                                        if (barRequest.isCancelled()) return false;
                                    }
                                    bars = BarUtil.merge(blist, bars);
                                    rebuildOutput();
                                    listeners.getListeners().forEach(e -> e.onHistoricalData(this, true));
                                    return bars.size() != count;
                                }
                                else {
                                    // Refetches the full count up to the end bound and replaces
                                    // the list rather than merging.
                                    bars = new ArrayList(DataHome.getBarsByCount(barRequest, getLoadEndTime(), bcount, 0));
                                    if (barRequest.isCancelled()) return false;
                                    if (startTime != -1 && (bars.isEmpty() || ((Bar) bars.get(0)).getStartTime() > startTime)) {  // Not far enough back, load by time
                                        bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                                        if (barRequest.isCancelled()) return false;
                                    }
                                    rebuildOutput();
                                    listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
                                    return bars.size() != count;
                                }
                            }
                            else {
                                if (AppSettings.getBarSettings().isRestartDaily()) {  // get the end of previous session
                                    long ed = instrument.getEndOfPreviousDay(((Bar)bars.get(0)).getStartTime(), graph.isDisabled());
                                    // No count to reach: fetches by time up to the previous
                                    // session's end and merges in front.
                                    List ptf = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, ed));
                                    if (barRequest.isCancelled()) return false;
                                    bars = BarUtil.merge(ptf, bars);
                                    rebuildOutput();
                                    listeners.getListeners().forEach(e -> e.onHistoricalData(this, true));
                                    return bars.size() != count;
                                } else {
                                    // Replaces the list with a fresh fetch over the whole range.
                                    bars = new ArrayList(DataHome.getBarsByTime(barRequest, startTime, getLoadEndTime()));
                                    if (barRequest.isCancelled()) return false;
                                    rebuildOutput();
                                    listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
                                    return bars.size() != count;
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                // An MWException passes its message as both arguments; any other exception passes
                // toString as the details.
                if (ex instanceof MWException)
                    listeners.getListeners().forEach(e -> e.onError(ex.getMessage(), ex.getMessage()));
                else
                    listeners.getListeners().forEach(e -> e.onError(ex.getMessage(), ex.toString()));
                // Starts the five-minute retry window; checkLimit in the finally block then
                // returns without marking the limit.
                retryAfter = System.currentTimeMillis() + 300000;
            }
            finally {
                // Cleared on every exit of the task, before checkLimit runs.
                loading = false;
                // A cancelled load skips checkLimit and onLoadFinished, leaving those to the load
                // that replaced it.
                if (!barRequest.isCancelled()) {
                    checkLimit();
                    if (notifyListeners)
                        listeners.getListeners().forEach(e -> e.onLoadFinished());
                }
            }
            return false;
        }, manager.getExecutor());
    }

    void loadAvailableData2() {
        // Example: a call 30 seconds after the last one returns at once, with no events fired.
        if (System.currentTimeMillis() - lastLoadTime < 60000) return;
        lastLoadTime = System.currentTimeMillis();
        boolean notifyListeners = true;
        listeners.fire(e -> e.onLoadStarted());
        BarRequest barRequest = activeRequest = new BarRequest(this, request.getInstrument(), request.getBarSize(), graph.isDisabled());
        try {
            // A start of -1 fetches everything available up to the end bound and replaces the
            // list.
            bars = new ArrayList(DataHome.getBarsByTime(barRequest, -1, getLoadEndTime()));
            // The finally block still runs on this return, and skips its work because the request
            // is cancelled.
            if (barRequest.isCancelled()) return;
            rebuildOutput();
            if (!Util.isEmpty(bars))
                firstBarTime = ((Bar)bars.get(0)).getStartTime();
            listeners.getListeners().forEach(e -> e.onHistoricalData(this, false));
        }
        catch(Exception e) {
            Util.log.warning("loadAvailableData() " + e.getMessage());
            e.printStackTrace();
            listeners.getListeners().forEach(l -> l.onError(e.getMessage(), e.toString()));
            retryAfter = System.currentTimeMillis() + 300000;
        }
        finally {
            if (!barRequest.isCancelled()) {
                checkLimit();
                if (notifyListeners)
                    listeners.getListeners().forEach(e -> e.onLoadFinished());
            }
        }
    }

    void rebuildOutput() {
        BarType type = graph.getBarType();
        // With no bars or a plain bar type, output is the raw list itself, so live appends appear
        // without another rebuild.
        if (bars.isEmpty() || (!type.isHA() && type != BarType.PERCENT_CHANGE)) {
            outputBars = bars;
            return;
        }
        List newBars = new ArrayList();
        if (type.isHA()) {
            Bar prior = null;
            for (Bar item : (List<Bar>)bars) {
                // Each Heikin-Ashi bar is built from the previous Heikin-Ashi bar rather than the
                // previous raw bar; the first one gets null.
                newBars.add(new HeikinAshiBar(prior, item));
                prior = (Bar)newBars.getLast();
            }
        }
        else if (type == BarType.PERCENT_CHANGE) {
            // One base bar from the graph is shared by every percent-change bar;
            // updatePercentChange can replace it later.
            Bar first = getLastBar(instrument);
            bars.forEach((Consumer<Bar>) b -> newBars.add(new PercentChangeBar(first, b)));
        }
        outputBars = newBars;
    }
}
