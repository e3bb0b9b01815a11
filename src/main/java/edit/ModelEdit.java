/*
 * An undoable settings change of one figure, undone and redone by swapping the figure's current
 * state with a stored copy.
 */
package edit;

import analysis.model.AnalysisModel2;
import analysis.model.BaseModel;

/**
 * A settings edit of one figure: the figure was changed in place and before holds a copy of it
 * from before the change. Undo and redo swap the two states and tell the pane's listeners.
 */
public class ModelEdit
{
  protected final BaseModel figureModel;
  protected AnalysisModel2 model;
  private BaseModel before;

  public ModelEdit(BaseModel figureModel, BaseModel before)
  {
    this.figureModel = figureModel;
    this.model = figureModel.getAnalysis();
    this.before = before;
  }

  public BaseModel getFigureModel() { return figureModel; }
  public long getModelId() { return figureModel.getId(); }

  public void undo() { swap(); }
  public void redo() { swap(); }

  private void swap()
  {
    // Each swap trades the two states: if before has hidden false and the figure hidden true, undo
    // writes false into the same figure object and keeps a true copy for redo.
    BaseModel now = figureModel.copy();
    before.copyTo(figureModel);
    before = now;
    model.replaceModel(figureModel);
    model.refresh();
  }
}
