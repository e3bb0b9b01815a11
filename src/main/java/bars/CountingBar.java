package bars;

import com.melsanex.common.Util;

/** Abstract bar that keeps the volume, the complete and flagged states and links to the previous and next bars. */
public abstract class CountingBar extends BaseBar
{
  public final boolean isComplete() { return (flags & COMPLETE)!=0; }
  public void setComplete(boolean state)
  {
    // An unchanged state returns early. Clearing complete also clears flagged, while setting
    // complete leaves flagged as it is.
    if (state==isComplete()) return;
    if (state) flags |= COMPLETE;
    else flags &= ~COMPLETE;
    if (!state) setFlagged(state);
  }
  public boolean isFlagged() { return (flags & FLAGGED)!=0; }
  public void setFlagged(boolean state)
  {
    if (state) flags |= FLAGGED;
    else flags &= ~FLAGGED;
  }

  /**
   * Truncates toward zero, so a volume of 2.9 reads as 2.
   */
  public final long getVolume() { return (long)volume; }
  public final void setVolume(float vol) { this.volume=vol; }
  public final float getVolumeAsFloat() { return volume; }
  public synchronized void addVolume(float vol) { this.volume+=vol; }

  /** Called to set the next bar in a chain. */
  public void setNextBar(Candle nextBar) { this.nextBar=nextBar; };
  /** Returns the bar set by setNextBar, or null */
  public Candle getNextBar() { return nextBar; }

  /** Sets the previous bar in a chain. This is used to construct a linked list of bars. */
  public void setPreviousBar(Candle b)
  {
    if (b==null)
    {
      this.previousBar=null;
      onPreviousBarChanged();
      return;
    }
    // Re-setting the same bar, or this bar itself, does not fire onPreviousBarChanged. A bar
    // starting later is rejected with a warning and the old link is kept. An equal start is
    // allowed.
    if (b==previousBar) return;
    if (b==this) { this.previousBar=null; return; } // avoid circular reference
    if (b.getStartTime() > startTime)
    {
      Util.log.warning("Bar::setPreviousBar() prev after this time prev start: " + Util.formatDateTime(b.getStartTime()) +
        " start: " + Util.formatDateTime(startTime));
      return;
    }
    previousBar=b;
    onPreviousBarChanged();
  }

  /** Returns the previous bar */
  public Candle getPreviousBar() { return previousBar; }

  // the offset from the start time is stored coarser for larger bar sizes
  protected long getLastTickTime()
  {
    if (lastTickOffset<=0) return startTime;
    // lastTickOffset is an int offset from startTime, in ms for sizes below 1,728,000,000 ms (20 days),
    // then in 10, 100 and 1000 ms units so it fits an int. For a 30-day size, start+12345 is
    // stored as 1234 and reads back as start+12340.
    if (barSize == null || barSize.getSizeMillis()<1728000000L) return startTime + lastTickOffset;
    else if (barSize.getSizeMillis()<17280000000L) return startTime + lastTickOffset*10L;
    else if (barSize.getSizeMillis()<172800000000L) return startTime + lastTickOffset*100L;
    else return startTime + lastTickOffset*1000L;
  }

  protected void setLastTickTime(long time)
  {
    // Times past the end are clamped to the end. Times before the start reset the count to 0,
    // which reads back as startTime.
    if (time>getEndTime()) time=getEndTime();
    if (time<startTime) lastTickOffset=0;
    else if (barSize == null || barSize.getSizeMillis()<1728000000L) lastTickOffset = (int)(time - startTime);
    else if (barSize.getSizeMillis()<17280000000L) lastTickOffset = (int)((time - startTime)/10);
    else if (barSize.getSizeMillis()<172800000000L) lastTickOffset = (int)((time - startTime)/100);
    else lastTickOffset = (int)((time - startTime)/1000);
  }

  /**
   * A value of 15 means new bars start both complete and flagged.
   */
  private byte flags=15; // all flag bits set initially
  private int lastTickOffset=0;
  protected Candle previousBar;
  protected Candle nextBar;
  protected float volume;

  private static final byte COMPLETE=1;
  private static final byte FLAGGED=2;
}
