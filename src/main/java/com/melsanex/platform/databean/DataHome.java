/*
 * Sends every bar request to one shared feed that reads the data folder of the current workspace.
 * Each call first goes through getFeed, which swaps the feed when the working folder has changed,
 * so a workspace switch takes effect on the next request. Feed I/O failures reach the caller as
 * MWException, with the message and the original exception as its cause.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.MWException;
import com.melsanex.platform.feed.TickFileFeed;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.service.BarRequest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The platform's data service: the history bars of a request, by time range or by count, from the
 * market-data feed of the data folder under the working folder. The feed, started on first use,
 * also publishes the live ticks on the instruments' live tickers and reports its connection.
 */
public class DataHome
{
  private static TickFileFeed feed;

  /** The feed of the current working folder */
  static synchronized TickFileFeed getFeed()
  {
    File dir = new File(Workspace.getWorkingDir(), "data");
    // Comparing folders, not only testing for null, rebuilds the feed after the working folder
    // moves. The check and the swap run under the class lock, so two callers never start two
    // feeds.
    if (feed == null || !feed.getDataDir().equals(dir))
    {
      // The old feed is stopped before the field points at the new one.
      if (feed != null) feed.stop();
      feed = new TickFileFeed(dir);
      feed.start();
    }
    return feed;
  }

  /** The bars that reach into start..end; a start of -1 asks for all */
  public static Collection<Bar> getBarsByTime(BarRequest req, long start, long end) throws MWException
  {
    try {
      return getFeed().getBarsByTime(req.getInstrument(), req.getBarContext(), start, end);
    } catch (IOException e) {
      throw new MWException(e.getMessage(), e);
    }
  }

  /** The last count bars that start up to end, less the newest skip bars */
  public static Collection<Bar> getBarsByCount(BarRequest req, long end, int count, int skip) throws MWException
  {
    try {
      return getFeed().getBarsByCount(req.getInstrument(), req.getBarContext(), end, count, skip);
    } catch (IOException e) {
      throw new MWException(e.getMessage(), e);
    }
  }
}
