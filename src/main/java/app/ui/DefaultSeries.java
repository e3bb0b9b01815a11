/*
 * A Figure for a study model under the fixed figure key "__DEFAULT__".
 */
package app.ui;

import analysis.model.StudyModel;

import com.melsanex.platform.ui.draw2.graph.Graph;

public class DefaultSeries extends Figure {
  public DefaultSeries(StudyModel gm, Graph pane) {
    super(gm, pane, "__DEFAULT__");
  }
}
