/*
 * Supplies the state and behavior common to chart models: an id, a label, display flags, bar-size
 * visibility rules, settings and a back reference to the owning AnalysisModel2. readFrom and
 * writeTo convert that state to and from a map; flags are written only when true, and only keys
 * that are present are read back. copyTo and copy duplicate a model with cloned settings, and
 * scheduleUpdate queues the model's performUpdate through Tasks.
 */
package analysis.model;

import com.melsanex.common.Tasks;
import com.melsanex.common.Util;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.ListenerList;
import com.melsanex.common.util.Updatable;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.SettingsBase;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;

import items.ModelItem;
import app.ui.ChartItem;

import java.util.Map;

public abstract class BaseModel implements Destroyable, Updatable, ModelItem
{
  protected Long modelId;
  protected boolean underlay = false;
  protected boolean locked = false;
  protected boolean hidden = false;
  protected boolean showInfo = false;
  protected BarSizeRuleSet visibility = new BarSizeRuleSet(); 
  protected boolean visibleCurrentBSOnly = false;
  protected boolean visibleGTECurrentBS = false;
  protected boolean visibleLTECurrentBS = false; 
  protected String label;
  protected SettingsBase settings;
  /**
   * The back reference that readFrom uses to generate ids; destroy clears it.
   */
  protected AnalysisModel2 analysis;

  private ListenerList updater = new ListenerList();
  /**
   * Held per instance, so scheduleUpdate always queues the same Runnable for this model.
   */
  private Runnable updateTask = () -> performUpdate();

  protected BaseModel()
  {
  }

  @Override
  public void destroy()
  {
    // The analysis reference is dropped.
    analysis = null;
    destroyed = true;
  }

  @Override
  public ListenerList getUpdater()
  {
    return updater;
  }

  @Override
  public void scheduleUpdate()
  {
    // Runs performUpdate after a delay of 10, in whatever units Tasks uses.
    Tasks.schedule(updateTask, 10L);
  }

  public AnalysisModel2 getAnalysis()
  {
    return analysis;
  }

  public BarSizeRuleSet getVisibility()
  {
    return visibility;
  }

  public void setVisibility(BarSizeRuleSet visibility)
  {
    this.visibility = visibility;
  }

  public Long getId()
  {
    return modelId;
  }

  public void setId(Long id)
  {
    this.modelId = id;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public boolean isShowInfo()
  {
    return showInfo;
  }

  public void setShowInfo(boolean showInfo)
  {
    this.showInfo = showInfo;
  }

  public boolean isUnderlay()
  {
    return underlay;
  }

  public void setUnderlay(boolean underlay)
  {
    this.underlay = underlay;
  }

  public abstract Enums.ModelType getModelType();

  /**
   * Keys that are absent leave their fields unchanged. A Long id is taken as is, a string such as
   * 42 becomes 42, and an unparsable string gets analysis.nextTimestamp(), which requires analysis
   * to be set; an id of any other type leaves modelId alone.
   */
  public void readFrom(Map map)
  {
    var o = map.get("id");
    if (o instanceof Long)
      modelId = (Long)o;
    else if (o instanceof String)
    {
      modelId = Util.parseLong(o.toString());
      if (modelId == null)
        modelId = analysis.nextTimestamp();
    }

    if (map.containsKey("label"))
      label = (String)map.get("label");
    if (map.containsKey("underlay"))
      underlay = Util.toBoolean(map.get("underlay"));
    if (map.containsKey("locked"))
      locked = Util.toBoolean(map.get("locked"));
    if (map.containsKey("hidden"))
      hidden = Util.toBoolean(map.get("hidden"));
    if (map.containsKey("showInfo"))
      showInfo = Util.toBoolean(map.get("showInfo"));
    if (map.containsKey("visibility"))
      visibility = BarSizeRuleSet.parse(Util.asString(map.get("visibility")));
    if (map.containsKey("visibleCurrentBSOnly"))
      visibleCurrentBSOnly = Util.toBoolean(map.get("visibleCurrentBSOnly"));
    if (map.containsKey("visibleGTECurrentBS"))
      visibleGTECurrentBS = Util.toBoolean(map.get("visibleGTECurrentBS"));
    if (map.containsKey("visibleLTECurrentBS"))
      visibleLTECurrentBS = Util.toBoolean(map.get("visibleLTECurrentBS"));
  }

  /**
   * Writes only true flags and non-empty values, so reading the map back into a fresh model
   * restores the same state; COMPONENT models leave out the t type code.
   */
  public void writeTo(Map map)
  {
    if (modelId != null)
      map.put("id", Util.formatId(modelId));
    if (getModelType() != Enums.ModelType.COMPONENT)
      map.put("t", getModelType().getShortCode());
    if (underlay)
      map.put("underlay", true);
    if (locked)
      map.put("locked", true);
    if (hidden)
      map.put("hidden", true);
    if (showInfo)
      map.put("showInfo", true);
    if (!Util.isBlank(label))
      map.put("label", label);
    if (visibility != null && !visibility.isEmpty())
      map.put("visibility", visibility.buildKey());
    if (visibleCurrentBSOnly)
      map.put("visibleCurrentBSOnly", true);
    if (visibleGTECurrentBS)
      map.put("visibleGTECurrentBS", true);
    if (visibleLTECurrentBS)
      map.put("visibleLTECurrentBS", true);
  }

  /**
   * Copies the same BarSizeRuleSet reference and clones settings when present; analysis, listeners
   * and destroyed are left untouched on dest.
   */
  public BaseModel copyTo(BaseModel dest)
  {
    dest.modelId = modelId;
    dest.label = label;
    dest.underlay = underlay;
    dest.locked = locked;
    dest.hidden = hidden;
    dest.showInfo = showInfo;
    dest.visibility = visibility;
    dest.visibleCurrentBSOnly = visibleCurrentBSOnly;
    dest.visibleGTECurrentBS = visibleGTECurrentBS;
    dest.visibleLTECurrentBS = visibleLTECurrentBS;
    dest.settings = settings == null ? null : settings.clone();
    return dest;
  }

  /**
   * Uses a field-by-field Object.clone, then gives the copy its own settings, listeners and update
   * task. Any exception yields null.
   */
  public BaseModel copy()
  {
    try
    {
      var bm = (BaseModel)super.clone();
      // A null settings throws here, so copy returns null for such a model.
      bm.settings = this.settings.clone();
      bm.updater = new ListenerList();
      bm.updateTask = () -> bm.performUpdate();
      return bm;
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  public abstract ChartItem createRenderer(DrawableArea owner);

  @Override
  public Object clone()
  {
    return copy();
  }

  private boolean destroyed = false;

  @Override
  public boolean isDestroyed()
  {
    return destroyed;
  }

  /**
   * Depends only on the hidden flag; the visibility rules are not consulted.
   */
  public boolean isVisible()
  {
    return !hidden;
  }
}
