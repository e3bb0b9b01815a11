/*
 * Gathers the application's shared state in static members. Chart configuration comes from
 * GlobalSettings, time and preference values come from AppSettings and settings.json, and the
 * project comes from the working folder. Config listeners are held in one static ListenerList for
 * the whole program. Apart from the single stateless Preferences object, nothing here keeps values
 * of its own, so each call reads through to those sources.
 */
package com.melsanex.platform.common;

import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.databean.ChartSettings;

import java.util.TimeZone;

/** The application's shared state: its configuration and who listens to changes of it. */
public class AppContext
{
  private static final ListenerList<ConfigListener> configListeners = new ListenerList<>();

  public static void addConfigListener(ConfigListener l) { configListeners.add(l); }
  public static void removeConfigListener(ConfigListener l) { configListeners.remove(l); }

  /** The configuration of the charts: the global default chart settings */
  public static ChartSettings getConfig() { return GlobalSettings.getDefaultChartSettings(); }
  /** The width of a bar in pixels of a chart that has not set its own */
  public static int getDefaultBarWidth() { return 12; }
  public static TimeZone getTimeZone() { return AppSettings.getTimeZone(); }
  public static boolean is24Hour() { return AppSettings.is24Hour(); }

  // ---- the user's preferences, the current project and the edition

  /** The user's yes-or-no preferences, from settings.json */
  public static class Preferences
  {
    /**
     * A key missing from settings.json reads as false.
     */
    public boolean is(String key) { return AppSettings.is(key, false); }
    /** Is the volume drawn over the price pane rather than in a pane of its own */
    public boolean isOverlayVolume() { return is("overlayVolume"); }
    /** Does the crosshair stay where it is when a chart is resized, rather than move to its middle */
    public boolean isGlobalCrossHair() { return is("globalCrossHair"); }
  }

  /** The project the program works in: its folder, where the analyses are kept */
  public static class Project
  {
    private final java.io.File dir;

    Project(java.io.File dir) { this.dir = dir; }

    /** A project without a folder keeps nothing */
    public boolean isUntitled() { return dir == null; }
  }

  /**
   * Preferences holds no state, so one shared instance serves every caller.
   */
  private static final Preferences preferences = new Preferences();

  public static Preferences getPreferences() { return preferences; }
  /** The working folder's project */
  public static Project getCurrentProject() { return new Project(com.melsanex.platform.databean.Workspace.getWorkingDir()); }
  /** The edition of this program is restricted; nothing lifts it */
  public static boolean isRestrictedMode() { return true; }
}
