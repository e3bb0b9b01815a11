/*
 * Wraps a StudyInfo, taking its name from it, and holds a map of plot settings that callers fill
 * through getPlotSettings. It also holds a list of listeners. Callers change the settings and then
 * call fireChanged, which runs every registered Runnable.
 */
package com.melsanex.platform.sdk.study;

import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.databean.StudyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * An indicator computed from the bars of a chart, described by its StudyInfo. Its plots keep their
 * settings here by plot key. Listeners hear when its settings change.
 */
public class Study
{
  private final StudyInfo info;
  /**
   * The live map is handed out rather than a copy, so callers' changes become the study's own.
   */
  private final Map plotSettings = new HashMap();
  private final ListenerList<Runnable> listeners = new ListenerList<>();
  private boolean inverted = false;

  public Study(StudyInfo info)
  {
    this.info = info;
  }

  public StudyInfo getInfo() { return info; }
  public String getName() { return info.getName(); }

  /** The PlotSettings of each plot, by plot key */
  public Map getPlotSettings() { return plotSettings; }

  /** Do the study's values grow downwards */
  public boolean isInverted() { return inverted; }

  public void addListener(Runnable listener) { listeners.add(listener); }
  public void removeListener(Runnable listener) { listeners.remove(listener); }

  /** Tells the listeners that the settings changed */
  public void fireChanged() { listeners.fire(Runnable::run); }
}
