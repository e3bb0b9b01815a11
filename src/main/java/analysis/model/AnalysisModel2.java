/*
 * Provides the shared base for an analysis: it holds the root model id, the price flag and a
 * read-only flag, and leaves storage, ordering, listeners and edits to subclasses. Helpers built
 * on getModels filter models by type, find the main study by rootId, and serialize the studies
 * into a ModelState with the main study first. nextTimestamp hands out strictly increasing ids
 * that every instance shares, and createGraphItem picks a price graph or a study graph from the
 * price flag.
 */
package analysis.model;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw2.graph.Graph;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;
import com.melsanex.platform.ui.draw2.graph.PriceGraph;
import com.melsanex.platform.ui.draw2.graph.StudyGraph;

import edit.ModelEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public abstract class AnalysisModel2
{
  protected boolean priceEnabled;
  protected boolean readOnly;
  protected long rootId;

  protected AnalysisModel2(long rootId, boolean priceEnabled)
  {
    this(rootId, priceEnabled,  false);
  }

  protected AnalysisModel2(long rootId, boolean priceEnabled, boolean readOnly)
  {
    this.rootId = rootId;
    this.priceEnabled = priceEnabled;
    this.readOnly = readOnly;
  }

  public long getRootId()
  {
    return rootId;
  }

  public boolean isPriceEnabled()
  {
    return priceEnabled;
  }

  public abstract List getModels();

  public abstract void addListener(ModelChangeListener listener);
  public abstract void removeListener(ModelChangeListener listener);

  public abstract BaseModel getModelById(long id);

  public abstract void addModel(BaseModel model);
  public abstract void removeModel(BaseModel model);
  public abstract void insertModel(BaseModel model);
  /**
   * Calls insertModel once per element, in list order; each element must be a BaseModel, or the
   * cast inside the lambda throws ClassCastException.
   */
  public void insertModels(List models)
  {
    models.forEach((Consumer<BaseModel>) m -> insertModel(m));
  }
  public abstract void suspendChanges();
  public abstract void resumeChanges();

  public abstract void moveToTop(BaseModel model);

  public abstract void moveToBottom(BaseModel model);
  
  public abstract void postEdit(ModelEdit edit);

  public abstract void replaceModel(BaseModel model);
  public abstract void restoreModel(BaseModel model);
  public abstract void withdrawModel(BaseModel model);
  
  public abstract void refresh();

  /**
   * Returns a new list that holds only the CoordinateModel instances, in getModels order; an empty
   * source gives an empty list.
   */
  public List getCoordinateModels()
  {
    var coordinateModels = new ArrayList();
    for (var m : getModels())
    {
      if (!(m instanceof CoordinateModel))
        continue;
      coordinateModels.add(m);
    }
    return coordinateModels;
  }

  public List getStudyModels()
  {
    var studyModels = new ArrayList();
    for (var m : getModels())
    {
      if (!(m instanceof StudyModel))
        continue;
      studyModels.add(m);
    }
    return studyModels;
  }

  /**
   * Looks up the model whose id equals rootId; returns null when there is none, and throws
   * ClassCastException if that model is not a StudyModel.
   */
  public StudyModel getMainModel()
  {
    var primary = getModelById(rootId);
    if (primary == null)
      return null;
    return (StudyModel)primary;
  }

  /**
   * Each study is written to its own map with the id key removed. For example, studies [A, main,
   * B] give settings [main, A, B], because main is added first and then skipped by identity inside
   * the loop.
   */
  public ModelState toSettings()
  {
    var settings = new ArrayList();

    var mainModel = getMainModel(); // This should be first in the list of other studies
    if (mainModel != null)
    {
      var map = new HashMap();
      mainModel.writeTo(map);
      map.remove("id");
      settings.add(map);
    }
    for (var study : (List<StudyModel>) getStudyModels())
    {
      if (study == mainModel) // already included at the beginning
        continue;
      var map = new HashMap();
      study.writeTo(map);
      map.remove("id");
      settings.add(map);
    }
    return new ModelState(settings, priceEnabled);
  }

  // Unique, strictly increasing value measured from creationTime
  public long nextTimestamp()
  {
    // This is the offset from creationTime; when two calls read the same clock, the block below
    // bumps the later one, so lastTimestamp 500 with value 500 yields 501.
    long value = System.currentTimeMillis() - creationTime;
    // Locks on the class because lastTimestamp is static and shared by every instance.
    synchronized(AnalysisModel2.class)
    {
      if (value <= lastTimestamp)
        value = lastTimestamp + 1;
      lastTimestamp = value;
    }
    return value;
  }

  public Graph createGraphItem(AxisConfig gc)
  {
    return priceEnabled ? new PriceGraph(this, gc) : new StudyGraph(this, gc);
  }

  static long lastTimestamp = 0;
  /**
   * A fixed epoch computed once at class load in Util.timeZone; the timestamps are milliseconds
   * counted from it.
   */
  static long creationTime = Util.toMillis(1, 11, 2022, 0, 0, 0, Util.timeZone);
}
