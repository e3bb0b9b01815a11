/*
 * Holds one kind's algorithms as an unmodifiable snapshot that setAll swaps whole, and writes them
 * as a JSON array of each algorithm's settings.
 */
package com.melsanex.platform.databean.ofa;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONString;

/** The algorithms of one kind that the program knows; written as a JSON array of them. */
public class AlgoRegistry<T extends Algo> implements JSONString
{
  /**
   * Volatile and immutable, so a reader sees the old list or the new one whole; it starts empty,
   * which writes as "[]".
   */
  private volatile List<T> algos = List.of();

  /** Replaces all the algorithms */
  public void setAll(List<T> list) { algos = List.copyOf(list); }

  @Override
  public String toJSONString() { return algos.stream().map(Algo::toJSONString).collect(Collectors.joining(",", "[", "]")); }
}
