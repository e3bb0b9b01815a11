/*
 * Models a drawn component as named coordinates, each a time and a value, kept in a map and saved
 * under the coordinates key as two-element lists. Copies get their own map, and the renderer is a
 * SimpleComponent on the owning graph.
 */
package analysis.model;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.SettingsBase;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;
import com.melsanex.platform.ui.draw2.graph.Graph;
import com.melsanex.common.Util;

import app.ui.ChartItem;
import app.ui.SimpleComponent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoordinateModel extends BaseModel
{
  protected ModelOwner owner;
  protected Map<String, Coordinate> coordinates = new HashMap<>();

  /**
   * The type argument is not stored.
   */
  CoordinateModel(String type, SettingsBase settings)
  {
    this.settings = settings;
  }

  public void dumpCoordinates()
  {
    for (var e : coordinates.entrySet())
    {
      System.err.println(e.getKey() + ": " + e.getValue());
    }
  }

  @Override
  public void readFrom(Map settings)
  {
    super.readFrom(settings);
    // Without a coordinates map the existing points are kept. Otherwise they are replaced; for
    // example, p1 -> [1000, 12.5] becomes Coordinate(1000, 12.5).
    if (!(settings.get("coordinates") instanceof Map coords))
      return;
    coordinates.clear();
    for (var e : ((Map<String, List>)coords).entrySet())
      coordinates.put(e.getKey(), new Coordinate(Util.toLong(e.getValue().get(0)), ((Number)e.getValue().get(1)).doubleValue()));
  }

  @Override
  public void writeTo(Map settings)
  {
    super.writeTo(settings);
    var coords = new HashMap<String, List>();
    for (var e : coordinates.entrySet())
      coords.put(e.getKey(), List.of(e.getValue().getTime(), e.getValue().getValue()));
    settings.put("coordinates", coords);
  }

  @Override
  public Enums.ModelType getModelType()
  {
    return Enums.ModelType.COMPONENT;
  }

  public boolean isExtended()
  {
    return settings.is("extended", false);
  }

  public boolean isExtendLeft()
  { 
    return settings.is("extendLeft", false);
  }

  /**
   * Returns 0 for an unknown key.
   */
  public double getCoordinate(String key)
  {
    var coordinate = coordinates.get(key);
    if (coordinate == null)
      return 0;
    return coordinate.getValue();
  }

  /**
   * Updates only an existing key and keeps its time; unknown keys are ignored.
   */
  public void setCoordinate(String key, double value)
  {
    var coordinate = coordinates.get(key);
    if (coordinate == null)
      return;
    coordinates.put(key, new Coordinate(coordinate.getTime(), value));
  }

  @Override
  public CoordinateModel copyTo(BaseModel dest)
  {
    super.copyTo(dest);
    var dm = (CoordinateModel)dest;
    // The map is new, but the Coordinate objects in it are shared with this model.
    dm.coordinates = new HashMap<>(this.coordinates);
    return dm;
  }

  public CoordinateModel copyModel()
  {
    return copyTo(new CoordinateModel(null, settings));
  }

  @Override
  public ChartItem createRenderer(DrawableArea owner)
  {
    return new SimpleComponent(this, (Graph)owner);
  }

  @Override
  public BaseModel copy()
  {
    return copyModel();
  }

  @Override
  public Object clone()
  {
    return copyModel();
  }

  /** The points in time order */
  public List<Coordinate> getCoordinates()
  {
    // Returns a fresh list on each call; points with equal times keep the map's iteration order,
    // which is unspecified.
    var list = new ArrayList<>(coordinates.values());
    list.sort(Comparator.comparingLong(Coordinate::getTime));
    return list;
  }
}
