package bars;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;

/** Bar that keeps open, high, low and close prices. */
public class OhlcBar extends BarCore
{
  private float high;
  private float low;
  private float open;
  private float close;
  /**
   * Stays null unless a previous bar with a direction is given. In that case it is set to the
   * opposite of that bar's value.
   */
  private Boolean up=null;

  public OhlcBar(Tick tick, BarSize size, BarData type, OhlcBar prev)
  {
    // barSize must be set before setStartTime, which only logs and skips its checks when barSize
    // is null.
    this.barSize = size;
    setStartTime(tick.getTime());
    this.volume = tick.getVolumeAsFloat();
    // All four prices start at the tick price for the given data type, so the bar begins flat.
    this.close = this.low = this.high = this.open = tick.getPrice(type);
    setComplete(false);
    setPreviousBar(prev);
    // Direction alternates from bar to bar when bars are chained.
    if (prev!=null)
      setUp(prev.getUp() == null ? null : !prev.getUp());
  }

  @Override
  public OhlcBar copy() {
    // Any exception, including a failed cast of the inherited copy, gives null. clone and
    // copyCandle pass that null on.
    try {
      return (OhlcBar)super.copy();
    } catch (Exception e) {
      return null;
    }
  }

  public Boolean getUp() {
    return up;
  }

  public void setUp(Boolean up) {
    this.up=up;
  }

  public float getHigh() {
    return high;
  }

  public void setHigh(float high) {
    this.high=high;
  }

  public float getLow() {
    return low;
  }

  public void setLow(float low) {
    this.low=low;
  }

  public float getOpen() {
    return open;
  }

  public void setOpen(float open) {
    this.open=open;
  }

  public float getClose() {
    return this.close;
  }

  public void setClose(float price)
  {
    close = price;
    // The else-if is enough while low <= high, because a close above the high cannot also be below
    // the low. With high 10 and low 8, a close of 11 raises high only.
    if (close > high) high = close;
    else if (close < low) low = close;
  }

  /**
   * Ticks are not added through these overrides. The count is always 0, addTickAt returns 0,
   * tryAddTick returns false, and the limit setters ignore their value.
   */
  @Override
  public int getCount() { return 0; }

  @Override
  public void setHighLimit(float v) {}

  @Override
  public void setLowLimit(float v) {}

  @Override
  public long addTickAt(Tick t, BarData b, long pos, MWInstrument instrument) { return 0; }

  @Override
  public boolean tryAddTick(Tick t, BarData b, float v, MWInstrument instrument) { return false; }

  /**
   * Returns the stored price value; the bar data and fill pattern are ignored by this bar.
   *
   * @param barData trade/bid/ask
   * @param fillPattern the fill pattern, may be null
   * @return price value
   */
  public float getHigh(BarData barData, BarType fillPattern) { return high; }

  public float getLow(BarData barData, BarType fillPattern) { return low; }

  public float getOpen(BarData barData, BarType fillPattern) { return open; }

  public float getClose(BarData barData, BarType fillPattern) { return close; }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("start: ");
    sb.append(Util.formatDateTime(startTime));
    sb.append(" end: ");
    sb.append(Util.formatDateTime(getEndTime()));
    sb.append(" open: ");
    sb.append(open);
    sb.append(" high: ");
    sb.append(high);
    sb.append(" low: ");
    sb.append(low);
    sb.append(" close: ");
    sb.append(close);
    sb.append(" volume: ");
    sb.append(volume);
    sb.append(" size: ");
    sb.append(barSize);
    return sb.toString();
  }

  public boolean equals(Object obj)
  {
    if (obj==null) return false;
    if (obj==this) return true;
    try {
      if (!(obj instanceof OhlcBar)) return false;
      OhlcBar bar = (OhlcBar)obj;
      // Volume and the up flag are not compared. Any exception, such as a null barSize, makes the
      // bars unequal.
      return (startTime==bar.startTime && barSize.equals(bar.barSize) && open==bar.open && close==bar.close && high==bar.high && low==bar.low);
    } catch (Exception exc) {
      return false;
    }
  }

  public Object clone()
  {
    return copy();
  }

  public Candle copyCandle()
  {
    return copy();
  }
}
