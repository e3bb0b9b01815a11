/*
 * Keeps an ordered list of ModelEdit objects and a cursor into it. Undo moves the cursor back and
 * redo moves it forward; each calls the edit's own method first and then every listener.
 */
package undo;

import com.melsanex.common.util.ListenerList;

import edit.ModelEdit;

import java.util.ArrayList;
import java.util.List;

/**
 * The undo and redo list of an analysis: the edits before the index are done, those after it were
 * undone. A new edit drops the undone ones. Listeners hear of every add, undo and redo.
 */
public class EditHistory
{
  private final List<ModelEdit> edits = new ArrayList<>();
  private int index = 0;
  private final ListenerList<EditListener> listeners = new ListenerList<>();

  public void add(ModelEdit edit)
  {
    // The undone tail is dropped first: with edits A, B, C and index 1, adding D leaves A, D and
    // index 2.
    edits.subList(index, edits.size()).clear();
    edits.add(edit);
    index = edits.size();
    listeners.fire(l -> l.onEdit(edit));
  }

  public boolean canUndo() { return index > 0; }
  public boolean canRedo() { return index < edits.size(); }

  public void undo()
  {
    if (!canUndo()) return;
    // The index is decremented before the read, so at index 2 undo runs the edit at position 1;
    // redo reads first and then increments.
    ModelEdit edit = edits.get(--index);
    edit.undo();
    listeners.fire(l -> l.onEdit(edit));
  }

  public void redo()
  {
    if (!canRedo()) return;
    ModelEdit edit = edits.get(index++);
    edit.redo();
    listeners.fire(l -> l.onEdit(edit));
  }

  public void addListener(EditListener listener) { listeners.add(listener); }
  public void removeListener(EditListener listener) { listeners.remove(listener); }

  public void destroy()
  {
    edits.clear();
    index = 0;
    // Listeners go too, so after destroy no later add, undo or redo reaches a former listener.
    listeners.clear();
  }
}
