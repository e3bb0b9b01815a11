/*
 * Splits traded volume into bars that each hold a fixed amount, the bar size's interval. A tick's
 * volume first fills the open bar, and whatever does not fit starts as many new bars as needed.
 * Each new bar is given the volume still left over, and it is capped at the interval once a
 * further bar follows it.
 */
package app.bar.builder;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import java.util.List;

import bars.BarCore;
import bars.BaseBar;

public class ConstantVolumeBarBuilder extends AbstractBarBuilder {
  public ConstantVolumeBarBuilder() {
  }

  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize size = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();
    List<Bar> bars = null;
    BarCore baseBar = (BarCore)bar;
    float filledVol = 0, avail;    
    if (baseBar != null) {
      avail = baseBar.fillVolume(tick, ctx.getBarData(), size.getInterval(), instrument);
      baseBar.setEndTime(tick.getTime());
    }
    else {
      avail =  tick.getVolumeAsFloat();
    }
    
    // A tick that fits entirely into the open bar returns null; with no open bar, a tick of zero
    // volume also returns null and starts no bar.
    if (avail <= 0) return null;
    
    if (baseBar != null)
      baseBar.setComplete(true);
    
    // create any necessary subsequent bars
    BaseBar prior = baseBar;
    // Example with an interval of 100 and 250 left over: new bars get 250, then 150, then 50; each
    // earlier one is capped to 100 and marked complete, and the last stays open holding 50.
    while (avail > 0) {
      long startTime = tick.getTime();
      if (prior != null) {
        // set the filled volume
        prior.setVolume(size.getInterval());
        startTime = prior.getEndTime();
        // Keeps the new bar's start after the prior bar's start, moving it 10 past that start when
        // the prior end time does not exceed it.
        if (startTime <= prior.getStartTime())
          startTime = prior.getStartTime()+10;
      }
      float newBarVol = size.getInterval();
      baseBar = BarCore.create(instrument, tick, baseBar, size, ctx.getBarData());
      baseBar.setStartTime(startTime);
      // If part of the volume goes to this bar, then the start time will be the previous end time.
      baseBar.setVolume(avail);
      filledVol = baseBar.getVolumeAsFloat();
      avail = filledVol - newBarVol;
      baseBar.setComplete(avail >= 0);
      if (bars == null) {
        // The common single-bar case returns at once without building a list.
        if (avail <= 0)
          return new Bar[] {baseBar};
        bars = Util.toList(new Bar[] {baseBar});
      }
      else {
        bars.add(baseBar);
      }
      prior = baseBar;
    }
    
    return bars == null ? null : bars.toArray(new Bar[0]);
  }
}
