/*
 * Flags shutdown from a JVM shutdown hook; the field is volatile so that other threads see the
 * change.
 */
package com.melsanex.platform.common;

/** The state of the program as a whole. */
public class SystemState
{
  private static volatile boolean closing = false;

  static
  {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> closing = true));
  }

  /** Is the program shutting down */
  public static boolean isClosing() { return closing; }
}
