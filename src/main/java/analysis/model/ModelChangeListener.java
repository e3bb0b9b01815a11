/*
 * Callbacks for batches of models being added, updated or removed, and for moving one model, by
 * id, to the top or bottom.
 */
package analysis.model;

import java.util.List;

public interface ModelChangeListener
{
  void onModelsRemoved(List models);
  void onModelsUpdated(List models);
  void onModelsAdded(List models);
  
  void onModelMovedToTop(long id);
  void onModelMovedToBottom(long id);
}
