/*
 * Marks an object that must be released with destroy() once it is no longer needed.
 */
package com.melsanex.common.util;

/** An object that holds resources or listeners until it is destroyed. */
public interface Destroyable
{
  void destroy();

  /**
   * An implementation that does not override this reports false even after destroy().
   */
  default boolean isDestroyed() { return false; }
}
