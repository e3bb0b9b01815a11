/*
 * Keeps one bar loader per data request, keyed by the request key, and passes ticks from each
 * request's ticker on to the registered tick listeners. The constructor starts with one request
 * built from the graph, and setRequests later matches loaders and ticker subscriptions to a new
 * request list. loadAsync runs on one of two shared static thread pools, chosen by the background
 * flag: it loads the primary loader first, then the other unsatisfied loaders in parallel. The
 * volatile loadingInProgress flag lets only one load run per instance at a time. refreshAsync
 * clears every loader's bars before it calls loadAsync.
 */
package app.bars;

import com.melsanex.common.Util;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;

import app.bar.builder.BarBuilder;
import app.bar.builder.BarContext;
import bars.TradeTick;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataManager implements Destroyable, TickOperation, DataSource {
   private AxisConfig graph;
   private List requests;
   private BarLoader primaryLoader;
   /**
    * Synchronized because the load task reads and removes entries on a pool thread while other
    * methods use the map on the caller's thread.
    */
   private Map loaders = Collections.synchronizedMap(new HashMap<>());
   private ListenerList listeners = new ListenerList();
   /**
    * Set under loadAsync's lock, cleared in the pool thread's finally block, and read by isLoading
    * from any thread.
    */
   private volatile boolean loadingInProgress = false;
   private boolean background;

   public DataManager(AxisConfig graph, boolean background) {
      this.graph = graph;
      this.background = background;
      // The first request is built from the graph's ticker and bar size; its loader becomes the
      // primary loader and is stored under the request's key.
      DataRequest req = new DataRequest(graph.getTicker(), graph.getBarSize(), true, 100, 0, -1L);
      this.requests = Util.toList(new DataRequest[]{req});
      this.primaryLoader = new BarLoader(req, graph, this.listeners, this);
      this.loaders.put(req.getKey(), this.primaryLoader);
      // This subscription is what feeds onTick; destroy and setRequests remove it.
      req.getTicker().addListener(this);
   }

   public void addListener(TickListener listener) {
      this.listeners.add(listener);
   }

   public void removeListener(TickListener listener) {
      this.listeners.remove(listener);
   }

   @Override
   public void destroy() {
      // Iterates a copy of the values so the synchronized map is not walked while loaders are
      // being destroyed.
      Iterator loaderIt = new ArrayList(this.loaders.values()).iterator();

      while(loaderIt.hasNext()) {
         BarLoader loader = (BarLoader)loaderIt.next();
         loader.destroy();
      }

      this.loaders.clear();
      // removeListener is called once per request, so a ticker shared by several requests gets
      // more than one call.
      Iterator requestIt = this.requests.iterator();

      while(requestIt.hasNext()) {
         DataRequest req = (DataRequest)requestIt.next();
         req.getTicker().removeListener(this);
      }

   }

   @Override
   public void onTick(Tick tick) {
      // Each tick is cast to TradeTick before delivery, so a tick of any other type throws
      // ClassCastException here.
      Iterator listenerIt = this.listeners.getListeners().iterator();

      while(listenerIt.hasNext()) {
         TickListener l = (TickListener)listenerIt.next();
         l.onTick((TradeTick)tick);
      }

   }

   public BarLoader getPrimaryLoader() {
      return this.primaryLoader;
   }

   public long getCurrentTime() {
      return TradingCalendar.getCurrentTime();
   }

   public boolean isLoading() {
      return this.loadingInProgress;
   }

   /**
    * The key from keyOf must equal the getKey of the request that registered the loader; on a miss
    * this returns null.
    */
   public BarLoader getLoader(BarSize size, MWInstrument ins) {
      String key = DataRequest.keyOf(ins, size);
      return (BarLoader)this.loaders.get(key);
   }

   public List getBars(DataRequest req) {
      return this.getBars(req.getBarSize(), req.getInstrument());
   }

   /**
    * Returns null, not an empty list, when no loader matches the size and instrument.
    */
   public List getBars(BarSize size, MWInstrument ins) {
      BarLoader loader = this.getLoader(size, ins);
      return loader == null ? null : loader.getOutputBars();
   }

   public DataRequest getRequest(BarSize size, MWInstrument ins) {
      BarLoader loader = this.getLoader(size, ins);
      return loader == null ? null : loader.getRequest();
   }

   /**
    * A missing loader is logged and counted as at the limit, so callers get true.
    */
   public boolean isAtLimit(BarSize size, MWInstrument ins) {
      BarLoader loader = this.getLoader(size, ins);
      if (loader == null) {
         Util.log.warning("DataManager::isAtLimit() data loader not found for: " + ins.getKey() + " " + size);
         return true;
      } else {
         return loader.isLimitReached();
      }
   }

   public List getRequests() {
      return this.requests;
   }

   /**
    * For old requests [A, B] and new requests [B, C]: C gets a new loader, B's loader takes the
    * new B object, A's loader is destroyed, and A's ticker is unsubscribed unless B or C still
    * uses it.
    */
   public void setRequests(List requests) {
      List loadedTickers = new ArrayList();
      for (DataRequest req : (List<DataRequest>) requests) {
         if (!loadedTickers.contains(req.getTicker())) {
            loadedTickers.add(req.getTicker());
         }

         BarLoader loader = (BarLoader)this.loaders.get(req.getKey());
         if (loader == null) {
            this.loaders.put(req.getKey(), new BarLoader(req, this.graph, this.listeners, this));
         } else if (loader.getRequest() != req) {
            loader.setRequest(req);
         }
      }

      // Drop loaders of requests that are no longer present
      for (DataRequest req : (List<DataRequest>) this.requests) {
         DataRequest match = null;
         for (DataRequest candidate : (List<DataRequest>) requests) {
            if (Util.isEqual(candidate.getKey(), req.getKey())) {
               match = candidate;
               break;
            }
         }

         if (match == null) {
            BarLoader loader = (BarLoader)this.loaders.remove(req.getKey());
            if (loader != null) {
               loader.destroy();
            }

            if (!loadedTickers.contains(req.getTicker())) {
               req.getTicker().removeListener(this);
            }
         }
      }

      // If several loaders are primary, the last one in map iteration order wins; if none is, the
      // field keeps its previous loader.
      for (BarLoader loader : (Collection<BarLoader>) new ArrayList(this.loaders.values())) {
         if (loader.getRequest().isPrimary()) {
            this.primaryLoader = loader;
         }
      }

      for (Ticker t : (List<Ticker>) loadedTickers) {
         t.addListener(this);
      }

      this.requests = requests;
   }

   /**
    * Clears the bars before loading, but if a load is already running, loadAsync returns at once
    * and nothing is reloaded.
    */
   public CompletableFuture refreshAsync() {
      Iterator loaderIt = new ArrayList(this.loaders.values()).iterator();

      while(loaderIt.hasNext()) {
         BarLoader loader = (BarLoader)loaderIt.next();
         loader.clearBars();
      }

      return this.loadAsync();
   }

   public boolean isLoaded(BarSize size, MWInstrument instrument) {
      BarLoader loader = this.getLoader(size, instrument);
      return loader != null && loader.isSatisfied();
   }

   /**
    * Returns false at the first request that has no loader or an unsatisfied loader; an empty
    * request list gives true.
    */
   public boolean allLoaded() {
      Iterator requestIt = this.requests.iterator();

      DataRequest req;
      BarLoader loader;
      do {
         if (!requestIt.hasNext()) {
            return true;
         }

         req = (DataRequest)requestIt.next();
         loader = (BarLoader)this.loaders.get(req.getKey());
      } while(loader != null && loader.isSatisfied());

      return false;
   }

   /**
    * Keeps first-seen order without duplicates; requests (X, 1m), (Y, 1m), (X, 5m) give [1m, 5m].
    */
   public List getBarSizes() {
      List barSizes = new ArrayList();
      Iterator requestIt = this.requests.iterator();

      while(requestIt.hasNext()) {
         DataRequest req = (DataRequest)requestIt.next();
         if (!barSizes.contains(req.getBarSize())) {
            barSizes.add(req.getBarSize());
         }
      }

      return barSizes;
   }

   public List getInstruments() {
      List instruments = new ArrayList();
      Iterator requestIt = this.requests.iterator();

      while(requestIt.hasNext()) {
         DataRequest req = (DataRequest)requestIt.next();
         if (!instruments.contains(req.getInstrument())) {
            instruments.add(req.getInstrument());
         }
      }

      return instruments;
   }

   public synchronized CompletableFuture loadAsync() {
      // A call made during a running load gets an already-completed future, so the caller cannot
      // wait on the running load through it.
      if (this.loadingInProgress) {
         return CompletableFuture.completedFuture(null);
      } else {
         this.loadingInProgress = true;
         return CompletableFuture.supplyAsync(() -> {
            try {
               // The primary loader is loaded first and blocks this pool thread; if it fails, the
               // stack trace is printed and the other loaders still load.
               if (!this.primaryLoader.isSatisfied()) {
                  try {
                     this.primaryLoader.loadBarsAsync().get();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // With only the primary loader there is nothing left to do; the finally block still
               // clears the flag.
               if (this.loaders.size() == 1) {
                  return null;
               }

               ArrayList tasks = new ArrayList();
               // Walks a copy of the keys because loaders whose key matches no current request are
               // removed and destroyed inside the loop.
               for (String key : new ArrayList<String>(this.loaders.keySet())) {
                  boolean found = false;
                  for (DataRequest req : (List<DataRequest>) this.requests) {
                     if (Util.isEqual(req.getKey(), key)) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     BarLoader loader = (BarLoader)this.loaders.remove(key);
                     if (loader != null) {
                        loader.destroy();
                     }
                  } else {
                     BarLoader loader = (BarLoader)this.loaders.get(key);
                     // Skips the primary loader, which was handled above, and any loader that is
                     // already satisfied.
                     if (loader == this.primaryLoader || loader.isSatisfied()) {
                        continue;
                     }
                     tasks.add(loader.loadBarsAsync());
                  }
               }

               // Blocks until every parallel load ends; a failed load surfaces as an exception
               // caught below. The returned future completes with null on every path.
               CompletableFuture.allOf((CompletableFuture[])tasks.toArray(new CompletableFuture[0])).join();
            } catch (Exception e) {
               e.printStackTrace();
               return null;
            } finally {
               this.loadingInProgress = false;
            }

            return null;
         }, this.getExecutor());
      }
   }

   /**
    * Stops both pools for all instances, so any later loadAsync submission is rejected by the
    * shut-down executor.
    */
   public static void shutdownExecutors() {
      executor.shutdown();
      backgroundExecutor.shutdown();
   }

   public ThreadPoolExecutor getExecutor() {
      return this.background ? backgroundExecutor : executor;
   }

   private static int queueCounter = 0;
   private static int backgroundCounter = 0;
   /**
    * Has 25 threads and an unbounded queue, so extra tasks wait in the queue instead of being
    * rejected.
    */
   private static ThreadPoolExecutor executor = new ThreadPoolExecutor(25, 25, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), (r) -> {
      Thread thread = new Thread(r);
      thread.setName("DataQueue-" + queueCounter++);
      return thread;
   });
   private static ThreadPoolExecutor backgroundExecutor;

   /**
    * This method and the DataSource methods below return fixed null, false or zero values;
    * onReset, onClose, onStatus and onQuote do nothing.
    */
   @Override
   public BarContext asBarSource() {
      return null;
   }

   @Override
   public BarSize getBarSize() {
      return null;
   }

   @Override
   public boolean isExtendedHours() {
      return false;
   }

   @Override
   public Bar getLastBar(MWInstrument instrument) {
      return null;
   }

   @Override
   public BarType getBarType() {
      return null;
   }

   @Override
   public BarData getBarData() {
      return null;
   }

   @Override
   public Ticker getTicker() {
      return null;
   }

   @Override
   public boolean isExtended() {
      return false;
   }

   @Override
   public boolean isAdjusted() {
      return false;
   }

   @Override
   public void onReset() {
   }

   @Override
   public void onClose() {
   }

   @Override
   public boolean isSupported() {
      return false;
   }

   @Override
   public RollSettings getRollSettings() {
      return null;
   }

   @Override
   public long getNextSessionTime() {
      return 0L;
   }

   @Override
   public boolean isValidFor(MWInstrument instrument, BarSize size) {
      return false;
   }

   @Override
   public void onStatus(String key, String value) {
   }

   @Override
   public void onQuote(Tick tick) {
   }

   @Override
   public BarBuilder newBarSource() {
      return null;
   }

   static {
      // Static initializers run in textual order, so executor already exists here. The background
      // pool uses the same sizing, and idle core threads in both pools exit after 10 seconds.
      executor.allowCoreThreadTimeOut(true);
      backgroundExecutor = new ThreadPoolExecutor(25, 25, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), (r) -> {
         Thread thread = new Thread(r);
         thread.setName("Background DataQueue-" + backgroundCounter++);
         return thread;
      });
      backgroundExecutor.allowCoreThreadTimeOut(true);
   }
}
