/*
 * Builds order-flow bars that close on a price reversal measured in ticks. A bar first becomes
 * ready once its high-low range reaches the interval in ticks, and at that point it records
 * whether the price is at or above the open. After that it completes when price falls the reverse
 * interval below the high (price was at or above the open) or rises that far above the low
 * (otherwise). The tick that completes a bar starts the next one.
 */
package app.bar.builder;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.TickCountBar;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

public class OfaProbeBarBuilder extends AbstractBarBuilder {
  float boxSize, threshold;
  float tickSize;
  
  OfaProbeBarBuilder(BarContext ctx) {
    BarSize barSize = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();
    boxSize = ctx.getBoxSize();
    // Price distances become tick counts using the point size for cash instruments and the minimum
    // tick otherwise.
    tickSize = instrument.round(instrument.isCash() ? (float)instrument.getPointSize() : (float)instrument.getMinTick());
    threshold = instrument.round(boxSize * barSize.getInterval());
  }
  
  @Override
  public Bar[] build(Tick tick, Bar bar, BarContext ctx) {
    BarSize barSize = ctx.getBarSize();
    MWInstrument instrument = ctx.getInstrument();    
    BarData data = ctx.getBarData();
    int threshold = barSize.getInterval();
    int reversal = barSize.getReverseInterval();

    TickCountBar current = (TickCountBar)bar;
    
    if (current == null) {
      current = new TickCountBar(instrument, tick, barSize, data, ctx.getOfaSettings());
      current.setComplete(false);
      return new Bar[] {current};
    }
    
    // These checks use the bar as it was before this tick, so the tick that makes a bar ready is
    // still added to it.
    if (current.isReady()) {
      if (current.isTickDepthEnabled()) {
        // Example with a tick size of 0.25 and a reversal of 4: a high of 10.00 and a price of
        // 9.00 give 1.00 / 0.25 = 4 ticks, which completes the bar.
        if (Util.toInt((current.getHigh() - tick.getPrice(data))/tickSize) >= reversal) {
          current.setComplete(true);
        }
      }
      else {
        if (Util.toInt((tick.getPrice(data) - current.getLow())/tickSize) >= reversal) {
          current.setComplete(true);
        }
      }
    }
    else {
      if (Util.toInt((current.getHigh() - current.getLow())/tickSize) >= threshold) {
        current.setReady(true);
        current.setTickDepthEnabled(tick.getPrice(data) >= current.getOpen());
      }
    }

    if (current.isComplete()) {
      // The completing tick opens the new bar instead of being added to the finished one, and the
      // new bar's start is kept after the old bar's start.
      TickCountBar newBar = new TickCountBar(instrument, tick, barSize, data, ctx.getOfaSettings());
      // Previous bar was completed, so create a new bar
      if (newBar.getStartTime() <= current.getStartTime())
        newBar.setStartTime(current.getStartTime()+1);
      newBar.setPreviousBar(current);
      newBar.setComplete(false);
      return new Bar[] {newBar};
    }
    else {
      // Keep adding ticks        
      current.addTick(instrument, tick, data);
    }
    
    return null;
  }  
}
