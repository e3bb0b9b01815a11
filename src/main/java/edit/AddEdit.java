/*
 * Records a figure added to a pane so it can be withdrawn and restored.
 */
package edit;

import analysis.model.BaseModel;
import analysis.model.FigureModel;

/** A figure added to a pane: undo takes it out again, redo puts it back. */
public class AddEdit extends ModelEdit
{
  public AddEdit(BaseModel figureModel, FigureModel model)
  {
    super(figureModel, null);
    // The base constructor stored the figure's analysis in model, and the pane replaces it here;
    // before stays null because these undo and redo never call swap.
    this.model = model;
  }

  @Override
  public void undo()
  {
    model.withdrawModel(figureModel);
    model.refresh();
  }

  @Override
  public void redo()
  {
    model.restoreModel(figureModel);
    model.refresh();
  }
}
