/*
 * Gathers static clock, calendar and connection services in one class, with a single instance for
 * the instance methods. Time comes from the system clock, answers about instruments come from
 * MWInstrument flags, and connection events go to listeners kept in one static list.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;

import java.io.File;

/** The platform's clock and calendar services. */
public class TradingCalendar
{
  private static final TradingCalendar instance = new TradingCalendar();

  public static TradingCalendar getInstance() { return instance; }

  /** The current time of the platform */
  public static long getCurrentTime() { return System.currentTimeMillis(); }
  /**
   * Both clock methods read the system clock, so every caller sees the same time source.
   */
  public static long getNow() { return getCurrentTime(); }

  /** Does a new bar of the instrument open at the last close rather than at its first tick */
  public static boolean hasCalendar(MWInstrument inst) { return inst!=null && inst.isContinuesFromClose(); }
  /**
   * hasCalendar, continuesFromClose and usesSessionCalendar all answer from the same
   * isContinuesFromClose flag, and all give false for null.
   */
  public static boolean continuesFromClose(MWInstrument inst) { return hasCalendar(inst); }
  /** Does the instrument keep its sessions on a calendar of its own (so its contracts keep their own instruments) */
  public static boolean usesSessionCalendar(MWInstrument inst) { return hasCalendar(inst); }

  /** The folder of the settings files, under the working folder */
  public File getConfigDir(boolean create)
  {
    File dir = new File(Workspace.getWorkingDir(), "config");
    // mkdirs does nothing when the folder already exists, so passing create on every call does no
    // harm.
    if (create) dir.mkdirs();
    return dir;
  }

  /**
   * Shared by all callers: a listener added here receives every fireConnected and fireDisconnected
   * until it is removed.
   */
  private static final com.melsanex.common.util.ListenerList<ConnectionListener> connectionListeners = new com.melsanex.common.util.ListenerList<>();

  public static void addConnectionListener(ConnectionListener l) { connectionListeners.add(l); }
  public static void removeConnectionListener(ConnectionListener l) { connectionListeners.remove(l); }
  /** Tells the connection listeners that the service is connected again */
  public static void fireConnected(com.melsanex.platform.service.srvc.Service srvc) { connectionListeners.fire(l -> l.connected(srvc)); }
  /**
   * Each listener receives the reason string as given.
   */
  public static void fireDisconnected(com.melsanex.platform.service.srvc.Service srvc, String reason) { connectionListeners.fire(l -> l.disconnected(srvc, reason)); }

  /** The threads that run the platform's background work, such as chart scrolling and reloads */
  public static java.util.concurrent.Executor getExecutor() { return com.melsanex.common.ThreadUtil.getExecutor(); }

  /** Do the instrument's trades carry a volume: cash (currency) quotes do not */
  public static boolean hasVolume(MWInstrument inst) { return inst!=null && !inst.isCash(); }
}
