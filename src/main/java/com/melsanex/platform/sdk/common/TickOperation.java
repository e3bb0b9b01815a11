/*
 * Callback that receives one tick per call.
 */
package com.melsanex.platform.sdk.common;

/** Receives ticks. */
@FunctionalInterface
public interface TickOperation
{
  void onTick(Tick tick);
}
