package analysis.model;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.SettingsBase;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;

import render.ModelRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * A model whose points are stored by name as Coordinate values.
 */
public class CoordinateModel extends BaseModel
{
  protected ModelOwner owner;
  protected Map<String, Coordinate> coordinates = new HashMap<>();

  /**
   * type is not stored. settings is kept by reference.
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
  }

  @Override
  public void writeTo(Map settings)
  {
    super.writeTo(settings);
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

  public double getCoordinate(String key)
  {
    var coordinate = (Coordinate)coordinates.get(key);
    // An unknown key reads as 0.
    if (coordinate == null)
      return 0;
    return coordinate.getValue();
  }

  public void setCoordinate(String key, double value)
  {
    var coordinate = (Coordinate)coordinates.get(key);
    // Only existing keys change. The time is kept and the entry is replaced, not mutated, so
    // copies that share the old Coordinate are unaffected.
    if (coordinate == null)
      return;
    coordinates.put(key, new Coordinate(coordinate.getTime(), value));
  }

  @Override
  public CoordinateModel copyTo(BaseModel dest)
  {
    super.copyTo(dest);
    var dm = (CoordinateModel)dest;
    // Each copy gets its own map, but the Coordinate instances are shared.
    dm.coordinates = new HashMap<>(this.coordinates);
    return dm;
  }

  public CoordinateModel copyModel()
  {
    return null;
  }

  @Override
  public ModelRenderer createRenderer(DrawableArea owner)
  {
    return null;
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
}
