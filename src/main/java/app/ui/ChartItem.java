/*
 * Binds a figure model to a graph. onLoaded and onAdded run initialize and then attach; onRemoved
 * and destroy detach again. While attached, each scheduled update of the model marks the item
 * dirty. The model's lock and visibility settings decide editing, deleting and drawing.
 */
package app.ui;

import analysis.model.BaseModel;
import com.melsanex.platform.ui.draw2.graph.Graph;

import java.awt.Point;

/**
 * The renderer of a figure model in a graph. It follows the model's scheduled updates while
 * attached, and shows while its model is visible at the chart's bar size.
 */
public class ChartItem extends FigureBase
{
  protected BaseModel model;
  /**
   * Kept in a field so that dispose removes the very object attach added; a freshly made lambda
   * would not match it.
   */
  private final Runnable updateListener = () -> setDirty(true);

  public ChartItem(BaseModel model, Graph graph)
  {
    super(graph);
    this.model = model;
  }

  public BaseModel getModel() { return model; }
  public Graph getGraph() { return (Graph)area; }
  public Long getModelId() { return model.getId(); }

  /** Called once every figure of the graph exists */
  public void initialize() { update(); }
  /** Starts following the model's updates */
  public void attach() { model.getUpdater().add(updateListener); }
  /** Stops following the model */
  public void dispose() { model.getUpdater().remove(updateListener); }
  /** The model's settings changed */
  public void prepare() { changed = true; }
  /** To be updated before the next draw */
  public void invalidate() { setDirty(true); }
  public void refresh()
  {
    // Marks the item dirty, then updates now, so it is current at once and is still redrawn.
    invalidate();
    update();
  }

  public void onLoaded()
  {
    initialize();
    attach();
  }
  public void onAdded()
  {
    initialize();
    attach();
  }
  public void onRemoved() { dispose(); }
  public void onUpdate()
  {
    prepare();
    invalidate();
  }

  /** A click on the item with the mouse button; nothing happens here */
  public void handleClick(Point point, int button) {}
  public boolean isDeletable() { return !model.isLocked(); }
  public boolean isEditable() { return !model.isLocked(); }

  @Override
  public boolean isVisible()
  {
    // A model with no visibility setting shows at every bar size.
    return model.isVisible() && (model.getVisibility() == null || model.getVisibility().matches(getGraph().getView().getBarSize()));
  }

  @Override
  public boolean isUnderlay() { return model.isUnderlay(); }

  @Override
  public void destroy()
  {
    dispose();
    super.destroy();
  }
}
