/*
 * An Algo kind whose instances share one class-wide registry, reached through getRegistry.
 */
package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;

/** An order-flow execution algorithm. */
public class ExecutionAlgo extends Algo
{
  private static final AlgoRegistry<ExecutionAlgo> registry = new AlgoRegistry<>();

  public ExecutionAlgo(JSONObject settings) { super(settings); }

  public static AlgoRegistry<ExecutionAlgo> getRegistry() { return registry; }
}
