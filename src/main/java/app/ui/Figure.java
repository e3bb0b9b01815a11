/*
 * Column chart of a study over the graph's visible bars. update takes a snapshot of the visible
 * bars. For the graph's root study only, it also sets the value axis to run from 0 to the largest
 * plot value. draw then paints from that snapshot, so drawing never sees bars newer than the last
 * update. The plot is created lazily from the study and then cached.
 */
package app.ui;

import analysis.model.BaseModel;
import analysis.model.StudyModel;
import com.melsanex.common.Util;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw2.graph.Graph;
import com.melsanex.platform.ui.draw2.graph.VerticalAxis;

import plots.StudyPlot;
import studies.StudyFactory;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a study in a graph: its plot's value of each visible bar, as a column up from zero in the
 * bar's up or down color. The figure of the graph's main study sets the graph's value range to the
 * visible values. name is the figure's key within its study.
 */
public class Figure extends ChartItem
{
  protected String name;
  private StudyPlot plot;
  private List<Bar> bars = new ArrayList<>();
  /**
   * Returned live by getChildFigures, so callers change this list itself.
   */
  private final List<Figure> childFigures = new ArrayList<>();
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  public Figure(StudyModel model, Graph graph, String key)
  {
    super(model, graph);
    this.name = key;
  }

  @Override
  public StudyModel getModel() { return (StudyModel)model; }
  public BaseModel getFigureModel() { return model; }
  public Study getStudy() { return getModel().getStudy(); }

  public StudyPlot getPlot()
  {
    // Created on first use from the study and reused after that; initialize forces it, so draw
    // finds it set.
    if (plot == null) plot = StudyFactory.createPlot(getStudy());
    return plot;
  }

  public String getPlotKey() { return getPlot().getKey(); }
  public PropertyChangeSupport getChangeSupport() { return changeSupport; }

  public String getLabel()
  {
    String label = getModel().getLabel();
    return Util.isEmpty(label) ? getModel().getName() : label;
  }

  public String getDisplayName() { return getLabel(); }

  /** The figures whose values this one reads: none, a study reads the graph's bars */
  public List getDependentFigures() { return new ArrayList(); }
  public List getChildFigures() { return childFigures; }

  /** The figure draws against the graph's value axis; it has no axis of its own */
  public VerticalAxis getAxis() { return null; }
  public VerticalAxis getValueAxis() { return getGraph().getValueAxis(); }

  // ---- the data the figure reads besides the chart's own bars

  public List getSizes() { return getModel().getBarSizes(); }
  public List getInstruments() { return getModel().getInstruments(); }
  /** As many bars as the chart holds */
  public int getBarCount(BarSize size) { return getGraph().getTimeAxis().getBars().size(); }
  /** The start of the chart's first bar; -1 while it has none */
  public long getStartTime()
  {
    List<Bar> chartBars = getGraph().getTimeAxis().getBars();
    return chartBars.isEmpty() ? -1 : chartBars.getFirst().getStartTime();
  }

  /** The data the figure reads has arrived */
  public void notifyChanged()
  {
    refresh();
    // An old value of null makes PropertyChangeSupport always fire, even though the new value is
    // this same figure each time.
    changeSupport.firePropertyChange("data", null, this);
  }

  public void changeBarSize(BarSize oldBarSize, BarSize newBarSize) { refresh(); }
  public void onAttached() { invalidate(); }
  /**
   * An empty list makes draw paint nothing until the next update.
   */
  public void onDetached() { bars = new ArrayList<>(); }

  @Override
  public void initialize()
  {
    getPlot();
    update();
  }

  /** The label may have changed with the settings, so the study's listeners are told */
  @Override
  public void prepare()
  {
    super.prepare();
    if (getStudy() != null) getStudy().fireChanged();
  }

  @Override
  public void update()
  {
    Graph graph = getGraph();
    // Without a plot, the previous bars and range stay as they were.
    if (getPlot() == null) return;
    bars = new ArrayList<>(graph.getVisibleBars());
    double max = 0;
    // max starts at 0, so the range never dips below zero. Values of 3, 7 and 5 give a range of 0
    // to 7, and all-negative values give 0 to 0.
    for (Bar bar : bars) max = Math.max(max, plot.getValue(bar));
    // Only the root study's figure sets the shared axis, so overlaid figures do not reset each
    // other's range.
    if (Util.isEqual(getModel().getId(), graph.getModel().getRootId())) getValueAxis().setRange(0, max);
    changed = false;
  }

  @Override
  public void draw(FXGraphics2D g)
  {
    Graph graph = getGraph();
    if (plot == null) return;
    BarTheme theme = graph.getView().getBarTheme();
    // The column width is the label size less 2, but at least 1: a label size of 10 gives 8, and 2
    // gives 1.
    double w = Math.max(1, graph.getView().getLabelSize() - 2);
    double zero = graph.valueToY(0);
    for (Bar bar : bars)
    {
      double x = graph.timeToX(bar.getStartTime());
      double y = graph.valueToY(plot.getValue(bar));
      g.setColor(bar.getClose() >= bar.getOpen() ? theme.getBarUp() : theme.getBarDown());
      // The top is the smaller of the value's y and zero's y, and the height is the distance
      // between them. A y of 40 and a zero at 100 draw from 40 with a height of 60; negative
      // values hang down from zero.
      g.fillRectangle(x - w / 2, Math.min(y, zero), w, Math.abs(zero - y));
    }
  }
}
