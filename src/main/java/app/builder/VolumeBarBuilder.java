/*
 * Splits tick volume into bars of a fixed volume equal to the bar size interval. Incoming volume
 * first tops up the last bar. Any overflow is then dealt into new bars at the tick price, each
 * holding up to the size, with only a partly filled final bar left incomplete.
 */
package app.builder;

import app.bar.RangeBar;
import app.bar.builder.BarContext;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;

/** Builds bars that each hold a fixed volume */
public class VolumeBarBuilder extends AbstractBarBuilder
{
  @Override
  public Bar[] build(Tick tick, Bar lastBar, BarContext context)
  {
    float remainder = 0;
    RangeBar bar;
    RangeBar last = (RangeBar)lastBar;
    BarSize barSize = context.getBarSize();
    if(last != null)
      remainder = fillBarVolume(last, tick, context);
    else
      remainder = tick.getVolume();
    // Returns an empty array, not null, when the tick fit entirely into the last bar.
    if(remainder <= 0)
      return new Bar[] {};
    
    if(last != null) last.setComplete(true);
    RangeBar lastVolBar = last;
    
    ArrayList<Bar> bars = new ArrayList<Bar>();
    int size = barSize.getInterval();
    float price = tick.getPrice(context.getBarData());
    while(remainder > 0)
    {
      long time = tick.getTime();
      if(lastVolBar != null)
      {
        lastVolBar.setVolume(size);
        time = lastVolBar.getEndTime();
        if(time <= lastVolBar.getStartTime()) time = lastVolBar.getStartTime() + 1;
      }
      bar = new RangeBar(barSize, time, price);
      bar.setVolume(remainder);
      // Example: size 100 with 250 left yields bars of 100, 100 and 50; the remainder goes 150,
      // 50, -50, so only the last bar stays incomplete.
      remainder = bar.getVolumeAsFloat() - size;
      if(bar.getVolumeAsFloat() > size) bar.setVolume(size);
      bar.setComplete(remainder >= 0);
      bars.add(bar);
      lastVolBar = bar;
    }
    return bars.toArray(new Bar[0]);
  }

  /** Fill the bar up to the bar size and return any remaining volume */
  private float fillBarVolume(RangeBar last, Tick tick, BarContext context)
  {
    BarSize barSize = context.getBarSize();
    float size = barSize.getInterval();
    float volume = tick.getVolumeAsFloat();
    float price = tick.getPrice(context.getBarData());
    long time = tick.getTime();
    
    float remainder = 0;
    // The last bar's volume is capped at the size and the excess returned; e.g. 80 plus a 50 tick
    // with size 100 leaves 100 and returns 30.
    volume += last.getVolumeAsFloat();
    if(volume > size)
    {
      remainder = (volume - size);
      volume = size;
    }
    last.setVolume(volume);
    last.setClose(price);
    if(price > last.getHigh()) last.setHigh(price);
    if(price < last.getLow()) last.setLow(price);
    if(time > last.getEndTime()) last.setEndTime(time);
    last.updateTick(tick);
    last.setTrades(last.getTrades()+1);
    last.setComplete(volume >= size);
    return remainder;
  }
}
