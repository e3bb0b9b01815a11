/*
 * Contract for an instrument's symbol and smallest price step.
 */
package com.melsanex.platform.sdk.common;

/** A tradable instrument as the sdk sees it. */
public interface Instrument
{
  String getSymbol();
  double getMinTick();
}
