package analysis.model;

/**
 * Both callbacks default to no-ops, so implementers override only what they need.
 */
public interface ModelListener
{
  default void onAnalysisAdded(AnalysisModel2 analysis){}
  default void onAnalysisRemoved(AnalysisModel2 analysis){}
}
