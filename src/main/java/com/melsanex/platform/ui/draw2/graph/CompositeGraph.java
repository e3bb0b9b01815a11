/*
 * Builds one chart out of a price graph and a stack of study graphs, one per figure model of an
 * analysis model. All the graphs share one AxisConfig context, one TimeAxis and one DataManager.
 * Bars from the DataManager callbacks move the time axis window, and the affected range is then
 * sent to every graph as a UserEvent. layoutGraphs and computeAxisSizes size the panes and axes,
 * and drawGraph paints them. Changes only set needsLayout or needsRecalc and schedule a repaint,
 * and the next draw applies that pending work. Work that waits on data runs as CompletableFutures
 * on the TradingCalendar executor, with the busy and scrolling flags stopping overlapping runs.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Tasks;
import com.melsanex.common.Util;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.BarUtil;
import com.melsanex.platform.common.Enums.DataOp;
import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.common.Enums.TimeSpan;
import fonts.Fonts;
import com.melsanex.platform.common.Globals;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.DataService;
import com.melsanex.platform.service.TradingCalendar;
import com.melsanex.platform.service.srvc.Service;
import com.melsanex.platform.ui.table.Size;
import com.melsanex.platform.ui.table.TablePanel;

import analysis.model.AnalysisModel;
import analysis.model.AnalysisModelDirectory;
import analysis.model.CompositePriceModel;
import analysis.model.FigureModel;
import analysis.model.ModelListener;

import app.bars.BarLoader;
import app.bars.DataManager;
import app.bars.DataRequest;
import app.bars.TickListener;
import app.bars.UserEvent;

import app.ui.ChartItem;
import app.ui.DefaultSeries;
import app.ui.Figure;
import figures.Selectable;
import app.ui.SimpleComponent;

import text.TextBlock;

import workspace.Workspace;

import java.awt.BasicStroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * One object takes several roles: it hears service connections, is drawn, feeds the bar table,
 * serves as the chart view, and receives data and model callbacks. Each role reads or changes the
 * same graph list and time axis.
 */
public class CompositeGraph implements com.melsanex.platform.service.ConnectionListener, com.melsanex.platform.ui.draw.Drawable, com.melsanex.platform.ui.table.TableSource, view.ChartView, TickListener, ModelListener
{
  // State for Chart//
  AxisConfig context;
  /**
   * All graphs in display order, top to bottom, hidden ones included; live data callbacks reach
   * every entry.
   */
  List graphs = new ArrayList();
  /**
   * Filled only by layoutGraphs in the plain stacked layout; drawGraph paints from it there and
   * changeBarSize refreshes its layers.
   */
  List visibleGraphs = new ArrayList();
  /**
   * The price graph. rebuildGraphs and setSecondaryModels replace it, so code holding an older
   * instance can fall out of step.
   */
  PriceGraph mainGraph;
  TimeAxis timeAxis;
  Size viewSize = new Size(0, 0);
  DataManager dataSet;
  /**
   * Set by onLoadStarted and cleared by onLoadFinished, onError and changeBarSize; while set,
   * drawGraph paints the spinner and setViewSize does not move the bar window.
   */
  boolean showLoading = false;
  /**
   * Stops a new horizontal drag or scrollTo from starting while one still runs on the executor.
   */
  boolean scrolling = false;
  boolean destroyed = false;
  /**
   * Set inside applyVisibleRange's async body; calls made while it is set return null at once.
   */
  boolean busy = false;
  /**
   * Start of the spinner's turning, so its angle is measured from here.
   */
  long loadingStartTime = 0;

  TextBlock loadingText = createText("Loading", new TextStyle(Fonts.getLoadingFont(), Colors.white));

  /**
   * Set by notifyUpdate(resize) and cleared by drawGraph after updateLayout has run.
   */
  boolean needsLayout = false;
  /**
   * Set by notifyUpdate(recalc) and changeBarSize; drawGraph then calls layoutGraphs, which clears
   * it in its finally block.
   */
  boolean needsRecalc = false;
  /**
   * While true, notifyUpdate still records the flags but schedules no repaint.
   */
  boolean updatesSuspended = false;

  /**
   * Vertical drag left over when the last step moved the value range by zero; dragBy adds it to
   * the next step.
   */
  double pendingScroll = 0;

  AnalysisModel source;
  List secondaryModels = new ArrayList();
  List pendingListeners = new ArrayList();

  /**
   * Every graph's change listener is attached here by insertGraph and detached by removeGraph.
   */
  ObjectProperty selectedGraphProperty = new SimpleObjectProperty();
  /**
   * Kept equal to whether the selected graph is a SimpleComponent, through the listener added in
   * the constructor.
   */
  BooleanProperty studySelectedProperty = new SimpleBooleanProperty();

  /**
   * drawGraph draws a wide, faded line above this graph in the stacked layout.
   */
  Graph highlightedGraph;
  /**
   * When set, only this graph is hit-tested, laid out and drawn.
   */
  Graph maximizedGraph;

  StudyGroup studyGroup;
  /**
   * In the grouped layout, draws the wide, faded line at the top of the study group.
   */
  boolean highlightAxis = false;
  /**
   * setViewSize recentres this point after a resize when its x is not -1, the crosshair is shown
   * and the global crosshair preference is off.
   */
  Point2D crosshairPoint = createPoint(-1, -1);

  boolean ignoreResize = false;
  boolean pendingReset = false;
  boolean viewportChanged = false;
  /**
   * drawGraph shifts the graphics by this much before painting the chart and shifts it back before
   * the watermark.
   */
  double translateX = 0;
  /**
   * Tab to select at the next grouped layout, or -1 for none; layoutGraphs uses it once and then
   * resets it to -1.
   */
  int selectedStudyIndex = -1;
  /**
   * Recorded by onDeactivated; applyGroupSettings compares it with the current bar size to decide
   * whether to reload.
   */
  BarSize previousBarSize;

  ListenerList taskQueue = new ListenerList();
  /**
   * runLayoutTasks runs these whenever layoutGraphs changes the height of the price graph or the
   * maximized graph.
   */
  ListenerList layoutTasks = new ListenerList();

  /**
   * Held in a field so this same instance can be removed and added again; the property passes
   * (old, new), so the arguments are swapped for changeBarSize(new, old).
   */
  ChangeListener barSizeListener = (o, b0, b1) -> changeBarSize((BarSize)b1, (BarSize)b0);

  Workspace workspace;
  private Ticker ticker;

  /**
   * The order of steps matters. The context comes first because the study group, time axis and
   * data manager all take it. Secondary models load before rebuildGraphs so the price graph can be
   * composite. Saved per-graph settings need the graphs to exist. The data and property listeners
   * come last, so restoring settings does not fire them.
   */
  public CompositeGraph(AnalysisModel source, Workspace workspace, BarSize barSize, Map settings)
  {
    this.ticker = LiveTicker.get(source.getInstrument());
    context = new AxisConfig(this, null);
    studyGroup = new StudyGroup(context);
    // The bar size is set before the time axis and data manager are made from the same context.
    context.setBarSize(barSize);
    timeAxis = new TimeAxis(context);
    dataSet = new DataManager(context, true);

    this.workspace = workspace;
    this.source = source;
    // Both registrations are undone in destroy.
    this.source.addListener(this);
    this.source.addGraph(this);
    // studySelectedProperty stays true only while the selected graph is a SimpleComponent.
    selectedGraphProperty.addListener((o, oldGraph, graph) -> studySelectedProperty.set(graph != null && graph instanceof SimpleComponent));

    if (settings != null)
    {
      if (settings.containsKey("secondaryModels"))
      {
        for (String s : (List<String>)settings.get("secondaryModels"))
        {
          // The key is the analysis' instrument key and name, joined by ':'.
          int i = s.indexOf(':');
          // Split at the first ':' only, so any further colons stay part of the name. An entry
          // with no colon gives no model.
          AnalysisModel m = i < 0 ? null : AnalysisModelDirectory.loadModel(s.substring(i + 1), MWInstrument.get(s.substring(0, i)));
          // Models that fail to load are dropped, so they are also left out of the next
          // saveSettings.
          if (m != null) {secondaryModels.add(m); m.addGraph(this);}
        }
      }
    }

    // Builds the graphs, composite price graph included when secondary models were loaded above.
    rebuildGraphs();

    if (settings != null)
    {
      // Not applied here: layoutGraphs selects this tab at its next grouped layout.
      if (settings.containsKey("selectedStudy")) selectedStudyIndex = Util.toInt(settings.get("selectedStudy"));
      if (settings.containsKey("graphs"))
      {
        for (Map mm : (List<Map>)settings.get("graphs"))
        {
          // An entry without "id" looks up -1, which matches the first graph whose model root id
          // is -1, mirroring saveSettings, which leaves "id" out for those graphs.
          Graph g = findGraph(mm.containsKey("id") ? Util.toLong(mm.get("id")) : -1);
          if (g == null) continue;
          VerticalAxis axis = g.getValueAxis();
          if (mm.containsKey("top")) axis.setTopMargin(Util.toDouble(mm.get("top")));
          if (mm.containsKey("bottom")) axis.setBottomMargin(Util.toDouble(mm.get("bottom")));
          // paneHeight is the study's pixel height in the stacked layout.
          if (mm.containsKey("height")) g.paneHeight = Util.toDouble(mm.get("height"));
          if (g instanceof PriceGraph)
          {
            // Scaling is taken only from the price graph's entry; without "scaleType" it falls
            // back to auto scale.
            if (mm.containsKey("scaleType")) context.setScaling(Scaling.fromShortCode((String) mm.get("scaleType")));
            else context.setScaling(Scaling.AUTO_SCALE);
            // These keys pair with saveSettings: rangeTicks maps to max price, squareBars to gap
            // and squareTicks to min price.
            if (mm.containsKey("rangeTicks")) context.setMaxPrice(Util.toDouble(mm.get("rangeTicks")));
            if (mm.containsKey("squareBars")) context.setGap(Util.toDouble(mm.get("squareBars")));
            if (mm.containsKey("squareTicks")) context.setMinPrice(Util.toDouble(mm.get("squareTicks")));
          }
        }
      }
      // Context settings are restored after the per-graph entries, so any value it sets replaces
      // one set above.
      if (settings.containsKey("context")) context.restoreSettings((Map)settings.get("context"));
    }

    // Registered only now, so data callbacks never find the graphs half built.
    dataSet.addListener(this);
    // Percent-change bars are measured against the context's bar, so each new bar re-bases every loader.
    context.getBarProperty().addListener((o, before, bar) -> {
      // One loader per request, looked up by the request's bar size and instrument.
      for (DataRequest r : (List<DataRequest>)dataSet.getRequests())
        dataSet.getLoader(r.getBarSize(), r.getInstrument()).updatePercentChange((Bar)bar, (Bar)before);
    });
    // Bar size changes now reach changeBarSize.
    context.getBarSizeProperty().addListener(barSizeListener);

    context.getInstrument2();
    // connected() then calls onReconnected; destroy removes this listener.
    TradingCalendar.addConnectionListener(this);

    mainGraph.updateAxis();

    TablePanel panel = new TablePanel();
    setTablePanel(panel);
    // The panel reads its columns and rows back from getColumnNames and getRows.
    panel.setSource(this);

    // The first table refresh is deferred until after construction.
    invokeLater(() -> panel.refresh(true));
  }

  @Override
  public ListenerList getUpdateListeners()
  {
    return updateListeners;
  }

  @Override
  public void repaint() {Tasks.schedule(refreshTask, 10);}
  private ListenerList updateListeners = new ListenerList();
  private Runnable refreshTask = () -> redraw();

  public boolean isHidden() {return false;}
  public void setTablePanel(TablePanel p) {tablePanel = p;}
  public TablePanel getTablePanel() {return tablePanel;}
  protected TablePanel tablePanel;
  public void onActivated(boolean activated) {}

  public boolean isPaused() {return false;}
  public AxisConfig getChart() {return context;}
  public String getName() {return source.getName();}

  public Workspace getWorkspace() {return workspace;}
  public boolean isViewportChanged() {return viewportChanged;}
  public List getGraphs() {return graphs;}
  public Ticker getTicker() {return ticker;}
  public TimeAxis getTimeAxis() {return timeAxis;}
  /**
   * Scans the list rather than returning the field, and gives the first PriceGraph found or null.
   */
  public PriceGraph getMainGraph()
  {
    for (Graph g : (List<Graph>)graphs) if (g instanceof PriceGraph) return (PriceGraph)g;
    return null;
  }

  /**
   * Matches on the model's root id; the first match wins.
   */
  Graph findGraph(long id)
  {
    for (Graph g : (List<Graph>)graphs) if (g.model.getRootId() == id) return g;
    return null;
  }

  /**
   * Builds the map the constructor reads back. A chart that is only a price graph with both
   * margins at 10 and auto scale saves no "graphs" list at all. Otherwise each graph records its
   * id, non-zero margins, and either the price scaling keys or, for studies, its height.
   */
  public Map saveSettings()
  {
    Map settings = new HashMap();
    Map cSettings = context.createSettingsMap();
    // An empty context map is left out, so the constructor does not restore it.
    if (!cSettings.isEmpty()) settings.put("context", cSettings);

    if (!secondaryModels.isEmpty())
    {
      List secIds = new ArrayList();
      for (AnalysisModel m : (List<AnalysisModel>)secondaryModels)
      {
        secIds.add(m.getAnalysis().getKey());
      }
      settings.put("secondaryModels", secIds);
    }

    if (graphs.size() == 1 && graphs.getFirst() instanceof PriceGraph)
    {
      VerticalAxis axis = ((Graph)graphs.getFirst()).getValueAxis();
      // For example, margins 10 and 10 with auto scale return here with at most "context" and
      // "secondaryModels".
      if (axis.getTopMargin() == 10.0 && axis.getBottomMargin() == 10.0 && context.isAutoScale()) return settings;
    }

    List graphSettings = new ArrayList();
    settings.put("graphs", graphSettings);
    // Shadows the field with the first PriceGraph in the list, so g == mainGraph matches that one
    // graph.
    PriceGraph mainGraph = getMainGraph();
    for (Graph g : (List<Graph>)graphs)
    {
      Map gs = new HashMap();
      graphSettings.add(gs);
      // A root id of -1 is left out; on restore the missing id looks up -1 again.
      if (g.getModel().getRootId() != -1) gs.put("id", g.getModel().getRootId());
      VerticalAxis axis = g.valueAxis;
      if (axis.getTopMargin() != 0) gs.put("top", axis.getTopMargin());
      if (axis.getBottomMargin() != 0) gs.put("bottom", axis.getBottomMargin());
      if (g == mainGraph)
      {
        // rangeTicks is saved only when the scale is not automatic, while squareBars and
        // squareTicks follow square scale alone.
        if (!context.isAutoScale()) gs.put("scaleType", context.getScaling().getShortCode());
        if (!context.isAutoScale() && context.getMaxPrice() != null) gs.put("rangeTicks", context.getMaxPrice());
        if (context.isSquareScale())
        {
          gs.put("squareBars", context.getGap());
          if (context.getMinPrice() != null) gs.put("squareTicks", context.getMinPrice());
        }
      }
      else gs.put("height", g.getPaneHeight());
    }

    // Index 0 is not saved; with no saved index, computeAxisSizes selects tab 0 anyway when
    // nothing is selected.
    if (context.isGroupStudies() && studyGroup.getSelectedIndex() > 0) settings.put("selectedStudy", studyGroup.getSelectedIndex());
    return settings;
  }

  public void addLayoutTask(Runnable task) {layoutTasks.add(task);}
  public void removeLayoutTask(Runnable task) {layoutTasks.remove(task);}
  /**
   * Called from layoutGraphs only when the price or maximized graph changed height.
   */
  private void runLayoutTasks()
  {
    for (Runnable r : (List<Runnable>)layoutTasks.getListeners()) r.run();
  }

  /**
   * Copies the study tab order and selection from another chart only when studies are both locked
   * and grouped. It then adds back the bar size listener that onDeactivated removed. When the bar
   * size moved since deactivation, it reloads first and shows the newest bars after that;
   * otherwise it shows them at once if the view has width.
   */
  public void applyGroupSettings(CompositeGraph copyFrom)
  {
    ChartSettings chartSettings = context.getChartSettings();
    if (chartSettings.isLockStudies() && chartSettings.isGroupStudies() && copyFrom != null)
    {
      studyGroup.reorderFrom(copyFrom.studyGroup);
      studyGroup.selectTab(copyFrom.studyGroup.getSelectedIndex());
      selectedStudyIndex = copyFrom.studyGroup.getSelectedIndex();
    }
    // The context's series property is cleared to null.
    context.getSeriesProperty().set(null);
    context.getBarSizeProperty().addListener(barSizeListener);
    mainGraph.updateAxis();

    if (previousBarSize != null && previousBarSize != context.getBarSize())
    {
      // Showing the latest bars waits for the reload, because they need the bars at the new size.
      changeBarSize(context.getBarSize(), previousBarSize).thenRun(() -> {if (viewSize.getWidth() > 0) showLatestBars();});
    }
    else if(viewSize.getWidth() > 0) showLatestBars();
    notifyUpdate(true, true);
  }

  /**
   * Records the bar size and stops listening, so bar size changes made while inactive are applied
   * later by applyGroupSettings, not now.
   */
  public void onDeactivated()
  {
    previousBarSize = context.getBarSize();
    context.getBarSizeProperty().removeListener(barSizeListener);
  }

  @Override
  public boolean isDestroyed() {return destroyed;}
  /**
   * The flag makes a second call do nothing; layoutGraphs and setRange2 also check it.
   */
  public void destroy()
  {
    if (destroyed) return;
    destroyed = true;
    onDeactivated();
    dataSet.destroy();
    // Clears the spinner and asks for a final repaint.
    if (showLoading) onLoadFinished();
    for (Graph g : (List<Graph>)graphs) g.destroy();
    studyGroup.destroy();
    context.onDispose();
    TradingCalendar.removeConnectionListener(this);
    source.removeListener(this);
    source.removeGraph(this);
    for (AnalysisModel m : (List<AnalysisModel>)secondaryModels) m.removeGraph(this);
  }
  public void onShown() {}

  public AnalysisModel getSource() {return source;}
  /**
   * One name per figure model that has a main model, in the source's model order.
   */
  public List getStudyNames()
  {
    List names = new ArrayList();
    for (FigureModel m : (List<FigureModel>)source.getModels()) if (m.getMainModel() != null) names.add(m.getMainModel().getName());
    return names;
  }
  /**
   * Attaches a new list of secondary models and rebuilds the price graph at its old position. With
   * no secondaries it is a plain graph of the source's default model. Otherwise it is a composite
   * of the source's default model followed by each secondary's default model.
   */
  public void setSecondaryModels(List models)
  {
    // Same length and the same objects in the same order means nothing changed; for example [A, B]
    // against [A, C] differs at index 1 and goes on to rebuild.
    if (models.size() == secondaryModels.size())
    {
      boolean foundDiff = false;
      for (int i = 0; i < models.size(); i++) if (models.get(i) != secondaryModels.get(i))
      {
        foundDiff = true;
        break;
      }
      if (!foundDiff) return;
    }
    for (AnalysisModel m : (List<AnalysisModel>)secondaryModels)
    {
      m.removeListener(this);
      m.removeGraph(this);
    }
    secondaryModels.clear();
    for (AnalysisModel m : (List<AnalysisModel>)models) {secondaryModels.add(m); m.addGraph(this);}

    // Removing and inserting at the same index keeps the price graph's place in the stack; an
    // index of -1 makes insertGraph append it.
    int idx = graphs.indexOf(mainGraph);
    removeGraph(mainGraph);
    if (secondaryModels.isEmpty())
    {
      mainGraph = (PriceGraph)source.getDefaultModel().createGraphItem(context);
      insertGraph(mainGraph, idx);
    }
    else
    {
      // Source model first, then secondaries in list order.
      List pmodels = Util.toList(source.getDefaultModel());
      for (AnalysisModel m : (List<AnalysisModel>)secondaryModels) pmodels.add(m.getDefaultModel());
      CompositePriceModel pmodel = new CompositePriceModel(pmodels);
      mainGraph = new PriceGraph(pmodel, context);
      insertGraph(mainGraph, idx);
    }
    // The new graph is filled from its model before the full relayout that notifyUpdate requests.
    mainGraph.loadFromModel();
    notifyUpdate(true, true);
  }

  /**
   * Besides toggling the two items, it clears selection on every figure and drawable of every
   * graph except the new item, so at most that item stays selected.
   */
  private void setSelection(Selectable newItem, Selectable oldItem)
  {
    if (oldItem != null) oldItem.setSelected(false);
    if (newItem != null) newItem.setSelected(true);
    for (Graph g : (List<Graph>)graphs)
    {
      // Each figure and drawable other than newItem is deselected.
      g.figures.forEach(item -> {if (newItem != item) item.setSelected(false);});
      g.drawables.forEach(fig -> {if (newItem != fig) fig.setSelected(false);});
    }
    notifyUpdate(false, false);
  }

  /**
   * The new graph's index is the model's position in the source list, so display order follows
   * model order. In grouped mode a new study becomes the selected tab. Without a view height,
   * layout waits for setViewSize.
   */
  public void modelAdded(FigureModel model)
  {
    Graph graph = model.createGraphItem(context);
    graph.loadFromModel();
    insertGraph(graph, source.getModels().indexOf(model));
    if (context.isGroupStudies() && graph instanceof StudyGraph) studyGroup.setSelectedStudy((StudyGraph)graph);
    if (viewSize.getHeight() > 0)
    {
      layoutGraphs();
      computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
      updateLayout();
      notifyUpdate(false, false);
    }
  }

  /**
   * Scans a copy because removeGraph changes the list. Only the first graph of the model is
   * removed. reloadIfNeeded then rebuilds the data requests without that graph's figures.
   */
  public void modelRemoved(FigureModel model)
  {
    for (Graph g : new ArrayList<Graph>(graphs))
    {
      if (g.model == model)
      {
        removeGraph(g);
        if (viewSize.getHeight() > 0)
        {
          layoutGraphs();
          computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
        }
        reloadIfNeeded();
        if (viewSize.getHeight() > 0)
        {
          updateLayout();
          notifyUpdate(false, false);
        }
        return;
      }
    }
  }

  /**
   * Runs the usual relayout chain. layoutGraphs sets pane bounds, computeAxisSizes fits the axis
   * widths into them, updateLayout lays out each graph inside, and notifyUpdate schedules the
   * paint. The other reordering methods run the same chain.
   */
  public void onModelChanged(FigureModel model)
  {
    layoutGraphs();
    computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
    updateLayout();
    notifyUpdate(false, false);
  }

  public void addGraph(Graph graph) {insertGraph(graph, -1);}
  /**
   * A graph already present is ignored. An index outside 0..size-1 appends. The graph then listens
   * to the selection property and is refreshed, reset and updated in that order.
   */
  public void insertGraph(Graph graph, int index)
  {
    if (graphs.contains(graph)) return;
    if (index >= 0 && index < graphs.size()) graphs.add(index, graph);
    else graphs.add(graph);
    selectedGraphProperty.addListener(graph.getChangeListener());
    graph.refreshLayout();
    graph.onReset();
    graph.onUpdate();
  }

  /**
   * Only detaches the graph; it is not destroyed, so setSecondaryModels and modelRemoved leave its
   * cleanup to the graph.
   */
  public void removeGraph(Graph graph)
  {
    graphs.remove(graph);
    selectedGraphProperty.removeListener(graph.getChangeListener());
  }

  /**
   * Swaps with the graph above; a missing graph or one already on top does nothing. For example,
   * moving B in [P, A, B] gives [P, B, A].
   */
  public void moveGraphUp(Graph graph)
  {
    int idx = graphs.indexOf(graph);
    if (idx <= 0) return;
    graphs.remove(graph);
    graphs.add(idx - 1, graph);
    layoutGraphs();
    computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
    updateLayout();
    notifyUpdate(false, false);
  }

  /**
   * Swaps with the graph below; a missing graph or one already last does nothing.
   */
  public void moveGraphDown(Graph graph)
  {
    int idx = graphs.indexOf(graph);
    if (idx < 0 || idx >= graphs.size() - 1) return;
    graphs.remove(graph);
    graphs.add(idx + 1, graph);
    layoutGraphs();
    computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
    updateLayout();
    notifyUpdate(false, false);
  }

  /**
   * toIndex counts positions before the removal, so moving down lowers it by one. For example,
   * moving A (index 1) to 3 in [P, A, B, C] leaves [P, B, C], inserts at 2 and gives [P, B, A, C].
   * Indexes at or past the end append.
   */
  public void moveGraph(Graph graph, int toIndex)
  {
    int idx = graphs.indexOf(graph);
    if (idx < 0) return;
    graphs.remove(graph);
    if (idx < toIndex) toIndex--;
    if (toIndex < graphs.size()) graphs.add(toIndex, graph);
    else graphs.add(graph);
    layoutGraphs();
    computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
    updateLayout();
    notifyUpdate(false, false);
  }

  /**
   * The local list shadows the field with only the visible graphs.
   */
  public Graph graphAt(Point2D p)
  {
    Graph maxGraph = maximizedGraph;
    List graphs = getVisibleGraphs();
    // A maximized graph hides the others, so points outside it hit nothing.
    if (maxGraph != null)
    {
      if (maxGraph.bounds.contains(p)) return maxGraph;
      return null;
    }
    else if (context.isGroupStudies() && graphs.size() > 1)
    {
      // In grouped mode only the price graph and the study on the selected tab can be hit.
      if (mainGraph.bounds.contains(p)) return mainGraph;
      if (studyGroup.getBounds().contains(p))
      {
        StudyGraph sg = studyGroup.getSelectedStudy();
        if (sg != null && sg.getBounds().contains(p)) return sg;
      }
      return null;
    }
    // Stacked layout: the first visible graph whose bounds hold the point.
    for (Graph g : (List<Graph>)graphs) if (g.bounds.contains(p)) return g;
    return null;
  }

  /**
   * Price graphs are always kept. Studies are kept only when defaults are enabled, studies are
   * shown, and the study has no figure or a visible one. Any other graph type is left out. The
   * list is new on each call.
   */
  public List getVisibleGraphs()
  {
    List list = new ArrayList();
    boolean visibleStudies = (context.isDefaultEnabled() && context.isStudyVisible());
    for (Graph g : (List<Graph>)graphs)
    {
      if (g instanceof PriceGraph) list.add(g);
      else if (visibleStudies && g instanceof StudyGraph && (g.getFigure() == null || g.getFigure().isVisible())) list.add(g);
    }
    return list;
  }

  /**
   * Destroys and clears all graphs, then creates one per source model in model order. A
   * price-enabled model becomes the price graph, as a composite when secondary models exist; if
   * several are price-enabled, the last one ends up in mainGraph. Loading from the models waits
   * until every graph is in the list.
   */
  public void rebuildGraphs()
  {
    for (Graph g : (List<Graph>)graphs) g.destroy();
    graphs.clear();

    for (FigureModel model : (List<FigureModel>)source.getModels())
    {
      if (model.isPriceEnabled())
      {
        if (secondaryModels.isEmpty()) addGraph(mainGraph = (PriceGraph)model.createGraphItem(context));
        else
        {
          List pmodels = Util.toList(model);
          for (AnalysisModel m : (List<AnalysisModel>)secondaryModels) pmodels.add(m.getDefaultModel());
          CompositePriceModel pmodel = new CompositePriceModel(pmodels);
          addGraph(mainGraph = new PriceGraph(pmodel, context));
        }
      }
      else addGraph(model.createGraphItem(context));
    }

    for (Graph g : (List<Graph>)graphs) g.loadFromModel();
    layoutGraphs();
  }

  /**
   * Looks through each graph's figuresById in display order and returns the first hit; a null id
   * gives null.
   */
  public ChartItem findItem(Long id)
  {
    if (id == null) return null;
    for (Graph g : (List<Graph>)graphs)
    {
      ChartItem item = g.figuresById.get(id);
      if (item != null) return item;
    }
    return null;
  }

  /**
   * The flags build up even while updates are suspended, so the first repaint after resuming
   * applies them all.
   */
  public void notifyUpdate(boolean resize, boolean recalc)
  {
    if (recalc) needsRecalc = true;
    if (resize) needsLayout = true;
    // relayout(false) depends on this: its work only sets the flags, and the next draw applies
    // them.
    if (updatesSuspended) return;
    // A failure while scheduling is logged and swallowed, so callers on the executor keep going.
    try
    {
      repaint();
    }
    catch (Exception e)
    {
      Util.log.warning("CompositeGraph::notifyUpdate() $exc");
      e.printStackTrace();
    }
  }

  /**
   * Each reconnect recomputes requests and refreshes data; disconnects are ignored.
   */
  @Override
  public void connected(Service srvc)
  {
    onReconnected();
  }

  @Override
  public void disconnected(Service srvc, String reason) {}

  /**
   * A full reset, so a repaint is scheduled.
   */
  public void refresh() {relayout(true);}
  /**
   * Resets the axis and graphs, reapplies the context margins under auto scale, and rebuilds the
   * price graph's range. With fullReset false, repaint scheduling is held off until the end and
   * then restored to its old value.
   */
  public void relayout(boolean fullReset)
  {
    boolean wasSuspended = updatesSuspended;
    if (!fullReset) updatesSuspended = true;
    try
    {
      timeAxis.refresh();
      for (Graph g : (List<Graph>)graphs) g.reset();
      VerticalAxis axis = mainGraph.getValueAxis();
      if (context.isAutoScale())
      {
        axis.topMargin = context.getOffsetTop();
        axis.bottomMargin = context.getOffsetBottom();
      }
      mainGraph.recalcRange();
      mainGraph.needsLayout();
      mainGraph.updateAxis();
      mainGraph.onInit();
      // In percent-change mode the base bar becomes the first visible bar; a first index below 0
      // is clamped to 0.
      if (context.isPercentChange())
      {
        int idx = Math.max(timeAxis.firstVisibleIndex, 0);
        if (idx < timeAxis.getBars().size()) context.setBar(timeAxis.getBar(idx));
      }
      // When the label size no longer matches the axis spacing, the window is rebuilt at the label
      // size, keeping its right edge.
      if (context.getLabelSize() != timeAxis.barSpacing)
      {
        double remainder = 0;
        long lastBarTime = timeAxis.getEndTime();
        if (timeAxis.isAtEnd() && !timeAxis.getBars().isEmpty())
        {
          // The gap at the right: for example, a graph max x of 800 with the end time at x 780
          // gives 20 px, which is kept as the offset.
          remainder = mainGraph.getSize().getMaxX() - timeAxis.timeToX(timeAxis.getEndTime());
          lastBarTime = timeAxis.getBars().getLast().getStartTime();
        }
        // Forced, so it runs even when the label size seems unchanged; it is async and may still
        // be running when relayout returns.
        applyVisibleRange(context.getLabelSize(), lastBarTime, remainder, true);
      }
      notifyUpdate(true, true);
    } finally
    {
      if (!fullReset) updatesSuspended = wasSuspended;
    }
  }

  @Override
  public void onResize(double width, double height)
  {
    setViewSize(new Size(width,height));
  }

  public Size getViewSize() {return viewSize;}

  /**
   * Resizes while keeping the newest visible bar at the right edge. The last visible index and, at
   * the end, the empty gap right of the last bar are taken before the new size is applied. The
   * first time the view gets a width, bars are loaded or shown instead. Nothing moves while
   * loading.
   */
  public void setViewSize(Size d)
  {
    if (Util.isEqual(d, viewSize)) return;
    Bar lastBar = timeAxis.getCurrentBar();
    double width = mainGraph.getWidth();
    double remainder = 0;
    List bars = timeAxis.getBars();
    int lastIndex = timeAxis.getLastVisibleIndex();
    // The gap right of the last bar, measured at the old width.
    if (timeAxis.isAtEnd() && lastBar != null) remainder = width - timeAxis.timeToX(lastBar.getStartTime());
    // A width of 0 or less before this call means the view has just become visible.
    boolean initialLoad = viewSize.getWidth() <= 0;
    viewSize = d;
    layoutGraphs();
    updateLayout();
    viewportChanged = true;
    // Loading is under way; onHistoricalData will place the window when the data arrives.
    if (showLoading) return;
    if (initialLoad)
    {
      // refreshBars is scheduled only when reloadIfNeeded reports that not all data is loaded.
      if (!reloadIfNeeded())
        Tasks.runLater(() -> refreshBars());
    }
    else
    {
      // The window updates below only set flags; the repaint comes afterwards.
      updatesSuspended = true;
      try
      {
        width = mainGraph.getWidth();
        // Keeping the old right gap: for width 800 and gap 40, 760 px is left; the width never
        // drops below 50 px, or the graph width if that is smaller.
        if (timeAxis.isAtEnd())
        {
          width -= remainder;
          if (width < Math.min(mainGraph.getWidth(), 50)) width = Math.min(mainGraph.getWidth(), 50);
        }
        // For example, 760 px at label size 10 gives 76 bars, ending at the old last index with 0
        // px of offset.
        int count = (int)Math.floor(width / context.getLabelSize());
        timeAxis.updateBars(bars, lastIndex - count, lastIndex, width - count * context.getLabelSize());
        // The first visible bar, clamped to 0, becomes the context's base bar.
        if (!bars.isEmpty()) context.setBar((Bar)bars.get(Math.max(timeAxis.getFirstVisibleIndex(), 0)));
        for (DataRequest req : (List<DataRequest>)dataSet.getRequests())
        {
          List dataBars = dataSet.getBars(req);
          if (Util.isEmpty(dataBars))
          {
            Util.log.warning("CompositeGraph::onMoveDisplay() bars is empty: " + dataBars + " " + req.getInstrument());
          }
          else
          {
            // Each request gets its own event, with start and end indexes found in its own bar
            // list.
            UserEvent evt = new UserEvent(DataOp.VISIBLE_RANGE, req.isPrimary(), dataBars, req.getInstrument(), req.getBarSize(),
                    timeAxis.findStartIndex(dataBars), timeAxis.findEndIndex(dataBars));
            ArrayList delayed = new ArrayList();
            for (Graph g : (List<Graph>)graphs)
            {
              // Graphs with a painter layer get the event after all the others.
              if (g.hasPainterLayer()) delayed.add(g);
              else g.onUserEvent(evt);
            }
            for (Graph g : (ArrayList<Graph>)delayed) g.onUserEvent(evt);
          }
        }
      }
      finally {updatesSuspended = false;}
    }
    // The crosshair is only recentred when it is shown.
    if (!context.isCrosshairShown()) return;
    if (!Globals.getPreferences().isGlobalCrossHair()  && crosshairPoint.getX() != -1)
    {
      crosshairPoint = createPoint(viewSize.getWidth()/2, viewSize.getHeight()/2);
    }
  }

  /**
   * Runs on the TradingCalendar executor and blocks there until the refreshed data arrives.
   * Before the view has any width nothing changes, and the future returned is already done.
   */
  CompletableFuture changeBarSize(BarSize newBarSize, BarSize oldBarSize)
  {
    if (viewSize.getWidth() == 0) return CompletableFuture.completedFuture(null);
    return CompletableFuture.supplyAsync(() -> {
      // Each graph learns of the switch before the requests change.
      graphs.forEach((Consumer<Graph>) g -> g.setBarSize(oldBarSize, newBarSize));
      // The primary request is rebuilt at the new size, reusing the old primary's bar count and
      // start time, and is put first.
      ArrayList requests = new ArrayList(dataSet.getRequests());
      DataRequest primary = dataSet.getPrimaryLoader().getRequest();
      requests.remove(primary);
      // The fourth argument is twice the visible bar count, for example 160 when 80 bars fit.
      DataRequest req = new DataRequest(context.getTicker(), newBarSize, true, getVisibleBarCount()*2, primary.getBarCount(), primary.getStartTime());
      requests.add(0, req);
      // Any other request with the new primary's key is dropped, so the data manager never holds
      // two requests for the same data.
      for (DataRequest dr : new ArrayList<DataRequest>(requests))
      {
        if (Util.isEqual(dr.getKey(), req.getKey()) && dr != req) requests.remove(dr);
      }
      dataSet.setRequests(requests);
      updateDataRequests();
      // The spinner is cleared and a full recalc is flagged before the wait below.
      showLoading = false;
      needsRecalc = true;
      // A failed refresh is printed, and the layers below are refreshed anyway.
      try {dataSet.refreshAsync().get();} catch(Exception e) {e.printStackTrace();}
      // Only the stacked-layout list is refreshed here.
      for (Graph g : (List<Graph>)visibleGraphs) g.refreshLayers();
      return null;
    }, TradingCalendar.getExecutor());
  }

  /**
   * Turns the bar index into that bar's start time; with no bar there, -1 is passed.
   */
  public CompletableFuture setVisibleRange(int labelSize, int indexToCenter, double offset)
  {
    Bar bar = timeAxis.getBar(indexToCenter);
    return applyVisibleRange(labelSize, bar == null ? -1 : bar.getStartTime(), offset, false);
  }

  /**
   * Returns null rather than a future when busy, or when the size is unchanged and not forced.
   * Otherwise it sets the label size and rebuilds the window so it ends at the bar found for the
   * given time, or at the last bar when none is found. It then sends the new range to the graphs
   * and loads more data if the requests grew.
   */
  private CompletableFuture applyVisibleRange(int labelSize, long indexToCenter, double offset, boolean force)
  {
    if (busy) return null;
    // Label sizes are capped at 200 px.
    if (labelSize > 200) labelSize = 200; // max
    if (!force && context.getLabelSize() == labelSize) return null;
    final int finalSize = labelSize;
    return CompletableFuture.supplyAsync(() -> {
      try
      {
        busy = true;
        context.setLabelSize(finalSize);
        // For example, width 805 with offset 5 leaves 800; at size 12 that gives ceil(66.67) = 67
        // bars and a remainder of 800 - 804 = -4.
        double width = mainGraph.getSize().getWidth() - offset;
        int count = (int)Math.ceil(width / finalSize);
        double remainder = width - count * finalSize;
        // The parameter holds a time, which is looked up in the axis bars.
        int idx = BarUtil.findIndex(timeAxis.getBars(), indexToCenter);
        if (idx < 0) idx = timeAxis.getBars().size()-1;
        timeAxis.clearTicks(finalSize);
        timeAxis.updateBars(timeAxis.bars, idx - count, idx, remainder);
        for (DataRequest req : (List<DataRequest>)dataSet.getRequests())
        {
          List dataBars = dataSet.getBars(req.getBarSize(), req.getInstrument());
          if (dataBars == null || dataBars.isEmpty()) continue;
          UserEvent evt = new UserEvent(DataOp.VISIBLE_RANGE, req.isPrimary(), dataBars, req.getInstrument(), req.getBarSize(),
                  timeAxis.findStartIndex(dataBars), timeAxis.findEndIndex(dataBars));
          for (Graph g : (List<Graph>)graphs) g.onUserEvent(evt);
        }
        // When the requests changed, the method waits here for the load before asking for a
        // repaint.
        if (updateDataRequests()) dataSet.loadAsync().get();
        notifyUpdate(false, false);
      }
      catch(Exception e) {e.printStackTrace();}
      finally
      {
        // Cleared even after a failure, and square scaling is reapplied either way.
        busy = false;
        mainGraph.applySquareScale();
      }
      return null;
    }, TradingCalendar.getExecutor());
  }

  /**
   * Checks each bar size and instrument of a figure against the loaded data. No loader means
   * false. A loader not due for retry returns true at once, with no further pairs checked. A
   * loader due for retry returns false when it fails the figure's constraints. A figure with no
   * sizes or instruments is true.
   */
  boolean isDataAvailable(Figure series)
  {
    for (BarSize size : (List<BarSize>)series.getSizes())
    {
      int barCount = series.getBarCount(size);
      long startTime = series.getStartTime();
      for (MWInstrument i : (List<MWInstrument>)series.getInstruments())
      {
        DataRequest dr = new DataRequest(tickerFor(i), size, false, -1, barCount, startTime);
        BarLoader bl = dataSet.getLoader(size, i);
        if (bl == null) return false;
        else if (!bl.isRetryDue()) return true;
        else if (!bl.meetsConstraints2(dr)) return false;
      }
    }
    return true;
  }

  /**
   * Merges a series' data needs into a copy of the current requests. A missing size and instrument
   * pair adds a request; an existing one grows its bar count or moves its start earlier, where -1
   * means no start. alreadyLoaded notes a pair whose current request already covers the series.
   */
  public void applySettings(DefaultSeries series)
  {
    List requests = new ArrayList(dataSet.getRequests());
    boolean fullReload = false;
    boolean alreadyLoaded = false;
    for (BarSize size : (List<BarSize>)series.getSizes())
    {
      int barCount = series.getBarCount(size);
      long startTime = series.getStartTime();
      for (MWInstrument i : (List<MWInstrument>)series.getInstruments())
      {
        DataRequest dr = dataSet.getRequest(size, i);
        // No request for this pair yet, so a secondary request is added.
        if (dr == null)
        {
          requests.add(new DataRequest(tickerFor(i), size, false, -1, barCount, startTime));
          fullReload = true;
        }
        else
        {
          int idx = requests.indexOf(dr);
          // For example, a request of 500 bars with start -1 and a series wanting 800 from time T
          // becomes 800 bars starting at T after the two steps below.
          if (barCount > dr.getBarCount())
          {
            requests.set(idx, dr.withBarCount(barCount));
            fullReload = true;
          }
          // The start update builds on the list entry, so a bar count raised just above is kept.
          if (startTime != -1 && (startTime < dr.getStartTime() || dr.getStartTime() == -1))
          {
            requests.set(idx, ((DataRequest)requests.get(idx)).withStartTime(startTime));
            fullReload = true;
          }
          // The pair is covered when the existing request has at least as many bars and starts no
          // later, or the series has no start.
          if (barCount <= dr.getBarCount() && (startTime == -1 || (startTime >= dr.getStartTime() && dr.getStartTime() != -1)))
          {
            alreadyLoaded = true;
          }
        }
      }
    }
    // Requests are replaced only when something grew.
    if (fullReload) dataSet.setRequests(requests);
    // Before any bars are on the axis, the series is not notified.
    if (timeAxis.getBars().isEmpty()) return;
    // When data must still be fetched, a series with a covered pair is notified now, and the load
    // runs in the background.
    if (fullReload && !isDataAvailable(series))
    {
      if (alreadyLoaded) series.notifyChanged();
      dataSet.loadAsync();
    }
    else series.notifyChanged();
  }

  /**
   * True when everything is loaded. Otherwise it starts an async load, only once the axis has
   * bars, and returns false without waiting.
   */
  public boolean reloadIfNeeded()
  {
    updateDataRequests();
    if (dataSet.allLoaded()) return true;
    if (!timeAxis.getBars().isEmpty()) dataSet.loadAsync();
    return false;
  }

  /**
   * Rebuilds the full set of requests the graphs need. The primary comes first, grown when the
   * needed count reaches its capacity. Each plot figure's size and instrument pair is merged by
   * key, keeping the largest bar count and the earliest start. The new set is written back only
   * when it differs from the current one, and then true is returned.
   */
  boolean updateDataRequests()
  {
    int visibleBarCount = getVisibleBarCount() * 2;
    // When scrolled back, the need runs from the first visible bar to the end plus one screen:
    // 1000 bars, first visible 700 and 100 on screen give 400.
    if (!timeAxis.isAtEnd()) visibleBarCount = timeAxis.bars.size() - timeAxis.firstVisibleIndex + getVisibleBarCount();

    HashMap<String, DataRequest> requestMap = new HashMap();
    for (DataRequest req : (List<DataRequest>)dataSet.getRequests()) requestMap.put(req.getKey(), req);
    DataRequest primary = dataSet.getPrimaryLoader().getRequest();
    if (visibleBarCount >= primary.getCapacity()) primary = primary.withBarCount(visibleBarCount);
    // Insertion order keeps the primary request first in the list handed to setRequests.
    LinkedHashMap<String, DataRequest> nreqs = new LinkedHashMap<>();
    nreqs.put(primary.getKey(), primary);

    for (Graph g : (List<Graph>)graphs)
    {
      for (Figure series : (List<Figure>)g.getPlotFigures())
      {
        for (BarSize size : (List<BarSize>)series.getSizes())
        {
          int barCount = series.getBarCount(size);
          long startTime = series.getStartTime();
          for (MWInstrument i : (List<MWInstrument>)series.getInstruments())
          {
            String key = DataRequest.keyOf(i, size);
            DataRequest nreq = nreqs.get(key);
            if (nreq == null)
            {
              nreq = new DataRequest(tickerFor(i), size, false, -1, barCount, startTime);
              nreqs.put(key, nreq);
            }
            else
            {
              // nreq is reassigned, so the start update below keeps the larger bar count.
              if (barCount > nreq.getBarCount()) nreqs.put(key, nreq = nreq.withBarCount(barCount));
              if (startTime != -1 && (startTime < nreq.getStartTime() || nreq.getStartTime() == -1))
              {
                nreqs.put(key, nreq.withStartTime(startTime));
              }
            }
          }
        }
      }
    }
    boolean updateRequired = false;
    // A different count of keys always counts as a change.
    if (requestMap.size() != nreqs.size()) updateRequired = true;
    else
    {
      for (String k : nreqs.keySet())
      {
        // Requests are compared by reference against the current request with the same key.
        if (nreqs.get(k) != requestMap.get(k)) {updateRequired = true; break;}
      }
    }
    if (updateRequired)
    {
      dataSet.setRequests(new ArrayList(nreqs.values()));
      return true;
    }
    return false;
  }

  Ticker tickerFor(MWInstrument i) {return LiveTicker.get(i);}

  /**
   * The price graph's size rect starts after the left axis width set by computeAxisSizes.
   */
  public boolean isLeftOfAxis(Point2D p) {return p.getX() < mainGraph.getSize().getX();}

  /**
   * 100 before the view has width; otherwise the graph width over the label size, rounded: 800 /
   * 12 gives 67.
   */
  public int barsForSpacing(int labelSize)
  {
    if (viewSize.getWidth() <= 0) return 100;
    return (int)Math.round(mainGraph.getSize().getWidth() / labelSize);
  }

  public int getVisibleBarCount() {return barsForSpacing(context.getLabelSize());}

  public void clearPendingScroll() { pendingScroll = 0; }

  /**
   * Vertical drags move the price range only when the scale is not automatic. Horizontal drags
   * move the bar window in pixels, growing the primary request when the window nears the oldest
   * loaded bar. With no horizontal part, only the price graph is re-inited.
   */
  public CompletableFuture dragBy(Point2D units)
  {
    // With no horizontal move, and no vertical move or auto scale, there is nothing to do.
    if (units.getX() == 0.0 && (units.getY() == 0.0 || context.isAutoScale())) return CompletableFuture.completedFuture(null);
    return CompletableFuture.supplyAsync(() -> {
      double dx = units.getX();
      double dy = units.getY();
      // Vertical movement is ignored under auto scale.
      if (dy != 0 && !context.isAutoScale())
      {
        dy += pendingScroll;
        VerticalAxis axis = mainGraph.valueAxis;
        // Pixels become value units through the axis' units per pixel.
        double scroll = dy * axis.unitsPerPixel;
        // A step that moves the range by zero is kept in pendingScroll and added to the next drag.
        if (scroll != 0)
        {
          double top = axis.minValue + scroll;
          axis.setRange(top, top + axis.range);
          pendingScroll = 0;
        }
        else pendingScroll = dy;
      }
      // The horizontal part turns pixels into a first bar index plus a pixel offset inside one
      // bar.
      if (dx != 0.0)
      {
        // A drag that arrives while another is scrolling is dropped, with no repaint.
        if (scrolling) return null;
        scrolling = true;
        try
        {
          // go from pixels to units
          int firstIndex = timeAxis.firstVisibleIndex;
          double offset = 0;
          int count = getVisibleBarCount();
          int labelSize = context.getLabelSize();
          int idx;
          if (dx > 0)
          {
            // want to go to the left
            double px = dx + timeAxis.offset;
            // Positive dx moves toward older bars: dx 25, current offset 3 and label 10 give px
            // 28, an index 2 bars earlier and an offset of 8.
            idx = firstIndex - (int)(px / labelSize);
            offset = px % labelSize;
          }
          else
          {
            // want to go right
            double px = Math.abs(dx) + labelSize - timeAxis.offset;
            // Negative dx moves toward newer bars: dx -25, offset 3 and label 10 give px 32, an
            // index 3 bars later and an offset of 10 - 2 = 8.
            idx = firstIndex + (int)(px / labelSize);
            offset = labelSize - px % labelSize;
          }
          List barList = dataSet.getPrimaryLoader().getOutputBars();
          // The first index can be at most the last bar.
          if (idx >= barList.size()) idx = barList.size() - 1;
          // When the whole window would lie before the first bar, it is pinned so it ends at index
          // 0 with no offset.
          if (idx + count <= 0) {idx = -count; offset = 0;}
          DataRequest dr = dataSet.getPrimaryLoader().getRequest();
          // Near the oldest loaded data, and while the limit is not reached, the primary request
          // is padded by the current bar count plus two screens, and the method waits for the
          // load.
          if (idx < dr.getBarCount() && !dataSet.isAtLimit(context.getBarSize(), context.getInstrument2()))
          {
            int oldSize = barList.size();
            DataRequest nreq = dr.withPadding(barList.size() + 2 * count);
            List requests = new ArrayList(dataSet.getRequests());
            for (int i = 0; i < requests.size(); i++)
            {
              DataRequest req = (DataRequest)requests.get(i);
              if (req.isPrimary())
              {
                requests.set(i, nreq);
                break;
              }
            }
            dataSet.setRequests(requests);
            dataSet.loadAsync().get();
            barList = dataSet.getPrimaryLoader().getOutputBars();
            // The index is moved by the number of bars the list grew by.
            idx = idx + (barList.size() - oldSize);
          }
          layoutBars(barList, idx, offset);
        }
        catch (Exception e) {e.printStackTrace();}
        finally {scrolling = false;}
      }
      else {mainGraph.onInit();}
      notifyUpdate(false, false);
      return null;
    }, TradingCalendar.getExecutor());
  }

  /**
   * Shows count bars starting at idx with the given pixel offset, sets the base bar and sends each
   * request's visible range to the graphs, with painter-layer graphs last. An empty bar list for a
   * request is logged and skipped.
   */
  private void layoutBars(List barList, int idx, double offset)
  {
    int count = getVisibleBarCount();
    timeAxis.updateBars(barList, idx, idx + count, offset);
    if (!barList.isEmpty()) context.setBar((Bar)barList.get(Math.max(idx, 0)));
    for (DataRequest req : (List<DataRequest>)dataSet.getRequests())
    {
      List dataBars = dataSet.getBars(req);
      if (dataBars == null || dataBars.isEmpty())
      {
        Util.log.warning("CompositeGraph::onMoveDisplay() bars is empty: $bars ${dc.ticker.instrument}");
        continue;
      }
      UserEvent evt = new UserEvent(DataOp.VISIBLE_RANGE, req.isPrimary(), dataBars, req.getInstrument(), req.getBarSize(),
              timeAxis.findStartIndex(dataBars), timeAxis.findEndIndex(dataBars));
      ArrayList delayed = new ArrayList();
      for (Graph g : (List<Graph>)graphs)
      {
        if (g.hasPainterLayer()) delayed.add(g);
        else g.onUserEvent(evt);
      }
      for (Graph g : (ArrayList<Graph>)delayed) g.onUserEvent(evt);
    }
  }

  /**
   * Scrolls so the bar holding endTime sits at the right edge. The scrolling guard is set before
   * the async part and cleared in its finally, so a second call in between gets a completed
   * future.
   */
  public CompletableFuture scrollTo(long endTime)
  {
    if (scrolling) return CompletableFuture.completedFuture(null);
    scrolling = true;
    return CompletableFuture.supplyAsync(() -> {
      try
      {
        List barList = dataSet.getPrimaryLoader().getOutputBars();
        // With no bars, or the last bar already holding endTime, nothing moves.
        if (barList.isEmpty() || ((Bar)barList.getLast()).contains(endTime)) return null;
        int idx = BarUtil.findBarIndex(barList, endTime);
        if (idx < 0) {Util.log.warning("CompositeGraph::scrollTo() unable to find bar: ${formatMMDDYYYYHHMMSS(endTime)}"); return null;}
        // The new first index keeps the span: first 100, last 180 and a target at 150 give 70.
        idx = timeAxis.getFirstVisibleIndex() - (timeAxis.getLastVisibleIndex() - idx);
        DataRequest dr = dataSet.getPrimaryLoader().getRequest();
        // As in dragBy, the primary request is padded and reloaded when the window reaches past
        // the loaded history.
        if (idx < dr.getBarCount() && !dataSet.isAtLimit(context.getBarSize(), context.getInstrument2()))
        {
          int oldSize = barList.size();
          DataRequest nreq = dr.withPadding(barList.size() + 2 * getVisibleBarCount());
          List requests = new ArrayList(dataSet.getRequests());
          for (int i = 0; i < requests.size(); i++)
          {
            DataRequest req = (DataRequest)requests.get(i);
            if (req.isPrimary())
            {
              requests.set(i, nreq);
              break;
            }
          }
          dataSet.setRequests(requests);
          dataSet.loadAsync().get();
          barList = dataSet.getPrimaryLoader().getOutputBars();
          idx = idx + (barList.size() - oldSize);
        }
        // The current pixel offset is kept.
        layoutBars(barList, idx, timeAxis.offset);
      } catch (Exception e) {e.printStackTrace();}
      finally {scrolling = false;}
      return null;
    }, TradingCalendar.getExecutor());

  }

  /**
   * Places the time axis strip below the content area, computing axis widths first if it has none
   * yet. It then lays out and inits only the maximized graph, the price graph plus the study tabs
   * in grouped mode, or every graph in the list.
   */
  public void updateLayout()
  {
    double height = timeAxis.getPlotHeight();
    if (timeAxis.getBounds().getWidth() == 0) computeAxisSizes(timeAxis.getBars(), timeAxis.getFirstVisibleIndex(), timeAxis.getLastVisibleIndex());
    timeAxis.setBounds(createRect(timeAxis.getBounds().getX(), getContentHeight(),
            timeAxis.getBounds().getWidth(), height));
    if (maximizedGraph != null)
    {
      maximizedGraph.layout();
      maximizedGraph.onInit();
    }
    else if (context.isGroupStudies() && getVisibleGraphs().size() > 1)
    {
      mainGraph.layout();
      mainGraph.onInit();
      studyGroup.layoutTabs();
    }
    else graphs.forEach((Consumer<Graph>) g -> {g.layout(); g.onInit();});
  }

  /**
   * The view height minus the time axis height, and minus the tab strip in grouped mode when
   * nothing is maximized.
   */
  private double getContentHeight()
  {
    double h = timeAxis.getPlotHeight();
    if (context.isGroupStudies() && getVisibleGraphs().size() > 1 && maximizedGraph == null)
      return viewSize.getHeight() - h - StudyGroup.TAB_HEIGHT;
    return viewSize.getHeight() - h;
  }

  /**
   * Sets pane bounds for the current mode, then fits the axis widths. It returns before the try
   * when destroyed or with no height, so needsRecalc stays set in that case.
   */
  public void layoutGraphs()
  {
    if (destroyed) return;
    Size s = viewSize;
    if (s.getHeight() <= 0) return;
    double h = timeAxis.getPlotHeight();
    double height = s.getHeight() - h;
    int minScale = 100;
    boolean doLayout = false;
    try
    {
      Graph mGraph = maximizedGraph;
      if (mGraph != null)
      {
        // Only a price graph whose height changed triggers the layout tasks.
        if (mGraph instanceof PriceGraph && height != mGraph.getBounds().getHeight()) doLayout = true;
        mGraph.setBounds(createRect(0,0, s.getWidth(), height));
        computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
        if (doLayout) runLayoutTasks();
        return;
      }
      List graphs = getVisibleGraphs();
      // Grouped mode: the price graph sits above a study group that holds the tabs and the time
      // axis height.
      if (context.isGroupStudies() && graphs.size() > 1)
      {
        double sh = studyGroup.getPreferredHeight();
        // The study group is at least 132 px tall, and at most enough to leave 100 px for the
        // price graph.
        if (sh < 132) sh = 132;
        if (sh > s.getHeight() - minScale - h) sh = s.getHeight() - minScale - h;
        // For example, view 600 and axis 30 give 570; a preferred height of 100 becomes 132, so
        // the price graph is 438 tall and the group starts at y 438 and is 162 tall.
        if (mainGraph.getBounds().getHeight() != height - sh) doLayout = true;
        mainGraph.setBounds(createRect(0,0, s.getWidth(), height - sh));
        studyGroup.setBounds(createRect(0, mainGraph.getBounds().getMaxY(), s.getWidth(), sh + h));
        studyGroup.updateTabs(graphs);
        // A tab saved in settings or copied from another chart is applied once, then cleared.
        if (selectedStudyIndex >= 0)
        {
          studyGroup.selectTab(selectedStudyIndex);
          selectedStudyIndex = -1;
        }
        computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
        if (doLayout) runLayoutTasks();
        return;
      }
      visibleGraphs.clear();
      visibleGraphs.addAll(graphs);

      // Each study takes its paneHeight as a pixel height, and the price graph gets what is left.
      // For example, height 600 with studies of 100 and 150 leaves 350. In the order [price, s1,
      // s2] the graphs are placed at y 0, 350 and 450.
      for (Graph g : (List<Graph>)visibleGraphs)
      {
        // The price graph is skipped here and gets what is left after the loop.
        if (g instanceof PriceGraph) continue;
        double sh = g.getPaneHeight();
        // A study taller than the space left is cut down to it.
        if (sh > height) sh = height;
        height -= sh;
        g.setBounds(createRect(0, 0, s.getWidth(), sh));
        // Once the height is used up, the remaining studies keep their old sizes but are still
        // stacked by the loop below.
        if (height <= 0) break;
      }
      // The layout tasks run when the price graph's height changes.
      if (mainGraph.getBounds().getHeight() != height) doLayout = true;
      mainGraph.setBounds(createRect(0,0, s.getWidth(), height));
      // Stacks the graphs in list order by their heights.
      double top = 0;
      for (Graph g : (List<Graph>)visibleGraphs)
      {
        Rectangle2D graphBounds = g.getBounds();
        g.setBounds(createRect(graphBounds.getX(), top, graphBounds.getWidth(), graphBounds.getHeight()));
        top += graphBounds.getHeight();
      }
      computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
      if (doLayout) runLayoutTasks();
    }
    finally {needsRecalc = false;}
  }

  @Override
  public void draw(FXGraphics2D g){drawGraph(g, true);}
  /**
   * Paints in a fixed order: background, grid lines, graphs, separators, time axis, then the
   * loading note or the watermark. The grid area ab spans from the top down to the time axis.
   */
  public void drawGraph(FXGraphics2D g, boolean drawWatermark)
  {
    // ok do the translation of the graph
    double translate = translateX;
    // translateX shifts everything from here to the finally block.
    if (translate != 0) g.translate(translate, 0);
    try
    {
      // Pending layout work from notifyUpdate is applied before anything is painted.
      if (needsRecalc) layoutGraphs();
      // needsLayout is cleared only after updateLayout returns, so a failure leaves it set for the
      // next draw.
      if (needsLayout)
      {
        updateLayout();
        needsLayout = false;
      }
      Rectangle2D ab = createRect(0,0, timeAxis.getBounds().getWidth(), timeAxis.getBounds().getY());
      ChartTheme theme = context.getChartTheme();
      g.setColor(theme.BACKGROUND);
      g.fillRect(0, 0, viewSize.getWidth(), viewSize.getHeight());

      g.setColor(theme.AXIS_LINE);
      g.setStroke(Strokes.SOLID_LINE);
      // The maximized graph is drawn alone over the grid lines.
      if (maximizedGraph != null)
      {
        timeAxis.paintGridLines(g, ab);
        maximizedGraph.draw(g);
        timeAxis.paint(g);
      }
      else if (context.isGroupStudies() && getVisibleGraphs().size() > 1)
      {
        timeAxis.paintGridLines(g, ab);

        mainGraph.draw(g);
        double y = studyGroup.getBounds().getY();
        // The line between the price graph and the study group is drawn wide and faded under the
        // normal line when highlightAxis is set.
        if (highlightAxis)
        {
          g.setColor(withAlpha(theme.AXIS_LINE, 100));
          g.setStroke(Strokes.SOLID_LINE7);
          g.drawLine(0, y, viewSize.getWidth(), y);
        }

        g.setColor(theme.AXIS_LINE);
        g.setStroke(Strokes.SOLID_LINE);
        g.drawLine(0, y, viewSize.getWidth(), y);

        timeAxis.paint(g);
        studyGroup.draw(g);
      }
      else
      {
        timeAxis.paintGridLines(g, ab);
        // Stacked mode draws from visibleGraphs, which layoutGraphs fills only in this mode.
        for (Graph graph : (List<Graph>)visibleGraphs)
        {
          graph.draw(g);
          // The top graph has no separator above it.
          if (graph != visibleGraphs.getFirst())
          {
            double y = graph.getBounds().getY();
            // The highlighted graph's separator gets a wide, faded line under the normal line.
            if (graph == highlightedGraph)
            {
              g.setColor(withAlpha(theme.AXIS_LINE, 100));
              g.setStroke(Strokes.SOLID_LINE7);
              g.drawLine(0, y, viewSize.getWidth(), y);
            }
            g.setColor(theme.AXIS_LINE);
            g.setStroke(Strokes.SOLID_LINE);
            g.drawLine(0, y, viewSize.getWidth(), y);
          }
        }
        timeAxis.paint(g);
      }
      if (showLoading)
      {
        int size = loadingText.getHeight();
        // The note sits just above the time axis; the spinner's box is 4 px from the left edge.
        double y = timeAxis.getBounds().getY() - size - 6;
        loadingText.draw(g, size+10, y);
        // The spinner turns once every 2500 ms. The notifyUpdate below requests another frame, so
        // it keeps animating until onLoadFinished clears showLoading.
        long change = 2500;
        // For example, 1250 ms after loading began the angle is 1250 / 2500 * 360 = 180 degrees.
        double angle = ((nowMillis() - loadingStartTime) % change) / (double)change * 360;
        Arc2D.Double arc = new Arc2D.Double(createRect(4, y, size, size), 0, 360, Arc2D.OPEN);
        g.setColor(gray(120));
        g.setStroke(new BasicStroke(3));
        g.draw(arc);
        // A 252-degree blue arc over the full gray circle, starting at the turning angle.
        arc = new Arc2D.Double(createRect(4, y, size, size), angle, 252, Arc2D.OPEN);
        g.setColor(Colors.blue);
        g.setStroke(new BasicStroke(3));
        g.draw(arc);
        notifyUpdate(false, false);
      }
    } finally
    {
      // The translation is undone before the watermark is drawn, so the watermark never scrolls
      // with the chart. It leaves its corner to the loading note while bars load.
      if (translate != 0) g.translate(-translate, 0);
      // The watermark box and text sit above the time axis at the left.
      if (drawWatermark && !showLoading)
      {
        TextBlock text = createLabel("charts.example", Fonts.getWatermarkFont());
        g.setColor(gray(60));
        g.fill(createBox(5, timeAxis.getBounds().getY() - text.getHeight() - 10, text.getWidth() + 8, text.getHeight()+6));
        text.draw(g, 9, timeAxis.getBounds().getY() - text.getHeight() - 7);
      }
    }
  }

  /**
   * Recomputes the requests first, which may start a load, then asks the data manager to refresh.
   */
  public void onReconnected()
  {
    reloadIfNeeded();
    dataSet.refreshAsync();
  }

  /**
   * Fills the price graph's width, scaled by the bar width ratio, with the newest bars. For
   * example, 800 px at a ratio of 0.9 gives 720 px; at a label size of 10 that is 72 bars with no
   * remainder, ending at the last bar.
   */
  public void showLatestBars()
  {
    if (timeAxis.getBars().isEmpty()) return;
    double width = mainGraph.getSize().getWidth() * context.getBarWidthRatio();
    int barWidth = context.getLabelSize();
    int count = (int)Math.floor(width / barWidth);
    double remainder = (width - count * barWidth);
    List bars = timeAxis.getBars();
    // The window starts at size - count - 1 and ends at the last bar.
    timeAxis.updateBars(bars, bars.size() - count - 1, bars.size()-1, remainder);
    if (!bars.isEmpty()) context.setBar((Bar)bars.get(Math.max(timeAxis.firstVisibleIndex, 0)));
    for (DataRequest req : (List<DataRequest>)dataSet.getRequests())
    {
      List dataBars = dataSet.getBars(req);
      if (dataBars == null || dataBars.isEmpty())
      {
      }
      else
      {
        UserEvent evt = new UserEvent(DataOp.VISIBLE_RANGE, req.isPrimary(), dataBars, req.getInstrument(), req.getBarSize(),
                timeAxis.findStartIndex(dataBars), timeAxis.findEndIndex(dataBars));
        for (Graph g : (List<Graph>)graphs) g.onUserEvent(evt);
      }
    }
  }

  /**
   * The window moves first, then loading starts without waiting.
   */
  public void refreshBars()
  {
    showLatestBars();
    dataSet.loadAsync();
  }

  /**
   * Fits the axes now and leaves the pane layout to the next draw.
   */
  public void requestRedraw()
  {
    computeAxisSizes(timeAxis.bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
    notifyUpdate(true, false);
  }

  /**
   * Works out the left and right value axis widths for the graphs on screen, then sizes the time
   * axis and the price graph to fit between them. Axis labels depend on the bars in view, and the
   * bars in view depend on the width left, so the measurement repeats until the rounded width
   * stops changing, at most 10 times.
   */
  private void computeAxisSizes(List bars, int firstIndex, int lastIndex)
  {
    double rwidth = 0;
    double lwidth = 0;
    int barSpacing = context.getLabelSize();

    ArrayList<Graph> targets = new ArrayList();
    PriceGraph mainGraph = getMainGraph();
    // Only the graphs that are drawn are measured: the maximized one, the price graph plus the
    // selected study, or all visible graphs.
    if (maximizedGraph != null) targets.add(maximizedGraph);
    else
    {
      List graphs = getVisibleGraphs();
      if (context.isGroupStudies() && graphs.size() > 1)
      {
        targets.add(mainGraph);
        // Grouped mode with no tab selected selects tab 0.
        if (studyGroup.getSelectedStudy() == null) studyGroup.selectTab(0);
        if (studyGroup.getSelectedStudy() != null) targets.add(studyGroup.getSelectedStudy());
      }
      else targets.addAll(graphs);
    }

    for (Graph g : targets)
    {
      // A first pass with no bars gives a starting width.
      double sz = g.getMinAxisSize(Collections.emptyList(), 0, 0);
      if (sz > lwidth) lwidth = sz;
      sz = g.getMaxAxisSize(Collections.emptyList(), 0, 0);
      if (sz > rwidth) rwidth = sz;
    }
    // With no width left, no bounds are set.
    double width = viewSize.getWidth() - rwidth - lwidth;
    if (width <= 0) {
      Util.log.warning("CompositeGraph::_computeAxisSizes() no remaining width: ${_size.width} $leftWidth $rightWidth");
      return;
    }

    // Bars that fit beyond the current span, never below 0: view 900 with a 60 px right axis
    // leaves 840, which at spacing 10 fits 84 bars; a span of 80 leaves 4.
    int remainingBars = (int)Math.round(width / barSpacing) - (lastIndex - firstIndex);
    if (remainingBars < 0) remainingBars = 0;
    int count = 0;
    double orgWidth = width;
    // Each pass measures the axes over the current index range and then moves the local firstIndex
    // so the range fits the new width.
    do
    {
      double oldWidth = width;
      lwidth = rwidth = 0;
      for (Graph g : targets)
      {
        double sz = g.getMinAxisSize(bars, firstIndex, lastIndex);
        if (sz > lwidth) lwidth = sz;
        sz = g.getMaxAxisSize(bars, firstIndex, lastIndex);
        if (sz > rwidth) rwidth = sz;
      }
      width = viewSize.getWidth() - rwidth - lwidth;
      if (width <= 0) {
        Util.log.warning("CompositeGraph::_computeAxisSizes() no remaining width: ${_size.width} $leftWidth $rightWidth");
        return;
      }
      // For example, a right axis that grows to 70 leaves 830, so firstIndex becomes last - 83 +
      // 4.
      firstIndex = lastIndex - (int)Math.round(width / barSpacing) + remainingBars;
      count++;
      // Stops once the rounded width matches the last pass.
      if (Math.round(oldWidth) == Math.round(width)) break;
    } while (count < 10);

    double h = timeAxis.getPlotHeight();
    // The time axis sits between the two axes, below the content area.
    timeAxis.setBounds(createRect(lwidth, getContentHeight(),
            viewSize.getWidth() - lwidth - rwidth, h));
    // The value axis height follows the price graph's pane, and its size rect starts after the
    // left axis.
    VerticalAxis va = mainGraph.getValueAxis();
    va.setHeight(mainGraph.getBounds().getHeight());
    mainGraph.setSize(createRect(lwidth, mainGraph.getBounds().getY(),
            timeAxis.getBounds().getWidth(), mainGraph.getBounds().getHeight()));

    // With no bars, the visible range is set to 0..0.
    if (timeAxis.getBars().isEmpty()) timeAxis.setVisibleRange(0,0);
  }

  /*--[ Callbacks from DataManager ].*/
  @Override
  public void onTick(Tick t)
  {
    // Every graph in the list gets the tick, hidden ones included, and then a repaint is
    // requested.
    for (Graph g : (List<Graph>)graphs) g.onTick(t);
    notifyUpdate(false, false);
  }

  @Override
  public void onBarClosed(Bar bar, Ticker ticker)
  {
    for (Graph g : (List<Graph>)graphs) g.onBarClosed(bar, ticker);
    notifyUpdate(false, false);
  }

  @Override
  public void onBarOpened(Bar bar, Ticker ticker)
  {
    for (Graph g : (List<Graph>)graphs) g.onBarOpened(bar, ticker);
    notifyUpdate(false, false);
  }

  @Override
  public void onBarUpdated(Bar bar, Ticker ticker)
  {
    for (Graph g : (List<Graph>)graphs) g.onBarUpdated(bar, ticker);
    notifyUpdate(false, false);
  }

  /**
   * Clears the spinner flag without scheduling a repaint.
   */
  @Override
  public void onError(String file, String errorMsg) {showLoading = false;}

  @Override
  public void onLoadStarted()
  {
    // A repeated start keeps the first start time, so the spinner turns on without jumping.
    if (showLoading) return;
    showLoading = true;
    loadingStartTime = System.currentTimeMillis();
    notifyUpdate(false, false);
  }

  @Override
  public void onLoadFinished() {showLoading = false; notifyUpdate(false, false);}

  /**
   * Only the primary loader moves the time axis; every loader's bars are then sent to all graphs
   * as UNDERLYING data.
   */
  @Override
  public void onHistoricalData(BarLoader loader, boolean newData) // historical data
  {
    DataRequest dr = loader.getRequest();
    List bars = loader.getOutputBars();
    int barSpacing = context.getLabelSize();
    if (dr.isPrimary())
    {
      // First load: the axes are measured with no bars to guess how many bars fit, the axis widths
      // are fitted to that many newest bars, and the window is then placed as in showLatestBars.
      if (timeAxis.getBars().isEmpty())
      {
        double rwidth = 0;
        double lwidth = 0;
        for (Graph g : (List<Graph>)graphs)
        {
          double sz = g.getMinAxisSize(timeAxis.getBars(), 0, 0);
          if (sz > lwidth) lwidth = sz;
          sz = g.getMaxAxisSize(timeAxis.getBars(), 0, 0);
          if (sz > rwidth) rwidth = sz;
        }
        double width = viewSize.getWidth() - rwidth - lwidth;
        // For example, 840 px left at spacing 10 gives 84 bars to measure.
        int count = (int)Math.round(width / barSpacing);
        computeAxisSizes(bars, bars.size() - count + 1, bars.size() - 1);
        // The width is taken again after computeAxisSizes has resized the price graph.
        width = mainGraph.size.getWidth() * context.getBarWidthRatio();
        count = (int)Math.floor(width / barSpacing);
        timeAxis.updateBars(bars, bars.size() - count-1, bars.size() - 1, (width - count * barSpacing));
      }
      else
      {
        // Later loads keep the visible span.
        int count = timeAxis.getLastVisibleIndex() - timeAxis.getFirstVisibleIndex();
        // The window ends at the last bar when at the end or when the list is empty, otherwise at
        // the bar found for the old end time.
        int index = bars.isEmpty() || timeAxis.isAtEnd() ? bars.size()-1 : BarUtil.findIndex(bars, timeAxis.getEndTime());
        if (index < 0) index = bars.size()-1;
        if (index >= bars.size()) index = bars.size() - 1;
        timeAxis.updateBars(bars, index - count, index, timeAxis.offset);
        computeAxisSizes(bars, timeAxis.firstVisibleIndex, timeAxis.lastVisibleIndex);
      }
    }
    fireData(DataOp.UNDERLYING, loader);
  }

  /**
   * Reloaded data takes the same path as historical data.
   */
  @Override
  public void onDataReloaded(BarLoader loader) {onHistoricalData(loader, false);}

  /**
   * New bars on the primary pin the window to the newest bar and keep its span: a span of 80 over
   * 1201 bars shows 1120..1200. Start is at least 0.
   */
  @Override
  public void onRealtimeData(BarLoader loader) // real-time data
  {
    if (loader.getRequest().isPrimary())
    {
      List bars = loader.getOutputBars();
      int count = timeAxis.getLastVisibleIndex() - timeAxis.getFirstVisibleIndex();
      int start = bars.size() - count - 1;
      if (start < 0) start = 0;
      timeAxis.updateBars(bars, start, bars.size()-1, timeAxis.offset);
    }
    fireData(DataOp.NEW_BAR, loader);
  }

  /**
   * Sends the visible part of a loader's bars to every graph. The start index is found from the
   * axis start time, and the end is the last bar at the end of the chart or the bar at the axis
   * end time otherwise.
   */
  private void fireData(DataOp op, BarLoader loader)
  {
    DataRequest dr = loader.getRequest();
    List barList = loader.getOutputBars();

    // A start time that is not found gives 0.
    int startIdx = BarUtil.findIndex(barList, timeAxis.getStartTime());
    if (startIdx < 0) startIdx = 0;
    int endIdx = barList.size() - 1;
    if (!timeAxis.isAtEnd()) endIdx = BarUtil.findIndex(barList, timeAxis.endTime);
    // An end time that is not found gives the last bar, or 0 for an empty list.
    if (endIdx < 0) {endIdx = barList.size() - 1; if (endIdx < 0) endIdx = 0;}

    UserEvent evt = new UserEvent(op, dr.isPrimary(), barList, dr.getTicker().getInstrument(), dr.getBarSize(), startIdx, endIdx);
    for (Graph g : (List<Graph>)graphs) g.onUserEvent(evt);
    // pendingReset is cleared.
    if (pendingReset)
    {
      pendingReset = false;
    }
    notifyUpdate(false, false);
  }

  public long getCurrentTime()
  {
    return dataSet.getCurrentTime();
  }

  // Makes the best attempt to show the time-range requested
  public CompletableFuture setRange2(TimeSpan range)
  {
    // Works out a start time for the span, picks a bar size that fits it, switches to that size if
    // needed, and then sizes the bars so the span fills the price graph.
    return CompletableFuture.supplyAsync(() -> {
      boolean eh = context.isDisabled();
      MWInstrument instrument = context.getInstrument2();
      TradingHours h = instrument.getTradingHours();
      long now = getCurrentTime();
      // The end is one hour past now.
      long toTime = now + 3600000L;
      long fromTime = 0;
      DailyHours dh = null;
      long t;
      switch(range)
      {
        case TODAY: fromTime = instrument.getStartOfDay(now, eh); break;
        // Goes back one day, then a day at a time until the calendar has trading hours for that
        // day.
        case ONE_DAY:
          fromTime = now - 86400000L;
          dh = h.getHours(fromTime, eh);
          // This loop only ends when getHours returns hours for some earlier day.
          while (dh == null)
          {
            fromTime -= 86400000L;
            dh = h.getHours(fromTime, eh);
          }
          break;
        case TWO_DAY:
          t = now - 86400000L;
          dh = h.getHours(t, eh);
          while (dh == null)
          {
            t -= 86400000L;
            dh = h.getHours(t, eh);
          }
          // TWO_DAY repeats the step from the day already found, so it covers two days that have
          // trading hours.
          t = t - 86400000L;
          dh = h.getHours(t, eh);
          while (dh == null)
          {
            t -= 86400000L;
            dh = h.getHours(t, eh);
          }
          fromTime = t;
          break;
        case THIS_WEEK:
          fromTime = h.getStartOfWeek(now, eh);
          // Less than an hour into the week uses the week before, looked up from four days
          // earlier.
          if (now - fromTime < 3600000L) fromTime = h.getStartOfWeek(now - 345600000L, eh);
          break;
        case ONE_WEEK: fromTime = now - 604800000L; break;
        case TWO_WEEKS: fromTime = now - 1209600000L; break;
        case THIS_MONTH:
          fromTime = instrument.getStartOfMonth(now, eh);
          // Less than six hours into the month uses the previous month, looked up from ten days
          // earlier.
          if (now - fromTime < 21600000L) fromTime = instrument.getStartOfMonth(now - 864000000L, eh);
          break;
        // Fixed spans count in milliseconds: ONE_MONTH is 31 days and ONE_YEAR 365.25 days.
        case ONE_MONTH: fromTime = now - 2678400000L; break;
        case TWO_MONTH: fromTime = now - 5356800000L; break;
        case THREE_MONTH: fromTime = now - 8035200000L; break;
        case SIX_MONTH: fromTime = now - 16070400000L; break;
        case THIS_YEAR: fromTime = instrument.getStartOfYear(now, eh); break;
        case ONE_YEAR: fromTime = now - 31557600000L; break;
        case TWO_YEAR: fromTime = now - 63115200000L; break;
        case FIVE_YEAR: fromTime = now - 157788000000L; break;
        case TEN_YEAR: fromTime = now - 315576000000L; break;
        case FIFTEEN_YEAR: fromTime = now - 473364000000L; break;
        case TWENTY_YEAR: fromTime = now - 631152000000L; break;
      }
      // A start in the future moves to the start of the previous day.
      if (fromTime > now)
      {
        fromTime = instrument.getStartOfPreviousDay(fromTime, eh);
      }
      // Aims for about one bar per 4 px of the price graph.
      BarSize barSize = chooseBarSize(fromTime, toTime, (int)(mainGraph.getSize().getWidth()), 4, eh);
      // The chart may have been destroyed while the bar size was being chosen.
      if (destroyed) return null;
      if (barSize != context.getBarSize())
      {
        BarSize previousBarSize = context.getBarSize();
        // The listener is detached so setting the property does not start a second changeBarSize;
        // this call waits for the reload and then reattaches it.
        context.getBarSizeProperty().removeListener(barSizeListener);
        context.getBarSizeProperty().set(barSize);
        try
        {
          changeBarSize(barSize, previousBarSize).get();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        context.getBarSizeProperty().addListener(barSizeListener);
      }
      List barList = dataSet.getBars(barSize, instrument);
      if (Util.isEmpty(barList))
      {
        Util.log.warning("setRange() $range no data!");
        return null;
      }
      // A start before the first bar gives index 0.
      int idx = BarUtil.findIndex(barList, fromTime);
      if (idx < 0) idx = 0;
      int count = barList.size() - idx - 1;
      double width = mainGraph.getSize().getWidth();
      // The ratio is at least 0.5.
      double barWidthRatio = Math.max(context.getBarWidthRatio(), 0.5);
      // For example, 800 px at a ratio of 0.9 over 60 bars gives 12 px; 12 * 60 = 720 is under
      // 800, so it stays.
      int barWidth = (int)Math.round((width*barWidthRatio)/count);
      while(barWidth * count >= width) barWidth--;
      // The bar width drops until the bars fit strictly inside the width, but never below 1.
      if (barWidth < 1) barWidth = 1;
      // Forced, anchored at the current time, with the unused width as offset: 800 - 720 = 80 in
      // the example above.
      applyVisibleRange(barWidth, getCurrentTime(), width - barWidth * count, true);
      return null;
    }, TradingCalendar.getExecutor());
  }

  /**
   * Intraday sizes in ascending order; chooseBarSize takes the first that is large enough.
   */
  static final BarSize[] BAR_SIZES = { BarSize.minute(1),BarSize.minute(2),BarSize.minute(3),BarSize.minute(4),BarSize.minute(5),BarSize.minute(10),BarSize.minute(15),BarSize.minute(20),BarSize.minute(30),BarSize.minute(45),BarSize.minute(60),BarSize.minute(90),BarSize.hour(2),BarSize.hour(3),BarSize.hour(4),BarSize.hour(5),BarSize.hour(6),BarSize.hour(8),BarSize.hour(10),BarSize.hour(12)};
  /**
   * Picks the bar size whose bars, about spacing px apart, cover fromTime..toTime in the given
   * width. Spans of 12 hours or more per bar use day, week or month bars. Shorter ones use trading
   * time and the intraday table. A size whose data starts too late is stepped up, at most 20
   * times.
   */
  public BarSize chooseBarSize(long fromTime, long toTime, int width, int spacing, boolean ignoreGap)
  {
    long now = getCurrentTime();
    // Ranges that reach into the future use only the ratio share of the width, with the ratio at
    // least 0.5.
    if (toTime > now) width = (int)Math.floor(width * Math.max(context.getBarWidthRatio(), 0.5));
    int count = width / spacing;
    if (toTime > now) toTime = now;
    // Milliseconds per bar over the clamped range.
    long range = (toTime - fromTime) / count;
    if (range >= 43200000L) // multi-day bars
    {
      long mins = range / 60000;
      // The limits are 2, 3 and 4 days in minutes, then 20000 and 40000 minutes; for example, one
      // year over 200 bars is about 2630 minutes per bar, which gives one-day bars.
      if (mins < 60*24*2) return BarSize.day(1);
      else if (mins < 60*24*3) return BarSize.day(2);
      else if (mins < 60*24*4) return BarSize.day(3);
      else if (mins < 20000) return BarSize.week(1);
      else if (mins < 40000) return BarSize.week(2);
      else return BarSize.month(1);
    }
    TradingHours h = context.getInstrument2().getTradingHours();
    long tradingTime = h.calcTradingTime(fromTime, toTime, ignoreGap);
    // Trading minutes per bar, rounded up: five days of 6.5 hours is 1950 minutes, over 200 bars
    // that is 9.75, so 10 and minute(10).
    range = (long)Math.ceil((tradingTime / 60000) / (double)count);
    BarSize barSize = BarSize.minute(1);
    for (BarSize bs : BAR_SIZES)
    {
      if (range <= bs.getIntervalMinutes())
      {
        barSize = bs;
        break;
      }
    }
    // An earliest time of -1, or one no later than the start, keeps this size.
    long startTime = DataService.getEarliestTime(context.getInstrument2(), barSize.getIntervalMinutes(), ignoreGap);
    if (startTime == -1 || startTime <= fromTime) return barSize;
    // find a barSize that starts earlier
    for (int i = 0; i < 20; i++)
    {
      // Steps to the next larger size in the table; past the last entry, the size stays as it is.
      for (BarSize bs : BAR_SIZES)
      {
        if (bs.getIntervalMillis() > barSize.getIntervalMillis())
        {
          barSize = bs;
          break;
        }
      }
      startTime = DataService.getEarliestTime(context.getInstrument2(), barSize.getIntervalMinutes(), ignoreGap);
      if (startTime == -1 || startTime <= fromTime) return barSize;
    }
    // Returns the last size tried, even when its data still starts after fromTime.
    return barSize;
  }

  double getDefaultScale() {return 1;}

  /*--[ The data table: one row per visible bar ].*/
  static final List<String> TABLE_COLUMNS = List.of("Time", "Open", "High", "Low", "Close", "Volume");

  @Override
  public List<String> getColumnNames() {return TABLE_COLUMNS;}

  /**
   * One row per visible bar of the price graph, in TABLE_COLUMNS order, with the time as the bar's
   * start time.
   */
  @Override
  public List<List<Object>> getRows()
  {
    List<List<Object>> rows = new ArrayList<>();
    for (Bar b : (List<Bar>)mainGraph.getVisibleBars()) rows.add(List.of(b.getStartTime(), b.getOpen(), b.getHigh(), b.getLow(), b.getClose(), b.getVolume()));
    return rows;
  }
}
