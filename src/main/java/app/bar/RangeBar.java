/*
 * Range bars open as a single price and widen as ticks arrive. addTick absorbs any tick and
 * accumulates volume and trades. addTickWithinRange caps the span at a given range: a tick that
 * would overshoot completes the bar at exactly the range boundary and returns false, leaving that
 * tick for a new bar.
 */
package app.bar;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/** RangeBar implementation.  RangeBars form based on a range defined in the BarSize (for example 4R).  
 * Each Bar within a RangeBar series has the same size, but each has a different volume */
public class RangeBar extends TickBar
{
  public RangeBar(BarSize barSize, Tick tick, float close)
  {
    super(barSize, tick.getTime());
    this.close = close;
    this.low = close;
    this.high = close;
    this.open = close;
    setLastTick(tick);
  }
  
  public RangeBar(BarSize barSize, long startTime, float close)
  {
    super(barSize, startTime);
    this.close = close;
    this.low = close;
    this.high = close;
    this.open = close;
  }

  public void addTick(Tick tick)
  {
    this.volume+=tick.getVolumeAsFloat();
    trades++;
    if(tick.getPrice() > high) high = tick.getPrice();
    if(tick.getPrice() < low) low = tick.getPrice();
    close = tick.getPrice();
    if(tick.getTime() > endTime)
      endTime = tick.getTime();
    lastTick = tick;
  }

  public boolean addTickWithinRange(Tick tick, BarData bd, float range, MWInstrument inst)
  {
    float minTick = inst.getMinTickFloat();
    float price = inst.round(tick.getPrice(bd));
    // Values below one min tick count as unset, so the first usable price seeds low and high; open
    // is seeded only by a price above the min tick.
    if(low < minTick) low = price;
    if(high < minTick) high = price;
    if(open < minTick) if(price > minTick) open = price;
    
    // Example: low 100, range 4: price 104 is absorbed, but price 104.25 sets high and close to
    // 104 and the tick is left out.
    if(inst.round(price - low) > range)
    {
      high = low+range;
      close = high;
      setComplete(true);
      return false;
    }
    else if(inst.round(high - price) > range)
    {
      low = high - range;
      close = low;
      setComplete(true);
      return false;
    }
    setLastTick(tick);
    close = price;
    if(price > high) high = price;
    else if(price < low) low = price;
    setComplete(false);
    return true;
  }
}
