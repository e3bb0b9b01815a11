/*
 * Immutable account that holds only its id, which toString also returns.
 */
package com.melsanex.platform.databean;

/** A trading account, known by its id. */
public class Account
{
  private final String id;

  public Account(String id) { this.id = id; }

  public String getId() { return id; }

  @Override
  public String toString() { return id; }
}
