/*
 * Separates asking for an update (scheduleUpdate) from telling the listeners (performUpdate),
 * which runs each held listener as a Runnable.
 */
package com.melsanex.common.util;

/** An object whose listeners are told, a little later, that it changed. */
public interface Updatable
{
  /** The listeners (Runnables) told of an update */
  ListenerList getUpdater();

  /** Asks for performUpdate to run shortly */
  void scheduleUpdate();

  /** Tells the listeners */
  default void performUpdate()
  {
    getUpdater().fire(l -> ((Runnable)l).run());
  }
}
