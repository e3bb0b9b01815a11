/*
 * Wraps an algorithm's JSON settings, kept as given without a copy, and writes them out on each
 * toJSONString call, so later changes to that object show.
 */
package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;
import org.json.JSONString;

/** An order-flow algorithm, defined by its settings as ofa.json keeps them. */
public abstract class Algo implements JSONString
{
  private final JSONObject settings;

  protected Algo(JSONObject settings) { this.settings = settings; }

  @Override
  public String toJSONString() { return settings.toString(); }
}
