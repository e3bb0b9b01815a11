/*
 * Optional callbacks for a figure model being added or removed; both do nothing by default.
 */
package analysis.model;

public interface ModelListener
{
  default void modelAdded(FigureModel model){}
  default void modelRemoved(FigureModel model){}
}
