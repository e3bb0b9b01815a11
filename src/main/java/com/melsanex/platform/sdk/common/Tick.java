/*
 * Tick contract whose default getPrice(BarData) picks the price a bar is built from, falling back
 * to the trade price when a quote side is missing.
 */
package com.melsanex.platform.sdk.common;

/** A trade with the quote at its time. */
public interface Tick
{
  long getTime();
  float getPrice();
  int getVolume();
  float getVolumeAsFloat();
  float getBidPrice();
  float getAskPrice();

  /** The price the given bar data reads from this tick */
  default float getPrice(Enums.BarData barData)
  {
    if (barData==null) return getPrice();
    switch (barData)
    {
      case BID: return getBidPrice() > 0 ? getBidPrice() : getPrice();
      case ASK: return getAskPrice() > 0 ? getAskPrice() : getPrice();
      // Needs both sides above 0; e.g. bid 10 and ask 10.5 give 10.25.
      case MIDPOINT: return getBidPrice() > 0 && getAskPrice() > 0 ? (getBidPrice()+getAskPrice())/2f : getPrice();
      default: return getPrice();
    }
  }
}
