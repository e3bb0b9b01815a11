/*
 * The mirror of AddEdit, with restoreModel and withdrawModel placed in the opposite methods.
 */
package edit;

import analysis.model.BaseModel;
import analysis.model.FigureModel;

/** A figure removed from a pane: undo puts it back, redo takes it out again. */
public class RemoveEdit extends ModelEdit
{
  public RemoveEdit(BaseModel figureModel, FigureModel model)
  {
    super(figureModel, null);
    // Replaces the analysis stored by the base constructor with the pane; before stays null
    // because swap is never called.
    this.model = model;
  }

  @Override
  public void undo()
  {
    model.restoreModel(figureModel);
    model.refresh();
  }

  @Override
  public void redo()
  {
    model.withdrawModel(figureModel);
    model.refresh();
  }
}
