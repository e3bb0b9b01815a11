/*
 * Holds the ordered figure models of one analysis, rebuilds them from the analysis's JSON data in
 * load and writes them back in save, and exposes dirty and undo/redo state as JavaFX boolean
 * properties. Each model that gets inserted is given the shared EditHistory. Any edit notification
 * from that history runs the listener set up in the constructor, which resyncs canUndo/canRedo and
 * marks the analysis dirty. Graphs showing the analysis register through addGraph/removeGraph, and
 * idleSince records when the last one left. destroy clears the models, listeners, graphs and
 * history.
 */
package analysis.model;

import plots.StudyPlot;

import studies.StudyFactory;

import undo.EditHistory;
import undo.EditListener;

import com.melsanex.common.Util;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.AppContext;
import com.melsanex.platform.common.Enums.OverlayPosition;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.ui.draw2.graph.CompositeGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class AnalysisModel implements Destroyable {
  private List<FigureModel> models = new ArrayList<>();
  /**
   * Set by edit notifications, addModel and removeModel; cleared only by load and save.
   */
  BooleanProperty dirty = new SimpleBooleanProperty(false);
  /**
   * canUndo and canRedo mirror the shared history and are written only by syncUndoState.
   */
  BooleanProperty canUndo = new SimpleBooleanProperty(false);
  BooleanProperty canRedo = new SimpleBooleanProperty(false);
  Analysis analysis;
  private EditHistory undoManager = new EditHistory();
  private List<CompositeGraph> graphs = new ArrayList<>();
  private ListenerList<ModelListener> listeners = new ListenerList<>();
  /**
   * Zero until the last registered graph is removed; addGraph puts it back to zero.
   */
  private long idleSince = 0l;
  private boolean destroyed = false;
  /**
   * Suffix for the untitled display name; 1 means no suffix is shown.
   */
  private int untitledIndex = 1;

  AnalysisModel(Analysis analysis) {
    this.analysis = analysis;
    // Runs on every edit notification, so the undo flags and the dirty flag follow each change
    // made through the figure models.
    undoManager.addListener(e -> {
      syncUndoState();
      dirty.set(true);
    });

    // With no stored data the analysis starts with the same kind of default model that
    // getDefaultModel and load create.
    if (Util.isEmpty(analysis.getData())) {
      appendModel(new FigureModel(-1, true));
    }
  }

  public BooleanProperty getDirtyProperty() {
    return dirty;
  }

  public boolean isDirty() {
    return dirty.get();
  }

  public boolean isReadOnly() {
    return analysis.isReadOnly();
  }

  public boolean isUntitled() {
    return analysis.isUntitled();
  }

  public int getUntitledIndex() {
    return untitledIndex;
  }

  public void setUntitledIndex(int untitledIndex) {
    this.untitledIndex = untitledIndex;
  }

  /**
   * Returns the live list, so changes made through it bypass dirty tracking and the model
   * listeners.
   */
  public List<FigureModel> getModels() {
    return models;
  }

  void syncUndoState() {
    canUndo.set(undoManager.canUndo());
    canRedo.set(undoManager.canRedo());
  }

  public MWInstrument getInstrument() {
    return analysis.getInstrument();
  }

  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public void destroy() {
    // Each figure model is cleared before the list drops it.
    models.forEach(m -> m.clear());
    models.clear();
    listeners.clear();
    graphs.clear();
    undoManager.destroy();
    destroyed = true;
  }

  /**
   * Returns the first price-enabled model. If there is none, one is created and appended without
   * setting dirty or firing modelAdded.
   */
  public FigureModel getDefaultModel() {
    for (FigureModel m : models) {
      if (m.isPriceEnabled()) return m;
    }
    // No default model yet, so create one
    FigureModel m = new FigureModel(-1, true);
    appendModel(m);
    return m;
  }

  /**
   * Returns the first model whose studies include the id; a null id gives null.
   */
  public FigureModel findModel(Long studyId) {
    if (studyId == null) return null;
    for (FigureModel m : models) {
      if (m.getModelById(studyId) != null) return m;
    }
    return null;
  }

  /**
   * Matches on the root id; insertModel and addModel use this to reject duplicates.
   */
  FigureModel findModelById(long id) {
    for (FigureModel m : models) {
      if (m.getRootId() == id) return m;
    }
    return null;
  }

  public Analysis getAnalysis() {
    return analysis;
  }

  public void setAnalysis(Analysis analysis) {
    this.analysis = analysis;
  }

  public String getName() {
    return (analysis == null) ? "" : analysis.getName();
  }

  /**
   * For example, an empty name with untitledIndex 3 yields the UNTITLED resource string followed
   * by "(3)".
   */
  public String getDisplayName() {
    if (analysis == null) return "";
    String name = analysis.getName();
    if (Util.isEmpty(name)) {
      name = Resources.getString("UNTITLED");
      if (untitledIndex > 1) name = name + "(" + untitledIndex + ")";
    }
    return name;
  }

  /**
   * Needs a non-null analysis, because the instrument is read without the null check that
   * getDisplayName makes.
   */
  public String getTitle() {
    String name = getDisplayName();
    return analysis.getInstrument().getSymbolDisplay() + " - " + name;
  }

  public void load() {
    // The old models stay alive until the new set is built, then are cleared at the end of the
    // method.
    List<FigureModel> oldModels = new ArrayList<>(models);
    models.clear();

    String json = analysis.getData();
    if (!Util.isEmpty(json)) {
      try {
        // Data that is not JSON, or JSON without "graphs", leaves the list empty, so the default
        // model below gets added.
        if (JsonUtil.isJson(json)) {
          Map map = (Map) JsonUtil.parse(json);
          if (map != null && map.containsKey("graphs")) {
            List<Map> graphs = (List) map.get("graphs");
            // Each entry of "graphs" is a map that becomes one FigureModel, kept in stored order.
            for (Map gmMap : graphs) {
              appendModel(new FigureModel(gmMap));
            }
          }
        }

      } catch (Exception e) {
        // On any failure the raw data is logged and a default model is appended; models appended
        // before the failure stay in the list.
        e.printStackTrace();
        Util.log.info(analysis.getData());
        appendModel(new FigureModel(-1, true));
        AnalysisDirectory.write(analysis, false);
      }
    }
    // Whatever the data held, the list ends with at least one price-enabled model.
    if (models.stream().noneMatch(FigureModel::isPriceEnabled)) {
      // Must have a default model
      FigureModel dm = new FigureModel(-1, true);
      // Check if we need volume
      if (TradingCalendar.hasVolume(analysis.getInstrument()) && AppContext.getPreferences().is("showVolume") &&
          !AppContext.isRestrictedMode() && AppContext.getPreferences().isOverlayVolume()) {
        Study volumeStudy = StudyFactory.createStudy(StudyFactory.getDescriptor("com.melsanex", "VOLUME"));
        if (volumeStudy != null) {
          StudyPlot gm = StudyFactory.createPlot(volumeStudy);
          if (gm != null) {
            gm.setOverlayPosition(OverlayPosition.BOTTOM);
            gm.setOverlay(true);
          }
        }
      }
      appendModel(dm);
    }
    // A freshly loaded analysis counts as unchanged.
    dirty.set(false);
    for (FigureModel m : oldModels)
      m.clear();
  }

  public void save() {
    // The serialized data is always stored on the analysis, but only titled analyses are written
    // through AnalysisDirectory. Dirty is cleared in both cases.
    analysis.setData(JsonUtil.toJson(toMap()));
    if (!analysis.isUntitled())
      AnalysisDirectory.write(analysis, false, false);
    dirty.set(false);
  }

  public Map toMap() {
    Map objMap = new HashMap();
    // A single empty model is stored as no graphs
    boolean empty = models.isEmpty();
    // Example: one model with no figures gives an empty map with no "instr" key, while two models
    // give "graphs" with two entries plus the instrument key.
    if (models.size() == 1 && models.getFirst().figures.isEmpty())
      empty = true;
    if (!empty) {
      List<Map> grList = new ArrayList<>();
      for (FigureModel fm : models) {
        grList.add(fm.toMap());
      }
      objMap.put("graphs", grList);
    }
    if (objMap.isEmpty()) return objMap;
    objMap.put("instr", getInstrument().getKey());
    return objMap;
  }

  /**
   * A null beforeDefault appends at the end, true places the model just before the default model,
   * and false places it just after. getDefaultModel may first create and append that default. A
   * duplicate root id is logged and ignored, with no dirty flag and no event.
   */
  public void addModel(FigureModel model, Boolean beforeDefault) {
    //Make sure we don't already have a model
    if (findModelById(model.getRootId()) != null) {
      Util.log.warning("AnalysisModel::add() model already exists! " + model.getRootId());
      return;
    }
    if (beforeDefault == null) appendModel(model);
    else if (beforeDefault) addModelBefore(model, getDefaultModel());
    else insertModel(model, null, getDefaultModel());
    dirty.set(true);
    listeners.fire(l -> l.modelAdded(model));
  }

  private void appendModel(FigureModel model) {
    insertModel(model, null, null);
  }

  private void addModelBefore(FigureModel model, FigureModel beforeGM) {
    insertModel(model, beforeGM, null);
  }

  private void insertModel(FigureModel model, FigureModel beforeModel, FigureModel afterModel) {
    // A duplicate root id is skipped silently here, and the model keeps its own history.
    if (findModelById(model.getRootId()) != null) {
      return;
    }
    model.editHistory = undoManager;
    // The before anchor takes precedence. An anchor that is missing from the list falls through to
    // appending at the end.
    if (beforeModel != null && models.contains(beforeModel)) {
      models.add(models.indexOf(beforeModel), model);
    } else if (afterModel != null && models.contains(afterModel)) {
      models.add(models.indexOf(afterModel) + 1, model);
    } else {
      models.add(model);
    }
  }

  public void removeModel(FigureModel model) {
    // Only a model that was actually present marks dirty and notifies listeners.
    if (models.remove(model)) {
      dirty.set(true);
      listeners.fire(l -> l.modelRemoved(model));
    }
  }

  public void addListener(ModelListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ModelListener listener) {
    listeners.remove(listener);
  }

  public void addGraph(CompositeGraph graph) {
    // Registering the same graph twice has no effect. Any add marks the analysis as in use again
    // by zeroing idleSince.
    if (graphs.contains(graph)) return;
    graphs.add(graph);
    idleSince = 0l;
  }

  public void removeGraph(CompositeGraph graph) {
    graphs.remove(graph);
    // The timestamp is taken whenever the list ends up empty, even if the graph passed in was
    // never registered.
    if (graphs.isEmpty()) {
      // Remember when the last graph was removed
      idleSince = System.currentTimeMillis();
    }
  }

  public List<CompositeGraph> getGraphs() {
    // A read-only view over the live list, so it reflects later adds and removes.
    return Collections.unmodifiableList(graphs);
  }

  public long getIdleSince() {
    return idleSince;
  }

  public void addEditListener(EditListener listener) {
    // Edit listeners sit on the shared history and receive the same notifications that drive the
    // dirty and undo flags.
    undoManager.addListener(listener);
  }

  public void removeEditListener(EditListener listener) {
    undoManager.removeListener(listener);
  }

  public void undo() {
    undoManager.undo();
  }

  public void activate() {
    models.forEach(m -> m.activate());
  }

  public void refresh() {
    models.forEach(m -> m.refresh());
    // Re-reads undo and redo availability after every model has refreshed.
    syncUndoState();
  }

  public void redo() {
    undoManager.redo();
  }
}
