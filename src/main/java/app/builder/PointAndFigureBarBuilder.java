package app.builder;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;

import app.bar.AlternatingRangeBar;
import app.bar.builder.BarContext;

@SuppressWarnings("deprecation")
public class PointAndFigureBarBuilder extends AbstractBarBuilder {
	private float reversalRange;
	private float minRange;
	private AlternatingRangeBar lastBar;
	
	public PointAndFigureBarBuilder(BarContext cntx){
		BarSize size = cntx.getBarSize();
		// For example, box 0.5, interval 3 and reverse interval 2 give minRange 1.5 and
		// reversalRange 1.0.
		reversalRange = size.getReverseInterval() * cntx.getBoxSize();
		minRange = size.getInterval() * cntx.getBoxSize();
	}
	
	
	@Override
	public Bar[] build(Tick tick, Bar bar, BarContext cntx) {

		AlternatingRangeBar activeBar = (AlternatingRangeBar)bar;
		final float tickPrice = tick.getPrice(cntx.getBarData());
		final BarSize size = cntx.getBarSize();
		
		// If the current bar is null (i.e. not yet initialized for this instrument), set it to the tick and return.
		if (activeBar == null){
			return new Bar[]{new AlternatingRangeBar(size, tick, tickPrice, lastBar)};
		}
				
		// If the current bar is complete, then we need to spawn another bar for this tick.
		if (activeBar.isComplete()){
			// Only bars spawned after a completion are stored as lastBar and passed to the next
			// new bar.
			lastBar = new AlternatingRangeBar(size, tick, tickPrice, lastBar);
			
			return new Bar[]{lastBar};
		}
		else {
			// Adjust the close of the active bar
			activeBar.setClose(tickPrice);
			// Add the tick's volume to the active bar
			activeBar.addTick(tick);
			// End time follows every tick, including the tick that completes the bar.
			activeBar.setEndTime(tick.getTime());
			
			float high = activeBar.getHigh(),
				low = activeBar.getLow(); 
			
			// If the first instance of this chart or if the range has not been met, return null to allow the tick
			// to update the active bar, but don't complete any bars.
			if(high - low < minRange){
				return null;
			}
			else {
				// Determine if we're at the first instance of max reached. Otherwise...
				if (activeBar.getAlternating() == null){
					// Determine if we're short
					if(high - tickPrice >= reversalRange){
						// Complete the active bar
						activeBar.setComplete(true);
						
						// Set the bar to be a short
						activeBar.setAlternating(true);
					}
					else // Determine if we're long
					if(tickPrice - low >= reversalRange){
						// Complete the acitve bar
						activeBar.setComplete(true);
						
						// Set the bar to be a long
						activeBar.setAlternating(false);
					}
				}
				else if (activeBar.getAlternating()){
					// We've confirmed that we are a short. Determine if the price is now more than the reversal range above the current trough
					if(high - tickPrice >= reversalRange){
						// Complete the active bar
						activeBar.setComplete(true);
					}
				}
				else {
					// We've confirmed that we are a long. Determine if the price is now more than the reversal range below the current peak
					if(tickPrice - low >= reversalRange){
						// Complete the active bar
						activeBar.setComplete(true);
					}
				}
			}
		}
		
		// Completion only flags the bar. The next tick then spawns the new bar through the
		// complete branch.
		return null;
	}

}
