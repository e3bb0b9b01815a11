/*
 * An Algo kind whose instances share one class-wide registry, reached through getRegistry.
 */
package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;

/** An order-flow profit algorithm. */
public class ProfitAlgo extends Algo
{
  private static final AlgoRegistry<ProfitAlgo> registry = new AlgoRegistry<>();

  public ProfitAlgo(JSONObject settings) { super(settings); }

  public static AlgoRegistry<ProfitAlgo> getRegistry() { return registry; }
}
