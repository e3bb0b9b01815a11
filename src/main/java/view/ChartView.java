/*
 * The contract a workspace uses to read a chart's state and to tell it when it is activated or
 * shown.
 */
package view;

import com.melsanex.platform.ui.draw2.graph.AxisConfig;
import com.melsanex.platform.ui.table.TablePanel;

/** A chart as a view of the workspace: its name, state, activation and data table. */
public interface ChartView
{
  AxisConfig getChart();
  String getName();
  boolean isHidden();
  boolean isPaused();
  void onActivated(boolean activated);
  void onShown();
  TablePanel getTablePanel();
}
