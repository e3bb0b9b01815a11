/*
 * A single callback; the edit passed does not say which of the three events happened.
 */
package undo;

import edit.ModelEdit;

/** Told of each edit the history records, undoes or redoes. */
public interface EditListener
{
  void onEdit(ModelEdit edit);
}
