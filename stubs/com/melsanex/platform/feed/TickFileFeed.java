// Stand-in for the market-data vendor's server: a feed that reads ticks from CSV files in a data
// folder, one file per instrument (<data folder>/<SYMBOL>.csv), serves history from them and
// publishes the lines appended while the program runs as live ticks.
//
// A line is one tick, the lines in time order:  time,price,size[,bid,ask]
// with time in epoch milliseconds, for example  1767277800000,6010.25,3,6010.00,6010.25
// Blank lines and lines starting with # are skipped.
//
// History bars are built from the ticks by the project's BarBuilderFactory with the request's bar
// context, from the first tick of the file, so every bar kind works on the same data. Appended lines
// go to LiveTicker.get(instrument). The feed is connected while its data folder exists; it reports
// the folder going and coming back as connection events through TradingCalendar.
package com.melsanex.platform.feed;

import app.bar.builder.BarBuilder;
import app.bar.builder.BarBuilderFactory;
import app.bar.builder.BarContext;
import bars.TradeTick;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.service.srvc.Service;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TickFileFeed implements Service
{
  private static final long POLL_MILLIS = 200;
  private final File dir;
  /** How far each file has been read; what lies beyond was appended since */
  private final Map<File, Long> offsets = new HashMap<>();
  private ScheduledExecutorService watcher;
  private volatile boolean connected;

  public TickFileFeed(File dir) { this.dir = dir; }

  public File getDataDir() { return dir; }
  public String getName() { return "Tick files " + dir; }
  public boolean isConnected() { return connected; }

  /** Connects: the lines the files hold now are history, the lines appended from now on live ticks */
  public synchronized void start()
  {
    connected = dir.isDirectory();
    for (File f : files()) offsets.put(f, f.length());
    watcher = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "Tick file feed");
      t.setDaemon(true);
      return t;
    });
    watcher.scheduleWithFixedDelay(this::poll, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
  }

  public synchronized void stop()
  {
    if (watcher != null) watcher.shutdownNow();
    if (connected) TradingCalendar.fireDisconnected(this, "closed");
    connected = false;
  }

  /** Bars of the instrument that reach into start..end (start -1: all), built from its ticks up to end */
  public List<Bar> getBarsByTime(MWInstrument instrument, BarContext ctx, long start, long end) throws IOException
  {
    List<Bar> bars = buildBars(instrument, ctx, end);
    if (start >= 0) bars.removeIf(b -> b.getStartTime() < start && !b.contains(start));
    return bars;
  }

  /** The last count bars of the instrument that start up to end, less the newest skip bars */
  public List<Bar> getBarsByCount(MWInstrument instrument, BarContext ctx, long end, int count, int skip) throws IOException
  {
    List<Bar> bars = buildBars(instrument, ctx, end);
    int to = Math.max(bars.size() - skip, 0);
    return new ArrayList<>(bars.subList(Math.max(to - count, 0), to));
  }

  List<Bar> buildBars(MWInstrument instrument, BarContext ctx, long end) throws IOException
  {
    BarBuilder builder = BarBuilderFactory.create(ctx);
    List<Bar> bars = new ArrayList<>();
    for (TradeTick tick : readTicks(instrument))
    {
      if (tick.getTime() > end) break;
      if (!instrument.isInsideTradingHours(tick.getTime(), ctx.isExtendedHours())) continue;
      Bar[] opened = builder.build(tick, bars.isEmpty() ? null : bars.getLast(), ctx);
      if (opened != null) bars.addAll(List.of(opened));
    }
    return bars;
  }

  /** All ticks of the instrument's file; a line that does not parse fails the read */
  List<TradeTick> readTicks(MWInstrument instrument) throws IOException
  {
    File f = new File(dir, instrument.getKey() + ".csv");
    if (!f.isFile()) throw new IOException("No data for " + instrument.getKey() + ": " + f + " not found");
    List<String> lines = Files.readAllLines(f.toPath());
    List<TradeTick> ticks = new ArrayList<>(lines.size());
    for (int i = 0; i < lines.size(); i++)
    {
      try {
        TradeTick t = parse(lines.get(i));
        if (t != null) ticks.add(t);
      } catch (RuntimeException e) {
        throw new IOException(f.getName() + " line " + (i + 1) + ": cannot read \"" + lines.get(i) + "\"");
      }
    }
    return ticks;
  }

  static TradeTick parse(String line)
  {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return null;
    String[] v = line.split(",");
    float bid = v.length > 4 ? Float.parseFloat(v[3].trim()) : 0, ask = v.length > 4 ? Float.parseFloat(v[4].trim()) : 0;
    return new TradeTick(Long.parseLong(v[0].trim()), Float.parseFloat(v[1].trim()), Float.parseFloat(v[2].trim()), bid, ask);
  }

  private File[] files()
  {
    File[] fs = dir.listFiles((d, name) -> name.endsWith(".csv"));
    return fs == null ? new File[0] : fs;
  }

  /** Publishes the complete lines appended to the files; reports the data folder going or coming back */
  synchronized void poll()
  {
    if (dir.isDirectory() != connected)
    {
      connected = !connected;
      if (connected) TradingCalendar.fireConnected(this);
      else TradingCalendar.fireDisconnected(this, dir + " is missing");
    }
    for (File f : files())
    {
      Long offset = offsets.get(f);
      MWInstrument instrument = MWInstrument.get(f.getName().substring(0, f.getName().length() - 4));
      if (offset == null || instrument == null || f.length() < offset) { offsets.put(f, f.length()); continue; }
      if (f.length() == offset) continue;
      try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
        byte[] buf = new byte[(int)(f.length() - offset)];
        in.seek(offset);
        in.readFully(buf);
        int end = buf.length;
        while (end > 0 && buf[end - 1] != '\n') end--;
        offsets.put(f, offset + end);
        for (String line : new String(buf, 0, end, StandardCharsets.UTF_8).split("\n"))
        {
          try {
            TradeTick t = parse(line);
            if (t != null) LiveTicker.get(instrument).onTick(t);
          } catch (RuntimeException e) {
            Util.log.warning(f.getName() + ": skipped the line \"" + line + "\": " + e);
          }
        }
      } catch (IOException e) {
        Util.log.warning("cannot read " + f + ": " + e);
      }
    }
  }
}
