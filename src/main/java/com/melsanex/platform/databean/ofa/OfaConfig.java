/*
 * Keeps the order-flow settings in one static JSON object that every instance shares. fromJSON
 * swaps in the object it is given and toJSONString writes the current one. getBarConfig reads
 * depthEnabled (false when absent) and depth (10 when absent) from it.
 */
package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * The order-flow settings of the program, as ofa.json keeps them under "cfg". The program has one
 * set of them: every OfaConfig reads and writes that set.
 */
public class OfaConfig implements JSONString
{
  private static volatile JSONObject values = new JSONObject();

  /** Takes the settings read from a file; null (none in the file) keeps the current ones */
  public void fromJSON(JSONObject o) { if (o!=null) values = o; }

  /** The bar settings of order-flow charts: whether bars keep the depth of their ticks, and how deep */
  public BarConfig getBarConfig() { return new BarConfig(values.optBoolean("depthEnabled"), values.optInt("depth", 10)); }

  @Override
  public String toJSONString() { return values.toString(); }
}
