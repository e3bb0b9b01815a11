package app.bar;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

/** Represents a bar with an open and close instead of the traditional OHLC bar. The high and low, are the max open/close values. */
public class OpenCloseBar extends TickBar
{
  /**
   * Extremes that price reached while the bar was open, kept separately because high and low come
   * from open and close.
   */
  protected float bodyHigh, bodyLow;

  public OpenCloseBar(BarSize barSize, Tick tick, float price) 
  { 
    super(barSize, tick.getTime()); 
    close = price;
    bodyLow = price;
    bodyHigh = price;
    open = price;
    setLastTick(tick);
  }

  public OpenCloseBar(BarSize barSize, long startTime, float open, float close) 
  { 
    super(barSize, startTime); 
    this.open = open;
    this.close = close;
    bodyHigh = Math.max(open, close);
    bodyLow = Math.min(open, close);
  }

  /**
   * High and low ignore wicks: an open of 5 and a close of 3 give high 5 and low 3.
   */
  @Override
  public float getHigh() { return Math.max(open,close); }

  @Override
  public float getLow() { return Math.min(open,close); }

  @Override
  public float getBodyHigh() { return bodyHigh; }
  public void setBodyHigh(float bodyHigh) { this.bodyHigh = bodyHigh; }

  @Override
  public float getBodyLow() { return bodyLow; }
  public void setBodyLow(float bodyLow) { this.bodyLow = bodyLow; }
}
