/*
 * Holds the window host, the active item and the charts on show. Reloading rebuilds every chart's
 * graphs before laying any of them out.
 */
package workspace;

import com.melsanex.platform.ui.draw2.graph.CompositeGraph;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

/** The workspace a chart is shown in; a chart only keeps a reference to it. */
public class Workspace
{
  // ---- the window, the panels and the active item (the analysis directory closes or reloads them)

  /** Shows the workspace in a window */
  public interface Host { Stage getWindow(); }
  /** An item of the workspace, held by its owner */
  public interface Item { Owner getOwner(); }
  /** Holds items and can remove one */
  public interface Owner { void remove(Item item); }

  private Host host;
  private Item activeItem;
  /**
   * getPanels returns this list itself, so callers add and remove charts by changing it directly.
   */
  private final List<CompositeGraph> panels = new ArrayList<>();

  public Host getHost() { return host; }
  public void setHost(Host host) { this.host = host; }
  public Item getActiveItem() { return activeItem; }
  public void setActiveItem(Item item) { activeItem = item; }

  /** The charts the workspace shows */
  public List<CompositeGraph> getPanels() { return panels; }

  /** Rebuilds each chart from its analysis */
  public void reload()
  {
    // Each chart rebuilds in list order; layout waits until all of them are done.
    for (CompositeGraph cg : panels) cg.rebuildGraphs();
    // Runs after every rebuild, so the layout sees the new graphs of every chart.
    reloadLayout();
  }

  /** Lays each chart out again */
  public void reloadLayout()
  {
    // Lays out only the charts in the list; a chart added later is laid out on the next call.
    for (CompositeGraph cg : panels) cg.notifyUpdate(true, true);
  }
}
