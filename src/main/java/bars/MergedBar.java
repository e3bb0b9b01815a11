package bars;

/** Aggregate tick built from a previous tick and a new tick, keeping the volume weighted price of both. */
public class MergedBar extends AggregateTick
{
  private double priceVolumeSum;

  public MergedBar(TradeTick prev, TradeTick tick)
  {
    super(tick, prev.getVolumeAsFloat() + tick.getVolumeAsFloat());
    // A merged bar carries the price times volume sum forward, so chains keep averaging. For
    // example, prev at 10 with volume 2 and tick at 12 with volume 2 give a sum of 44 over volume
    // 4, and the high is set to 11.
    if (prev instanceof MergedBar) priceVolumeSum = ((MergedBar)prev).priceVolumeSum;
    else priceVolumeSum = prev.getPrice() * prev.getVolumeAsFloat();
    priceVolumeSum += tick.getPrice() * tick.getVolumeAsFloat();
    setHigh((float)(priceVolumeSum / getVolumeAsFloat()));  // HACK: the high field holds the volume weighted average price
    setComplete(tick.isAskTick());                          // HACK: the complete field holds the ask flag of the tick
    setLastTickTime(tick.getAggExchOrderId());
    setEndTime(tick.getExchOrderId());
  }
}
