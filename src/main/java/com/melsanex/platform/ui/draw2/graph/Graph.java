package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.Tick;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;

import analysis.model.AnalysisModel2;
import analysis.model.BaseModel;
import app.bars.TickListener;
import app.bars.UserEvent;
import app.ui.ChartItem;
import app.ui.Figure;
import app.ui.FigureBase;
import app.ui.SeriesItem;
import app.ui.TextItem;
import input.CustomInput;

/**
 * Base drawable area for a graph with a time axis and a value axis.
 */
@SuppressWarnings("rawtypes")
public class Graph extends DrawableArea implements TickListener {
  protected AxisConfig view;
  protected TimeAxis timeAxis;
  protected VerticalAxis valueAxis;
  protected TextItem titleLabel;

  protected Map settingsMap = new HashMap();
  protected List settingsList = new ArrayList();
  protected List settingListeners = new ArrayList();
  protected List deferredFigures = new ArrayList();
  protected List plotFigures = new ArrayList();
  protected List layers = new ArrayList();
  protected double paneHeight = -1.0f;
  protected boolean loading = false;
  protected boolean initialized = false;
  protected boolean crosshairHidden = false;

  protected boolean updating;

  /**
   * Relayouts before notifying, so listeners see the updated layers.
   */
  private ChangeListener changeListener = (obj, oldVal, newVal) -> {
    layout();
    onChanged();
  };

  public Graph(AnalysisModel2 model, AxisConfig view, TimeAxis timeAxis, VerticalAxis valueAxis) {
    super(model);
    this.view = view;
    this.timeAxis = timeAxis;
    this.valueAxis = valueAxis;
  }

  public double getPaneHeight() { return paneHeight; }
  public void setPaneHeight(double f) { paneHeight = f; }

  public List getPlotFigures() { return plotFigures; }
  public TimeAxis getTimeAxis() { return timeAxis; }
  public VerticalAxis getValueAxis() { return valueAxis; }

  /** Returns the view associated with this renderer */
  public AxisConfig getView() { return view; }

  public void reset() {
  }

  public void onSettingChanged(Ticker ticker, String id, Object val) {}

  /** Returns true if any layer is a series item */
  public boolean hasPainterLayer() {
    for(FigureBase layer : (List<FigureBase>) layers) {
      if (layer instanceof SeriesItem) return true;
    }
    return false;
  }

  /** Gets the primary figure for this renderer */
  public Figure getFigure() { return null; }

  public long xToTime(double x) { return timeAxis.xToTime(x); }
  public double timeToX(long time) { return timeAxis.timeToX(time); }

  public double valueToY(double value) { return valueAxis.valueToY(value); }
  public double yToValue(double y) { return valueAxis.yToValue(y); }

  /** Converts the specified xy pixel coordinates to a Coordinate object. */
  public Coordinate toCoordinate(double x, double y) { return new Coordinate(xToTime(x), yToValue(y)); }

  /** Like toCoordinate(), but rounds the value to the value axis' minor tick. */
  public Coordinate toScaledCoordinate(double x, double y) { return new Coordinate(xToTime(x), valueAxis.roundToMinorTick(yToValue(y))); }

  public Point2D coordinateToPoint(Coordinate coord) { return timeToPoint(coord.getTime(), coord.getValue()); }

  /** Converts the specified time and value to xy pixel coordinates stored in a Point2D. */
  public Point2D timeToPoint(long time, double value) { return new Point2D.Double(timeToX(time), valueToY(value)); }

  /** Returns the list of objects that can be drawn: the plot figures and the layers. */
  public List getDrawables() {
    ArrayList result = new ArrayList();
    for(Figure figure : (List<Figure>) plotFigures) {
      // An invisible figure is still listed while it has child figures.
      if (!figure.isVisible() && com.melsanex.common.Util.isEmpty(figure.getChildFigures())) continue;
      result.add(figure);
    }
    for(FigureBase o : (List<FigureBase>) layers) {
      // Plot figures come first; layers that are not already present are appended after them.
      if (!result.contains(o)) result.add(o);
    }
    return result;
  }

  public boolean isAfterBounds(Point2D point) {
    return point.getX() > size.getMaxX();
  }

  public boolean isBeforeBounds(Point2D point) {
    // Points left of the plot count as before bounds only when the plot does not start at x 0.
    return point.getX() < size.getMinX() && size.getMinX() > 0;
  }

  ChangeListener getChangeListener() { return changeListener; }

  public void setBarSize(BarSize oldBarSize, BarSize newBarSize) {
    for(Figure f : (List<Figure>) plotFigures)
      f.changeBarSize(oldBarSize, newBarSize);
  }

  public void refreshLayout() { needsLayout(); }

  /** Creates the figures from the models of the underlying model */
  @Override
  public void loadFromModel() {
    // Guards against re-entry while figures are being created; the flag is cleared after sorting
    // finishes, or when a figure fails to initialize or attach.
    if (loading) return;

    loading = true;
    try {
      for(BaseModel figModel : ( List<BaseModel>) model.getModels()) {
        try {
          ChartItem figure = figModel.createRenderer(this);
          figures.add(figure);
          figuresById.put(figModel.getId(), figure);
          if (figure instanceof Figure) plotFigures.add((Figure) figure);
        } catch(Exception e) {
          com.melsanex.common.Util.log.warning("Graph::loadFromModel() error creating figure: " + e);
          e.printStackTrace();
        }
      }

      // Keep these as three separate passes: every figure is created and registered before any is
      // initialized, and all are initialized before any is attached.
      figures.forEach(figure -> { figure.initialize(); });
      figures.forEach(figure -> { figure.attach(); });
      figures.forEach(figure -> { figure.setDirty(true); });
      onUpdate();
      sortFigures();
    } finally {
      loading = false;
    }
  }

  @Override
  public void onModelsAdded(List ids) {
    if (isDestroyed()) return;
    // Ids that already have a figure are skipped, so repeated adds create no duplicates.
    for(Long id : ( List<Long>) ids) {
      ChartItem curfig = figuresById.get(id);
      if (curfig != null) continue;
      BaseModel figModel = model.getModelById(id);
      if (figModel == null) {
        com.melsanex.common.Util.log.warning("DrawableArea::figuresAdded() figure model is null: " + id);
        continue;
      }

      try {
        ChartItem figure = figModel.createRenderer(this);
        figuresById.put(id, figure);
        figures.add(figure);
        if (figure instanceof Figure) plotFigures.add((Figure) figure);
        figure.initialize();
      } catch(Exception e) {
        com.melsanex.common.Util.log.warning("DrawableArea::onFiguresAdded() error creating figure: " + e);
        e.printStackTrace();
      }
    }
    onUpdate();
    sortFigures();
    postLayout();
    layout();
    onChanged();
  }

  @Override
  public void onModelsUpdated(List ids) {
    if (isDestroyed()) return;
    for(Long id : ( List<Long>) ids) {
      ChartItem figure = figuresById.get(id);
      // Falls back to a search when the id map has no entry.
      if (figure == null) figure = findFigure(id);
      if (figure == null) {
        com.melsanex.common.Util.log.warning("Graph::onFiguresUpdated() figure not found! " + id);
        continue;
      }

      try {
        figure.prepare();
        figure.invalidate();
        figure.setDirty(true);
      } catch(Exception e) {
        com.melsanex.common.Util.log.warning("Graph::onFiguresUpdated() error updating figure: " + e);
        e.printStackTrace();
      }
    }

    layout();
    onUpdate();
    sortFigures();
    onChanged();
  }

  @Override
  public void onModelsRemoved(List ids) {
    if (isDestroyed()) return;
    List removed = new ArrayList();
    int count = 0;
    // Iterates over a copy, so changes made to ids while figures are disposed don't disturb the
    // loop.
    for(Object id : new ArrayList(ids)) {
      ChartItem figure = figuresById.get(id);
      if (figure == null) continue;

      figure.dispose();
      figures.remove(figure);
      figuresById.remove(id);
      plotFigures.remove(figure);
      layers.remove(figure);
      removed.add(figure);
    }

    // When none of the ids matched a figure, no relayout or change notification happens.
    if (removed.isEmpty()) return;
    needsLayout();
    onUpdate();
    postLayout();
    layout();
    // Removed figures are destroyed only after the layers have been rebuilt without them.
    removed.forEach((Consumer<FigureBase>) layer -> { layer.destroy(); });
    onChanged();
  }

  /** Orders the plot figures so that each figure follows the figures it depends on */
  void sortFigures() {
    // Places each figure's direct dependencies ahead of it, e.g. [A, B] where A depends on B
    // becomes [B, A]. A dependency not yet in plotFigures is added by this sort. A figure already
    // placed as a dependency keeps that earlier position.
    ArrayList sorted = new ArrayList();
    for(Figure fig : (List<Figure>) plotFigures) {
      if (sorted.contains(fig)) continue;
      for(Figure dep : (List<Figure>) fig.getDependentFigures()) {
        if (!sorted.contains(dep)) sorted.add(dep);
      }
      sorted.add(fig);
    }
    plotFigures.clear();
    plotFigures.addAll(sorted);
  }

  /** Replaces the models of the underlying model with those of the given figures and their child figures */
  public void recordFigures(List figures) {
    // Replaces all models: each item's model, then the models of its child figures, followed by a
    // single resumeChanges.
    model.suspendChanges();
    for(ChartItem item : (List<ChartItem>) figures) {
      model.addModel(item.getModel());
      if (item instanceof Figure) {
        for(Figure child : (List<Figure>) ((Figure) item).getChildFigures()) {
          model.addModel(child.getFigureModel());
        }
      }
    }
    model.resumeChanges();
  }

  @Override
  public void onChanged() {}


  //** Delegators to Figures (or Layers) **//

  @Override
  public void onBarUpdated(Bar bar, Ticker inst) {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) fig.onBarUpdated(bar, inst);
  }

  @Override
  public void onBarOpened(Bar bar, Ticker inst) {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) fig.onBarOpened(bar, inst);
  }

  @Override
  public void onBarClosed(Bar bar, Ticker inst) {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) fig.onBarClosed(bar, inst);
  }

  @Override
  public void onTick(Tick tick) {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) fig.onTick(tick);
  }

  public void onUserEvent(UserEvent event) {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) {
      fig.onUserEvent(event);
    }
    layout();
    onInit();
  }

  public void refreshLayers() {
    for(FigureBase fig : (List<FigureBase>) getDrawables()) fig.onRefresh();
    layout();
    onInit();
  }

  public void onFigureSettingChanged(Figure figure, SettingLabel labelObj, Object oldValue, Object newValue) {
    // Compares by reference, so equal but distinct values still pass.
    if (oldValue == newValue) return;
    String key = labelObj.getKey() + ":" + figure.getModel().getId();
    CustomInput input = (CustomInput) settingsMap.get(key);
    if (input == null) return;
    settingListeners.forEach((Consumer<TripleConsumer>) listener -> { listener.accept(key, oldValue, newValue); });
  }

  @Override
  public void onInit() {
    // The axis height and layout must be current before the layers update against it.
    updateAxis();
    valueAxis.layout();
    for(FigureBase fig : (List<FigureBase>) layers) fig.update();
    postLayout();
  }

  public void postLayout() {}

  protected void drawUnderlay(FXGraphics2D g) {}
  protected void drawOverlay(FXGraphics2D g) { if (titleLabel != null) titleLabel.draw(g); }
  public void drawCursor(FXGraphics2D g, Point2D cursor) {}

  protected void drawLayer(FXGraphics2D g2d, FigureBase layer) {
    // Translated layers are drawn relative to the x origin of the plot area
    if (layer.isTranslated()) {
      // The finally block undoes the shift even when the layer throws, so later layers draw at the
      // right origin.
      g2d.translate(size.getX(), 0);
      try {
        layer.draw(g2d);
      } catch(Exception e) {
        com.melsanex.common.Util.log.warning("Graph::_drawFigure() $exc");
        e.printStackTrace();
      } finally {
        g2d.translate(-size.getX(), 0);
      }
    } else {
      try {
        layer.draw(g2d);
      } catch(Exception e) {
        com.melsanex.common.Util.log.warning("Graph::_drawFigure() $exc");
        e.printStackTrace();
      }
    }
  }

  public void draw(FXGraphics2D g2d) {
    // Layers are refreshed only once the value axis has a range. Non-updatable layers keep their
    // dirty flag.
    if (valueAxis.isRangeSet()) {
      layers.forEach((Consumer<FigureBase>) layer -> {
        if (!layer.isUpdatable()) return;
        layer.update();
        layer.setDirty(false);
      });
    }

    // The chart fills the background before it paints the time grid, so the pane draws over both

    // Move origin (0,0) of coordinate system to the upper left hand corner of the plot pane
    g2d.translate(size.getX(), size.getY());

    try {
      // Draw all underlay layers first
      layers.forEach((Consumer<FigureBase>) layer -> {
        if (layer.isUnderlay()) drawLayer(g2d, layer);
      });

      drawUnderlay(g2d);

      drawContent(g2d);

      // Now draw all regular layers (which may include regular figures)
      layers.forEach((Consumer<FigureBase>) layer -> {
        if (!layer.isUnderlay()) drawLayer(g2d, layer);
      });

      drawOverlay(g2d);
    } catch(Exception e) {
      com.melsanex.common.Util.log.warning("Graph::draw() $exc");
      e.printStackTrace();
    } finally {
      // Restores panel coordinates before the crosshair, which is drawn against bounds rather than
      // the plot origin.
      g2d.translate(-size.getX(), -size.getY()); // Restore to upper left hand corner
    }

    // Draw the Cross-hair
    drawCrosshair(g2d);

    // Axes are painted after the crosshair, so they cover any crosshair line reaching into the
    // strip. They take x in panel coordinates and y from the top of the pane.
    g2d.translate(0, size.getY());
    try {
      Rectangle2D timeBounds = timeAxis.bounds;
      // The value axes are painted into the strip right of the time axis, e.g. panel width 800 and
      // time axis maxX 740 give a strip at x 740, 60 wide.
      double diff = bounds.getWidth() - timeBounds.getMaxX();
      double maxX = timeBounds.getMaxX();

      valueAxis.paint(g2d, size, null, UIUtil.createRect(maxX, 0, diff, bounds.getHeight()));
      for(Figure fig : (List<Figure>) plotFigures) {
        VerticalAxis axis = fig.getAxis();
        if (fig.isVisible() && axis != null)
          axis.paint(g2d, size, null, UIUtil.createRect(maxX, 0, diff, bounds.getHeight()));
      }
    } finally {
      g2d.translate(0, -size.getY()); // Restore to upper left hand corner of the panel
    }
  }

  protected void drawContent(FXGraphics2D g2d) {}

  public void drawCrosshair(FXGraphics2D g2d) {
    // The crosshair marker on the value axis is removed whenever the crosshair is not drawn.
    if (view.isCrosshairShown() && !crosshairHidden) {
      ChartTheme theme = view.getChartTheme();
      g2d.setStroke(view.getChartSettings().isSolidCrossHair() ? Strokes.SOLID_LINE : Strokes.DASH_LINE);
      g2d.setColor(theme.CROSS_HAIR);
      Point2D ip = view.getCrosshairPoint();
      double maxX = timeAxis.getBounds().getMaxX();
      // The horizontal line is drawn one pixel below the pointer. The axis value undoes that
      // offset and the panel origin, e.g. ip.y 100 and bounds.y 20 draw at 101 and read the value
      // at 80.
      double y = ip.getY() + 1;
      if (bounds.contains(ip)) {
        // Both horizontal segments start at the pointer and stop at the left edge and at the time
        // axis end, leaving the value axis strip clear.
        g2d.strokeLine(ip.getX(), y, bounds.getX(), y); // start
        g2d.strokeLine(ip.getX(), y, maxX, y); // end
        valueAxis.setLine("__CROSSHAIR__", Double.valueOf(valueAxis.yToValue(y - 1 - bounds.getY())), theme.getCrossHairInd());
      } else valueAxis.removeLine("__CROSSHAIR__");

      // The vertical line is drawn only while the pointer lies strictly between the left bound and
      // the end of the time axis.
      if (ip.getX() > bounds.getX() && ip.getX() < maxX) {
        g2d.strokeLine(ip.getX(), y, ip.getX(), bounds.getY()); // end
        g2d.strokeLine(ip.getX(), y, ip.getX(), bounds.getMaxY()); // end
      }
    }
    else {
      valueAxis.removeLine("__CROSSHAIR__");
    }
  }

  /** Returns the max size (width) of the value axes to reserve for the graph */
  public double getMaxAxisSize(List bars, long left, long right) {
    // This keeps the widest required width rather than a sum, e.g. 50, 40 and 65
    // give 65. Hidden figures and figures sharing the main axis are skipped.
    double maxWidth = valueAxis.getRequiredWidth();
    for(Figure fig : (List<Figure>) plotFigures) {
      VerticalAxis axis = fig.getValueAxis();
      if (!fig.isVisible() || axis == valueAxis) continue;

      double curw = axis.getRequiredWidth();
      if (curw > maxWidth) maxWidth = curw;
    }
    return maxWidth;
  }
  public double getMinAxisSize(List bars, long left, long right) { return 0; }

  @Override
  public void onUpdate() {}

  protected void addSetting(CustomInput input) {
    settingsMap.put(input.getKey(), input);
    String alias = input.getAlias();
    if (alias != null) settingsMap.put(alias, input);
    // Every input is reachable by key and by alias. Only inputs with a default value are listed in
    // settingsList.
    if (input.getDefaultValue() != null) settingsList.add(input);
  }

  public void onReset() {}

  public void updateIfNeeded() {
    // needsLayout here always returns false, so nothing runs unless a subclass overrides it.
    if (needsLayout()) {
      onInit();
      onChanged();
    }
  }

  public boolean needsLayout() { return false; }

  /**
   * Lays out the components of the renderer.
   */
  @Override
  public void layout() {
    // Visible figures not yet among the drawables join only once the value axis has a range.
    // Visible drawables follow, and destroyed items and duplicates are never added.
    List newLayers = new ArrayList();
    for(ChartItem figure : figures) {
      if (figure.isDestroyed() || drawables.contains(figure)) continue;
      if (valueAxis.isRangeSet() && figure.isVisible()) {
        if (!newLayers.contains(figure)) newLayers.add(figure);
      }
    }
    for(FigureBase o : drawables) {
      if (o.isDestroyed()) continue;
      if (o.isVisible() && !newLayers.contains(o)) newLayers.add(o);
    }
    List prev = new ArrayList(layers);
    layers = newLayers;
    // Figures new to the layer list receive onAttached. Figures dropped from it receive
    // onDetached, unless they are already destroyed.
    for(FigureBase layer : (ArrayList<FigureBase>) newLayers) {
      if (!prev.contains(layer) && layer instanceof Figure) {
        ((Figure) layer).onAttached();
      }
    }
    for(FigureBase layer : (ArrayList<FigureBase>) prev) {
      if (layer.isDestroyed()) continue;
      if (!newLayers.contains(layer) && (layer instanceof Figure)) ((Figure) layer).onDetached();
    }
  }

  /** Returns the list of visible bars for the range */
  public List getVisibleBars() {
    ArrayList result = new ArrayList();
    List allBars = timeAxis.getBars();
    if (allBars.isEmpty()) return result;

    // Now find the bars in the right time range
    int sidx = Math.max(timeAxis.getFirstVisibleIndex(), 0);
    int eidx = timeAxis.getLastVisibleIndex();

    for(int i = sidx; i <= eidx && i < allBars.size(); i++) result.add(allBars.get(i));
    return result;
  }

  /** Returns a list of bars in the specified range. */
  public List getBarsInRange(long startTime, long endTime) {
    ArrayList result = new ArrayList();
    List allBars = timeAxis.getBars();
    if (allBars.isEmpty()) return result;

    // Returns nothing when the whole interval lies before the first bar or after the last.
    if (endTime < ((Bar) allBars.getFirst()).getStartTime() ||
      startTime > ((Bar) allBars.getLast()).getEndTime()) return result;

    int startidx = com.melsanex.platform.common.BarUtil.findIndex(allBars, startTime);
    // A negative index means no starting bar was found, so the result is empty.
    if (startidx < 0) return result;

    // Add any bars with a start time >= start and <= end
    for(int i = startidx; i < allBars.size(); i++) {
      Bar bar = (Bar) allBars.get(i);
      if (bar.getStartTime() >= startTime && bar.getStartTime() <= endTime) result.add(bar);
    }
    // If nothing added, no starting bar in the interval, just add any bars containing the interval
    if (result.isEmpty()) {
      for(Bar bar : (List<Bar>) allBars) {
        if (bar.getStartTime() <= startTime && bar.getEndTime() >= endTime) result.add(bar);
      }
    }
    return result;
  }

  /** Gets the bar that contains the x coordinate */
  public Bar getBarAt(double x) {
    List allBars = timeAxis.getBars();
    if (allBars.isEmpty()) return null;
    long time = timeAxis.xToTime(x);
    // In an extended view, only the visible bars are searched. Otherwise, times before the first
    // bar or after the last return null.
    if (view.isExtended()) {
      int start = timeAxis.firstVisibleIndex;
      if (start < 0) start = 0;
      int end = timeAxis.lastVisibleIndex;
      for(int i = start; i <= end && i < allBars.size(); i++) {
        Bar bar = (Bar) allBars.get(i);
        if (bar.contains(time)) return bar;
      }
      return null;
    } else {
      // See if we're in front of the data
      if (time < ((Bar) allBars.getFirst()).getStartTime()) return null;
      if (time > ((Bar) allBars.getLast()).getEndTime()) return null;

      for(Bar bar : (List<Bar>) allBars) {
        // Returns the first bar that contains the time or, failing that, the first bar starting
        // after it. A time falling in a gap between two bars therefore maps to the later bar.
        if (!bar.contains(time) && bar.getStartTime() < time) continue;
        return bar;
      }
    }
    return null;
  }

  /** Places the plot area over the time axis' width and this pane's height, and sizes the value axis */
  public void updateAxis() {
    Rectangle2D ta = timeAxis.getBounds();
    setSize(UIUtil.createRect(ta.getX(), bounds.getY(), ta.getWidth(), bounds.getHeight()));
    valueAxis.setHeight(bounds.getHeight());
  }
}
