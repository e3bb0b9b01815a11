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
  public static long getNow() { return getCurrentTime(); }

  /** Does a new bar of the instrument open at the last close rather than at its first tick */
  public static boolean hasCalendar(MWInstrument inst) { return inst!=null && inst.isContinuesFromClose(); }
  public static boolean continuesFromClose(MWInstrument inst) { return hasCalendar(inst); }

  /** The folder of the settings files, under the working folder */
  public File getConfigDir(boolean create)
  {
    File dir = new File(Workspace.getWorkingDir(), "config");
    if (create) dir.mkdirs();
    return dir;
  }
}
