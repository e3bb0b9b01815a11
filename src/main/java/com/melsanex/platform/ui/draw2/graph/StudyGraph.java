/*
 * A graph pane showing one study figure, the primary, which `loadFromModel` picks from the model's
 * figures by root id. Choosing the primary copies its plot's minimum tick, number format and the
 * study's inversion into the vertical axis, and the saved margins from its plot settings, then
 * refreshes the title label. `updateIfNeeded` pushes the plot's pixel insets into the axis and
 * writes them back into the settings before refreshing the figure. Most methods return early while
 * no primary is set.
 */
package com.melsanex.platform.ui.draw2.graph;

import app.bars.UserEvent;
import app.ui.ChartItem;
import app.ui.Figure;
import app.ui.FigureBase;
import app.ui.TextItem;
import analysis.model.AnalysisModel2;
import settings.PlotSettings;
import style.Styles;

import com.melsanex.common.Util;
import com.melsanex.platform.sdk.study.Plot;

import java.beans.PropertyChangeListener;
import java.util.List;

public class StudyGraph extends Graph {
  /**
   * The figure this graph shows. It is null until `setPrimaryStudy` receives one.
   */
  Figure _primary;

  // registered on the primary study, currently does nothing
  private PropertyChangeListener _changeListener = ev -> {
  };

  public StudyGraph(AnalysisModel2 model2, AxisConfig gc) {
    super(model2, gc, gc.getTimeAxis(), new VerticalAxis(gc));
    this.titleLabel = new TextItem(this, "", -1, Styles.getLabelStyle().withColor(gc.getChartTheme().CHART_LABEL_TEXT));
    this.titleLabel.setLocation(5, 8);
    paneHeight = 120;
  }

  /**
   * This needs a primary study; with none set it throws.
   */
  public String getStudyName() {
    return _primary.getStudy().getName();
  }

  @Override
  public void loadFromModel() {
    super.loadFromModel();
    // The primary is the figure stored under the model's root id. A missing or non-figure entry
    // logs a warning and leaves the current primary in place.
    ChartItem primaryItem = figuresById.get(model.getRootId());
    if (primaryItem != null && primaryItem instanceof Figure) {
      setPrimaryStudy((Figure)primaryItem);
    }
    else {
      Util.log.warning("StudyGraph::loadFromModel() primary study not found!");
    }
  }

  @Override
  public void onUserEvent(UserEvent ev) {
    // Layout runs before forwarding so figures see current bounds. Afterwards the axis height and
    // interval are re-synced and the graph is reinitialised.
    layout();
    for(FigureBase figure : (List<FigureBase>)getDrawables()) {
      figure.onUserEvent(ev);
    }
    needsLayout();
    onInit();
  }

  /**
   * Margins are read from the plot settings keyed by the figure's plot key. If no settings are
   * stored, the axis keeps its current margins.
   */
  private void loadScaleBounds() {
    if (_primary == null) return;
    _primary.getPlot();
    PlotSettings settings = (PlotSettings)_primary.getStudy().getPlotSettings().get(_primary.getPlotKey());
    if (settings == null) return;
    valueAxis.setTopMargin(settings.getTopMargin());
    valueAxis.setBottomMargin(settings.getBottomMargin());
  }

  @Override
  public void updateIfNeeded() {
    if (_primary == null) return;
    VerticalAxis scale = valueAxis;
    PlotSettings settings = (PlotSettings)_primary.getStudy().getPlotSettings().get(_primary.getPlotKey());

    // The plot's inset pixels take priority over stored settings. They go to the axis first and
    // are then copied back, truncated to int, into the settings.
    scale.setTopMargin(_primary.getPlot().getTopInsetPixels());
    scale.setBottomMargin(_primary.getPlot().getBottomInsetPixels());

    if(settings != null) {
      settings.setTopMargin((int)scale.getTopMargin());
      settings.setBottomMargin((int)scale.getBottomMargin());
    }
    _primary.refresh();
    onInit();
    onChanged();
  }

  @Override
  public boolean needsLayout() {
    // This keeps the axis height equal to the pane height and its interval equal to the plot's
    // minimum tick. It always returns false.
    if (_primary == null) return false;
    VerticalAxis scale = valueAxis;
    Plot plot = _primary.getPlot();
    scale.setHeight(bounds.getHeight());
    scale.setFixedInterval(plot.getMinTick().doubleValue());
    return false;
  }

  @Override
  public void onReset() {
    if(_primary == null) return;
    titleLabel.setText(_primary.getLabel());
    titleLabel.update();
    postLayout();
  }

  public void setPrimaryStudy(Figure figure) {
    // The listener is removed from the old primary before being added to the new one, so a figure
    // never holds it twice. Passing null clears the primary without resetting the axis or title.
    if (_primary != null) _primary.getChangeSupport().removePropertyChangeListener(_changeListener);
    _primary = figure;
    if (_primary == null) return;
    _primary.getChangeSupport().addPropertyChangeListener(_changeListener);
    loadScaleBounds();
    Plot plot = _primary.getPlot();
    valueAxis.setAbbreviated(plot.isFormatMK());
    valueAxis.setFixedInterval(plot.getMinTick().doubleValue());
    valueAxis.setInverted(_primary.getStudy().isInverted());
    onReset();
  }

  @Override
  public Figure getFigure() {
    return _primary;
  }
}
