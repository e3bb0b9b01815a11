/*
 * A Figure that shares its owner DefaultSeries's model under its own figure key and hands refresh
 * to the owner.
 */
package app.ui;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw2.graph.Graph;

public class SeriesItem extends Figure {
  DefaultSeries owner;

  public SeriesItem(DefaultSeries owner, String figureKey, Graph graph) {
    super(owner.getModel(), graph, figureKey);
    this.owner = owner;
  }

  @Override
  public void refresh() {
    owner.refresh();
  }

  @Override
  public String getLabel() {
    String label = getModel().getLabel();
    if (Util.isEmpty(label)) {
      // Without a model label, one is formatted from the view and this figure's name.
      label = getModel().formatLabel(getGraph().getView(), name);
    }
    return label;
  }

  @Override
  public String toString() {
    return getLabel();
  }

  public void reset() {
  }
}
