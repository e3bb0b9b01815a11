/*
 * An Algo kind whose instances share one class-wide registry, reached through getRegistry.
 */
package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;

/** An order-flow management algorithm. */
public class ManagementAlgo extends Algo
{
  private static final AlgoRegistry<ManagementAlgo> registry = new AlgoRegistry<>();

  public ManagementAlgo(JSONObject settings) { super(settings); }

  public static AlgoRegistry<ManagementAlgo> getRegistry() { return registry; }
}
