/*
 * Pairs a list of study setting maps with the price flag, and converts both to and from a plain
 * map.
 */
package analysis.model;

import com.melsanex.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelState
{
  private boolean priceEnabled;
  private List studies;

  public ModelState(List studies, boolean priceEnabled)
  {
    this.priceEnabled = priceEnabled;
    this.studies = studies;
  }

  public Map toMap()
  {
    var map = new HashMap<String, Object>();
    // The price key is written only when true, while studies is always put, even when null.
    if (priceEnabled)
      map.put("price", true);
    map.put("studies", studies);
    return map;
  }

  public static ModelState fromMap(Map map)
  {
    boolean priceEnabled = Util.toBoolean(map.get("price"));
    List studies = (List)map.get("studies");
    return new ModelState(studies, priceEnabled);
  }
}
