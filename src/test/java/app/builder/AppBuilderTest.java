/*
 * Unit tests for the bar builders, each fed TradeTicks one at a time through feed with a fixed
 * BarContext at time T (extended hours, price data, box size 0.25). feed hands the previous bar
 * from last[0] to each build and stores the newest bar it gets back, so repeated calls continue
 * one series.
 */
package app.builder;

import static org.junit.jupiter.api.Assertions.*;

import app.bar.OpenCloseBar;
import app.bar.RangeBar;
import app.bar.builder.BarBuilder;
import app.bar.builder.BarContext;
import bars.TradeTick;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import org.junit.jupiter.api.Test;

class AppBuilderTest
{
  /**
   * The base time; every tick offset passed to feed is added to it in milliseconds.
   */
  static final long T = 1_780_000_000_000L;

  /**
   * Returns a context with no bar type and no order-flow settings, so these builders must work
   * without them.
   */
  static BarContext ctx(BarSize size)
  {
    return new BarContext() {
      public boolean isExtendedHours() { return true; }
      public MWInstrument getInstrument() { return MWInstrument.get("ES"); }
      public BarSize getBarSize() { return size; }
      public long getTime() { return T; }
      public BarData getBarData() { return BarData.PRICE; }
      public BarType getBarType() { return null; }
      public BarConfig getOfaSettings() { return null; }
      public float getBoxSize() { return 0.25f; }
    };
  }

  /** Feeds (time offset, price, volume) ticks; returns the last build result and keeps the last bar in last[0]. */
  static Bar[] feed(BarBuilder b, BarContext c, Bar[] last, double... ticks)
  {
    Bar[] out = null;
    // Reads the arguments three at a time as offset, price and volume; with no arguments it
    // returns null.
    for(int i = 0; i < ticks.length; i += 3)
    {
      out = b.build(new TradeTick(T + (long)ticks[i], (float)ticks[i+1], (float)ticks[i+2], 0, 0), last[0], c);
      // A null or empty result leaves last[0] unchanged, so the next tick still chains to the bar
      // before it.
      if(out != null && out.length > 0) last[0] = out[out.length-1];
    }
    return out;
  }

  @Test
  void volumeBarCompletesOnlyWhenFull()
  {
    BarContext c = ctx(BarSize.of(BarSizeType.VOLUME, 100, 0));
    Bar[] last = {null};
    VolumeBarBuilder b = new VolumeBarBuilder();
    // Two ticks of 30 give the first bar 60 of its 100, so it stays open.
    feed(b, c, last, 0, 10, 30, 1, 10.25, 30);
    RangeBar first = (RangeBar)last[0];
    assertEquals(60, first.getVolumeAsFloat());
    assertFalse(first.isComplete());
    // The 150 splits as 40 to fill the existing bar, which is changed in place and not returned,
    // 100 to a full new bar, and 10 to an open bar.
    Bar[] out = feed(b, c, last, 2, 10.5, 150);
    assertTrue(first.isComplete());
    assertEquals(100, first.getVolumeAsFloat());
    assertEquals(2, out.length);
    assertTrue(out[0].isComplete());
    assertFalse(out[1].isComplete());
    assertEquals(10, out[1].getVolume());
    assertEquals(10.5f, out[1].getOpen());
  }

  @Test
  void singleTickBarsStartAfterTheLastBar()
  {
    BarContext c = ctx(BarSize.of(BarSizeType.BID_ASK, 1, 0));
    Bar[] last = {null};
    SingleTickBarBuilder b = new SingleTickBarBuilder();
    feed(b, c, last, 5, 10, 1);
    Bar[] out = feed(b, c, last, 3, 10.25, 1);
    // The second tick is stamped 2 ms earlier than the first, yet its bar starts at T + 6, one
    // millisecond after the last bar's start.
    assertEquals(T + 6, out[0].getStartTime());
  }

  @Test
  void timeBarTickOnABarStartAfterAGapOpensThatBar()
  {
    BarContext c = ctx(BarSize.fromKey("10s"));
    Bar[] last = {null};
    TimeBarBuilder2 b = new TimeBarBuilder2();
    // Both ticks fall in the 10-second bar starting at T.
    feed(b, c, last, 0, 100, 1, 5000, 100.25, 1);
    Bar[] out = feed(b, c, last, 30000, 101, 2);
    // The jump to 30 s fills the empty 10 s and 20 s intervals with bars and opens the bar for the
    // tick's own interval.
    assertArrayEquals(new long[] {T + 10000, T + 20000, T + 30000}, java.util.Arrays.stream(out).mapToLong(Bar::getStartTime).toArray());
    feed(b, c, last, 35000, 101.25, 1);
    // The 35 s tick lands in the bar the 30 s tick opened, so its volume adds to that bar's 2.
    assertEquals(3, last[0].getVolume());
  }

  @Test
  void renkoReturnsTheBrickItStarts()
  {
    BarContext c = ctx(BarSize.of(BarSizeType.HYBRID_RENKO, 4, 8));
    Bar[] last = {null};
    RenkoBarBuilder b = new RenkoBarBuilder(c);
    // A move from 100 to 102 completes a brick.
    Bar[] out = feed(b, c, last, 0, 100, 1, 1, 102, 1);
    assertTrue(out[0].isComplete());
    out = feed(b, c, last, 2, 102.25, 1);
    assertNotNull(out);
    assertFalse(out[0].isComplete());
    // The next tick starts a new brick that opens where the completed one ended and closes at the
    // tick's price.
    assertEquals(102f, out[0].getOpen());
    assertEquals(102.25f, out[0].getClose());
  }

  @Test
  void reversalFillersStepFromTheCappedClose()
  {
    BarContext c = ctx(BarSize.of(BarSizeType.RENKO, 4, 0));
    Bar[] last = {null};
    // A jump from 100 to 103.5 yields three bars opening at 101, 102 and 103; the first two close
    // one point higher and the last closes at 103.5 and stays open.
    Bar[] out = feed(new ReversalBarBuilder(c), c, last, 0, 100, 1, 10, 103.5, 1);
    assertEquals(3, out.length);
    for(int i = 0; i < 3; i++)
    {
      assertEquals(101 + i, ((OpenCloseBar)out[i]).getOpen());
      assertEquals(i < 2 ? 102 + i : 103.5f, out[i].getClose());
      // Each bar after the first starts strictly later than the one before, even though one tick
      // produced all three.
      assertTrue(i == 0 || out[i].getStartTime() > out[i-1].getStartTime());
    }
    assertFalse(out[2].isComplete());
  }
}
