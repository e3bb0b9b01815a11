/*
 * Keeps a process-wide registry of loaded AnalysisModel objects, keyed by instrument key and
 * analysis name, and loads, renames, reloads, purges and closes them. Every read or write of the
 * models map is synchronized on the map, and the loops run over snapshot copies so model code is
 * never called while that lock is held. Loading and unloading also lock on the interned key
 * string, which is taken before the map lock. store attaches a dirty listener that keeps
 * activeProperty true while any registered model is dirty, plus an instrument listener; unload
 * detaches both before destroying the model.
 */
package analysis.model;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppContext;
import com.melsanex.platform.common.SystemState;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.InstrumentListener;
import com.melsanex.platform.databean.MWInstrument;

import layout.ViewContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

public class AnalysisModelDirectory
{
  /**
   * Returns true as soon as one registered model reports dirty, and false for an empty registry.
   */
  public static boolean isActive()
  {
    for (AnalysisModel model : snapshot())
    {
      if (model.isDirty())
        return true;
    }
    return false;
  }

  public static List getActive()
  {
    var active = new ArrayList();
    for (AnalysisModel model : snapshot())
    {
      if (model.isDirty())
        active.add(model);
    }
    return active;
  }

  /**
   * Copies the values under the map lock so callers can iterate and call into models without
   * holding it.
   */
  private static List<AnalysisModel> snapshot()
  {
    synchronized(models)
    {
      return new ArrayList<>(models.values());
    }
  }

  /**
   * On a miss the model is built, loaded and registered. On a hit the given analysis replaces the
   * model's current one and is loaded again through applyAnalysis.
   */
  public static AnalysisModel getOrLoad(Analysis autoSaveAnalysis)
  {
    var key = keyOf(autoSaveAnalysis);
    var model = lookup(key);
    if (model == null)
    {
      model = new AnalysisModel(autoSaveAnalysis);
      model.load();
      store(key, model, autoSaveAnalysis);
    }
    else
    {
      applyAnalysis(model, autoSaveAnalysis);
    }
    return model;
  }

  /**
   * Returns null for a null instrument or for any exception outside the inner load; a blank name
   * becomes Primary Analysis.
   */
  public static AnalysisModel loadModel(String name, MWInstrument inst)
  {
    if (inst == null)
      return null;

    try
    {
      if (Util.isBlank(name))
        name = "Primary Analysis";
      var key = makeKey(inst, name);
      synchronized(key)
      {
        var model = lookup(key);
        if (model != null && model.getInstrument() == inst) // Might be same name but different instrument - need to check instrument
          return model;

        // Reads the stored analysis, or starts a new empty one when none is stored. The result is
        // registered under key, replacing a cached entry whose instrument object differs.
        var analysis = AnalysisDirectory.load(inst, name);
        if (analysis == null)
          analysis = new Analysis(name, inst);
        model = new AnalysisModel(analysis);
        try
        {
          model.load();
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
          // A failed load falls back to a fresh empty analysis, and this replacement model is
          // registered without load being called.
          analysis = new Analysis(name, inst);
          model = new AnalysisModel(analysis);
        }
        store(key, model, analysis);
        return model;
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return null;
  }
  
  /**
   * Checks the registry again under the key lock, so two callers for the same key end up with one
   * model.
   */
  private static AnalysisModel createModel(Analysis analysis)
  {
    var key = keyOf(analysis);
    synchronized(key)
    {
      var model = lookup(key);
      if (model != null)
        return model;
      model = new AnalysisModel(analysis);
      model.load();
      store(key, model, analysis);
      return model;
    }
  }

  public static AnalysisModel getPrimaryModel(MWInstrument inst)
  {
    // An untitled project gets a model that is loaded but never stored in the registry; otherwise
    // the registered primary analysis is used.
    if (AppContext.getCurrentProject().isUntitled())
      return createUntitledModel(inst);
    else
      return loadModel("Primary Analysis", inst);
  }

  public static AnalysisModel createUntitledModel(MWInstrument inst)
  {
    var analysis = new Analysis(inst);
    var model = new AnalysisModel(analysis);
    try
    {
      model.load();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return model;
  }

  /**
   * Makes sure a model is registered, renames the stored analysis and the model's analysis, and
   * then moves the registry entry from the old key to the key computed after the rename.
   */
  public static void renameAnalysis2(Analysis analysis, String newName) throws MWException
  {
    var oldKey = keyOf(analysis);

    var model = lookup(oldKey);
    if (model == null)
    {
      model = createModel(analysis);
      if (model == null)
      {
        Util.log.warning("AnalysisDirectory::renameAnalysis() Analysis not found: " + analysis);
        return;
      }
    }
    AnalysisDirectory.rename(analysis, newName);
    model.getAnalysis().setName(newName);
    synchronized(models)
    {
      models.remove(oldKey);
      var newKey = keyOf(analysis);
      models.put(newKey, model);
      model.getInstrument().addListener(instrumentListener);
    }

    // Only graphs whose viewport changed are notified and have their workspace layout reloaded.
    for (var cg : model.getGraphs())
    {
      if (!cg.isViewportChanged())
        continue;
      cg.notifyUpdate(true, true);
      cg.getWorkspace().reloadLayout();
    }
  }

  public static void register(AnalysisModel model)
  {
    store(keyOf(model.getAnalysis()), model, model.getAnalysis());
  }

  /**
   * The map write happens under the lock; the listeners are registered after the lock is released.
   */
  private static void store(String key, AnalysisModel model, Analysis analysis)
  {
    synchronized(models)
    {
      models.put(key, model);
    }
    model.getDirtyProperty().addListener(activeListener);
    analysis.getInstrument().addListener(instrumentListener);
  }

  public static void deleteAnalysis(Analysis analysis)
  {
    if (analysis == null)
      return;
    // Closes first, so the graphs and listeners are released before the stored analysis is
    // deleted.
    closeModel(keyOf(analysis));
    AnalysisDirectory.delete(analysis);
  }

  public static void removeAnalysisInfo(AnalysisInfo info)
  {
    if (info == null)
      return;
    AnalysisModel model = lookup(makeKey(info.getInstrument(), info.getName()));
    // Uses the registered Analysis object when there is one; otherwise a new Analysis with the
    // same name and instrument produces the same key for deletion.
    deleteAnalysis(model != null ? model.getAnalysis() : new Analysis(info.getName(), info.getInstrument()));
  }

  /**
   * Returns only what is already registered and never loads.
   */
  public static AnalysisModel getModel(Analysis a)
  {
    var key = keyOf(a);
    var model = lookup(key);
    if (model == null)
      return null;
    return model;
  }

  private static AnalysisModel lookup(String key)
  {
    synchronized(models)
    {
      return models.get(key);
    }
  }

  public static void purgeUnused2()
  {
    for (var model : snapshot())
    {
      // Purges models that are clean, have no graphs and have been idle for at least 5 * 60 * 1000
      // = 300000 ms; for example, idleSince equal to now minus 300000 qualifies.
      if (!model.isDirty() && Util.isEmpty(model.getGraphs()) && model.getIdleSince() <= System.currentTimeMillis() - (5 * 60 * 1000))
      {
        Util.log.info("AnalysisModelDirectory::purgeUnused() purging: " + keyOf(model.getAnalysis()));
        unload(keyOf(model.getAnalysis()));
      }
    }
  }

  public static void closeModel(String key)
  {
    var model = lookup(key);
    if (model == null)
      return;
    // The UI cleanup is queued, while unload below runs at once on the calling thread and clears
    // the model's graph list. The list is copied before queuing, so the cleanup still finds the
    // graphs and closing windows cannot modify it mid-loop.
    if (!Util.isEmpty(model.getGraphs()))
    {
      var graphs = new ArrayList<>(model.getGraphs());
      UIUtil.invokeLater(() -> {
        for (var graph : graphs)
        {
          var workspace = graph.getWorkspace();

          if (workspace == null)
            continue;
          // A workspace with no panels left is removed: its host window is closed if it is a
          // ViewContent, otherwise its active item is detached from its owner. A workspace that
          // still has panels is reloaded instead.
          if (Util.isEmpty((workspace.getPanels())))
          {
            var host = workspace.getHost();
            if (host != null && host.getWindow() instanceof ViewContent)
              host.getWindow().close();
            else if (workspace.getActiveItem() != null && workspace.getActiveItem().getOwner() != null)
              workspace.getActiveItem().getOwner().remove(workspace.getActiveItem());
          }
          else
            workspace.reload();
        }
      });
    }
    unload(key);
  }
  
  public static List getKeys()
  {
    synchronized(models)
    {
      return new ArrayList(models.keySet());
    }
  }
  
  /**
   * A null analysis maps to the empty key, as does a null instrument in makeKey, so all such calls
   * share a single entry.
   */
  private static String keyOf(Analysis a)
  {
    if (a == null)
      return "";
    return makeKey(a.getInstrument(), a.getName());
  }
  
  // Interned so that the key can also serve as a lock
  private static String makeKey(MWInstrument inst, String name)
  {
    if (inst == null)
      return "";
    // Instrument key K and name N give K:N. Interning makes equal keys the same object, which lets
    // synchronized(key) work as a per-key lock.
    return (inst.getKey() + ":" + name).intern();
  }
  
  /**
   * Stops after the first model whose source file equals file; any later model with the same file
   * is left unchanged.
   */
  public static void updateSrcLastUpdated(File file, long timeUpdated)
  {
    for (var model : snapshot())
    {
      if (model == null)
        continue;
      var analysis = model.getAnalysis();
      if (analysis == null)
        continue;
      var analysisSrc = analysis.getSrcFile();
      if (analysisSrc != null && analysisSrc.equals(file))
      {
        analysis.setSrcLastUpdated(timeUpdated);
        return;
      }
    }
  }
  
  public static void clearSrcFiles()
  {
    for (var model : snapshot())
    {
      if (model == null)
        continue;
      var analysis = model.getAnalysis();
      if (analysis == null)
        continue;
      analysis.clearSrcFile();
    }
  }
  
  public static void refreshSources()
  {
    // The refreshing flag blocks a nested call while a pass is running, and nothing happens during
    // shutdown.
    if (refreshing || SystemState.isClosing())
      return;

    try
    {
      refreshing = true;
      for (var model : snapshot())
      {
        if (model == null)
          continue;
        var analysis = model.getAnalysis();
        if (analysis == null)
          continue;

        boolean update = false;
        // A new source file always triggers a reload. Otherwise the current file must exist, must
        // not be mid-write, and must be newer than the last recorded update.
        var newFile = analysis.checkNewSrcFile();        
        if (newFile != null)
        {
          analysis.setSrcFile(newFile);
          update = true;
        }
        else
        {
          if (analysis.getSrcFile() == null || !analysis.getSrcFile().exists() || analysis.isWriteInProgress())
            continue;
          if (analysis.getSrcFile().lastModified() > analysis.getSrcLastUpdated())
            update = true; 
        }

        if (!update)
          continue;
        
        String updatedData = Util.readFile(analysis.getSrcFile());
        // Blank content is ignored, so an empty or partly written file never replaces the analysis
        // data.
        if (Util.isBlank(updatedData))
          continue;

        analysis.setData(updatedData);
        analysis.updateTimestamp();

        var graphs = model.getGraphs();
        if (Util.isEmpty(graphs))
        {
          // Not in use so just apply now
          UIUtil.runLater(() -> applyAnalysis(model, analysis));
        }
        else if (model.isDirty())
        {
          // model is in use and has unsaved changes: bring its window to front before applying
          var gc = graphs.get(0);
          try
          {
            UIUtil.invokeLater(() -> 
            {
              // If the workspace, host or window is gone, this branch returns without applying the
              // analysis.
              if (gc.getWorkspace() == null)
                return;
              
              if (gc.getWorkspace().getHost() == null) 
                return;
              
              var window = gc.getWorkspace().getHost().getWindow();
              if (window == null)
                return;
              
              if (window.isIconified())
                window.setIconified(false);
              
              window.toFront();
              applyAnalysis(model, analysis);
            });
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }        
        }
        else
          UIUtil.runLater(() -> applyAnalysis(model, analysis));
      }      
    }
    finally
    {
      refreshing = false;
    }
  }

  public static void reloadForInstrument(MWInstrument inst)
  {
    try
    {
      for (var model : snapshot())
      {
        // Matches on instrument identity, not on the key.
        if (model.getInstrument() != inst)
          continue;

        var updated = AnalysisDirectory.load(model.getInstrument(), model.getAnalysis().getName());
        // Skips the model when the directory returns the very object it already holds; an
        // exception for any model ends the whole loop.
        if (updated == null || model.getAnalysis() == updated)
          continue;
        applyAnalysis(model, updated);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void reloadForName(MWInstrument inst, String name)
  {
    try
    {
      for (var model : snapshot())
      {
        if (model.getInstrument() != inst || !Util.isEqual(model.getName(), name))
          continue;

        var updated = AnalysisDirectory.load(model.getInstrument(), name);
        if (updated == null || model.getAnalysis() == updated)
          continue;
        applyAnalysis(model, updated);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void reloadChanged()
  {
    try
    {
      for (var model : snapshot())
      {
        var updated = AnalysisDirectory.load(model.getInstrument(), model.getAnalysis().getName());
        // Applies the loaded analysis only when its source file differs from the one the model
        // holds.
        if (updated == null || Util.isEqual(updated.getSrcFile(), model.getAnalysis().getSrcFile()))
          continue;
        applyAnalysis(model, updated);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Loads on the calling thread, then queues a rebuild and update on the UI thread for the graphs
   * whose viewport changed; exceptions are printed and swallowed.
   */
  private static void applyAnalysis(AnalysisModel model, Analysis analysis)
  {
    try
    {
      model.setAnalysis(analysis);
      model.load();

      UIUtil.invokeLater(() -> {
        for (var mgc : model.getGraphs())
        {
          if (!mgc.isViewportChanged())
            continue;
          mgc.rebuildGraphs();
          mgc.notifyUpdate(true, true);
        }
      });
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * The lock order is key first, then map. This matches loadModel and createModel, which take the
   * key lock before lookup and store take the map lock.
   */
  private static void unload(String key)
  {
    if (key == null)
      return;

    synchronized(key.intern())
    {
      synchronized(models)
      {
        var model = models.get(key);
        if (model == null)
          return;
        // The listeners are detached before removal, so a destroyed model no longer drives
        // activeProperty or receives instrument events.
        model.getDirtyProperty().removeListener(activeListener);
        model.getInstrument().removeListener(instrumentListener);
        models.remove(key);
        model.destroy();
      }
    }
  }

  /**
   * Computes the flag on the calling thread and posts a change to the UI thread only when it
   * differs from the property's current value.
   */
  private static void updateActive()
  {
    boolean active = isActive();
    if (active == activeProperty.get())
      return;
    UIUtil.runLater(() -> activeProperty.set(active));
  }

  public static BooleanProperty getActiveProperty()
  {
    return activeProperty;
  }

  private static BooleanProperty activeProperty = new SimpleBooleanProperty(false);
  private static boolean refreshing = false;
  /**
   * Shared by the dirty property of every stored model, so any dirty change rechecks the whole
   * registry.
   */
  private static ChangeListener activeListener = (observable, oldValue, newValue) -> updateActive();

  /**
   * Guarded by synchronizing on this map itself.
   */
  static Map<String, AnalysisModel> models = new HashMap<>();
  private static InstrumentListener instrumentListener = new InstrumentChangeListener();
}
