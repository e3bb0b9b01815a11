/*
 * Feeds trade ticks to the builder BarBuilderFactory picks for each bar size and keeps every bar
 * it returns. The bars are summed up as open>close text, so one string states the whole result.
 * The context fixes ES, regular hours, OHLC price bars and the calendar's current time.
 */
package app.bar.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bars.TradeTick;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.TradingCalendar;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Ticks fed through BarBuilderFactory.create as BarLoader feeds them: the last bar is built on, new bars are appended. */
class BarBuildersTest {
    static final MWInstrument ES = MWInstrument.get("ES");
    static final ZoneId CHICAGO = ZoneId.of("America/Chicago");
    /** A Wednesday, 10:00 in Chicago, inside the regular session (08:30 to 15:15) */
    static final long T0 = ZonedDateTime.of(2026, 3, 4, 10, 0, 0, 0, CHICAGO).toInstant().toEpochMilli();
    /**
     * Sixteen prices rise to 103.25, fall to 97.5 and return to 100, so every bar type sees both
     * directions.
     */
    static final double[] PATH = {100, 100.5, 101, 101.25, 101.75, 102.5, 103.25, 102.5, 101.75, 101, 100.25, 99.5, 99, 98.25, 97.5, 100};

    static class Ctx implements BarContext {
        final BarSize size;
        Ctx(BarSize size) { this.size = size; }
        public boolean isExtendedHours() { return false; }
        public MWInstrument getInstrument() { return ES; }
        public BarSize getBarSize() { return size; }
        public long getTime() { return TradingCalendar.getCurrentTime(); }
        public BarData getBarData() { return BarData.PRICE; }
        public BarType getBarType() { return BarType.OHLC; }
        public BarConfig getOfaSettings() { return new BarConfig(true, 5); }
        /**
         * The box is one minimum tick; since RANGE:4 bars span exactly 1.0, that tick is a quarter
         * point.
         */
        public float getBoxSize() { return ES.getMinTickFloat(); }
    }

    static TradeTick tick(long time, double price, double volume) {
        // The bid sits a quarter below the trade price and the ask a quarter above it.
        return new TradeTick(time, (float)price, (float)volume, (float)price - .25f, (float)price + .25f);
    }

    /** Builds bars of the size from the ticks */
    static List<Bar> build(String size, TradeTick... ticks) {
        BarContext ctx = new Ctx(BarSize.fromKey(size));
        BarBuilder builder = BarBuilderFactory.create(ctx);
        List<Bar> bars = new ArrayList<>();
        for (TradeTick t : ticks) {
            // The builder gets the last bar so it can extend it, and returns the bars to append,
            // or null when it adds none.
            Bar[] made = builder.build(t, bars.isEmpty() ? null : bars.getLast(), ctx);
            if (made != null) bars.addAll(List.of(made));
        }
        return bars;
    }

    /** The prices, one tick of volume 2 every 7 seconds from T0 */
    static List<Bar> build(String size, double... prices) {
        TradeTick[] ticks = new TradeTick[prices.length];
        // Ticks are 7 seconds apart, so the sixteen prices run from T0 to T0 plus 105 seconds.
        for (int i = 0; i < prices.length; i++) ticks[i] = tick(T0 + i*7000L, prices[i], 2);
        return build(size, ticks);
    }

    /** open>close of each bar, with * for a bar not complete */
    static String summary(List<Bar> bars) {
        return bars.stream().map(b -> fmt(b.getOpen()) + ">" + fmt(b.getClose()) + (b.isComplete() ? "" : "*")).collect(Collectors.joining(" "));
    }

    /**
     * Whole numbers print without a decimal: 100.0 becomes 100, while 101.75 stays as it is.
     */
    static String fmt(float v) { return v == (int)v ? String.valueOf((int)v) : String.valueOf(v); }

    static LocalTime at(long t) { return ZonedDateTime.ofInstant(Instant.ofEpochMilli(t), CHICAGO).toLocalTime(); }

    /**
     * The display name is the bar size key, so a failing row names its bar type.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
        "1m               | 100>101.75 101>100*",
        "1D               | 100>100*",
        "OFA_LINEAR:1m    | 100>101.75 101>100*",
        "TICK:3           | 100>101 101.25>102.5 103.25>101.75 101>99.5 99>97.5 100>100*",
        "VOLUME:5         | 100>101 101>101.75 102.5>102.5 102.5>101 100.25>99 99>97.5 100>100*",
        "RANGE:4          | 100>101 101.25>102.25 102.5>102.25 101.75>100.75 100.25>99.25 99>98 97.5>98.5 98.75>99.75 100>100*",
        "RENKO:4          | 100>101 101>102 102>103 102>101 101>100 100>99 99>98 99>100 100>100*",
        "HYBRID_RENKO:4:8 | 100>101 101>102 102>103 102>100 100>99 99>98 99>100*",
        "NT_RENKO:4       | 100>101 100.5>101.5 101>102 101.5>102.5 102.5>101.5 102>101 101.5>100.5 101>100 100.5>99.5 99.5>98.5 99>98 98.5>97.5 97.5>98.5 98>99 99>100",
        "REVERSAL:8:4     | 100>102.5 103.25>101 100.25>100",
        "POINT_AND_FIGURE:4:3 | 100>104 103>97 98>101*",
        "OFA:4:2          | 100>103.25 102.5>97.5 100>100*",
    })
    void buildsEachKind(String size, String expected) {
        // For 1m, ticks 0 to 8 fall at 0 to 56 seconds and form 100>101.75, while ticks 9 to 15
        // start the next minute as 101>100, still open. For VOLUME:5 each tick adds 2 toward a
        // 5-lot bar, so the third tick splits 1 and 1 and the second bar opens at 101.
        assertEquals(expected, summary(build(size, PATH)));
    }

    @Test
    void bidAskBarsTakeOneTickEachWithIncreasingStarts() {
        // All three ticks carry the same millisecond.
        List<Bar> bars = build("BID_ASK:1", tick(T0, 100, 3), tick(T0, 100.25, 1), tick(T0, 100.5, 2));
        assertEquals("100>100 100.25>100.25 100.5>100.5", summary(bars));
        // Each start is moved one millisecond past the one before, so start times strictly
        // increase.
        assertEquals(List.of(T0, T0 + 1, T0 + 2), bars.stream().map(Bar::getStartTime).toList());
        assertEquals(List.of(3L, 1L, 2L), bars.stream().map(Bar::getVolume).toList());
    }

    @Test
    void timeBarsAlignToTheSession() {
        // seven-minute bars count from the 08:30 session open: 10:00:30 lies in the bar of 09:54
        Bar bar = build("7m", tick(T0 + 30000, 100, 1)).getFirst();
        // From 08:30 to 10:00 is 90 minutes, which holds twelve whole seven-minute bars, so this
        // bar starts 84 minutes in, at 09:54, and ends at 10:01.
        assertEquals(LocalTime.of(9, 54), at(bar.getStartTime()));
        assertEquals(LocalTime.of(10, 1), at(bar.getEndTime()));
        // a daily bar spans the session; a tick before the session opens no bar
        Bar day = build("1D", tick(T0, 100, 1)).getFirst();
        assertEquals(LocalTime.of(8, 30), at(day.getStartTime()));
        assertEquals(LocalTime.of(15, 15), at(day.getEndTime()));
        // Two hours before T0 is 08:00, ahead of the 08:30 open.
        assertTrue(build("1m", tick(T0 - 2*3600000, 100, 1)).isEmpty());
    }

    @Test
    void secondAndMillisecondBarsFillGaps() {
        List<Bar> bars = build("10s", tick(T0, 100, 1), tick(T0 + 35000, 101, 2));
        // The gap from 0 to 35 seconds gets fillers at 10 and 20 seconds, with volume 0 and the
        // price of the tick that ended the gap, 101.
        assertEquals("100>100 101>101 101>101 101>101*", summary(bars));
        assertEquals(List.of(1L, 0L, 0L, 2L), bars.stream().map(Bar::getVolume).toList());
        assertEquals(T0 + 30000, bars.getLast().getStartTime());
        // Ticks at 0 and 1200 ms give bars at 0, at 500 as a filler, and at 1000 ms.
        assertEquals(3, build("500ms", tick(T0, 100, 1), tick(T0 + 1200, 101, 1)).size());
        // a tick exactly on a bar's start after a gap opens that bar, after a filler for the gap
        bars = build("10s", tick(T0, 100, 1), tick(T0 + 5000, 100.25, 1), tick(T0 + 20000, 100.5, 2), tick(T0 + 25000, 100.75, 1));
        assertEquals(List.of(T0, T0 + 10000, T0 + 20000), bars.stream().map(Bar::getStartTime).toList());
        // The first bar holds both ticks before 10 seconds, and the last bar holds both ticks from
        // 20 seconds on.
        assertEquals(List.of(2L, 0L, 3L), bars.stream().map(Bar::getVolume).toList());
    }

    @Test
    void rangeBarsSpanExactlyTheirRangeAndFillGaps() {
        List<Bar> bars = build("RANGE:4", 100, 100.75, 103.5);
        // Each bar spans 1.0 and the next opens one tick above its close: 100 to 101, then 101.25
        // to 102.25, then 102.5 toward 103.5.
        assertEquals("100>101 101.25>102.25 102.5>103.5*", summary(bars));
        for (Bar b : bars.subList(0, 2)) assertEquals(1f, b.getHigh() - b.getLow());
        // The jump to 103.5 closes the first bar with the earlier ticks' volume of 4, leaves a
        // zero-volume filler, and puts its own 2 in the last bar.
        assertEquals(List.of(4L, 0L, 2L), bars.stream().map(Bar::getVolume).toList());
    }

    @Test
    void bricksReverseOnlyByTheReversalSize() {
        // renko: after bricks up to 102 the next brick up needs 103, a brick down needs 100 (two bricks)
        assertEquals("100>101 101>102 102>102.75*", summary(build("RENKO:4", 100, 101, 102, 102.75)));
        assertEquals("100>101 101>102 101>101*", summary(build("RENKO:4", 100, 101, 102, 101.25, 101)));
        // Reaching 100 completes the brick down, which shows as 101>100.
        assertEquals("100>101 101>102 101>100 100>100*", summary(build("RENKO:4", 100, 101, 102, 101.25, 100)));
        // point and figure: a column of boxes turns only on a three-box reversal
        assertEquals("100>103*", summary(build("POINT_AND_FIGURE:4:3", 100, 102.5, 100.5)));
        // 100.5 stays within three boxes of the 103 top; 99.5 falls past that and starts a down
        // column from 102.
        assertEquals("100>103 102>99*", summary(build("POINT_AND_FIGURE:4:3", 100, 102.5, 99.5)));
    }

    @Test
    void constantVolumeBarsSplitATicksVolume() {
        List<Bar> bars = build("VOLUME:10", tick(T0, 100, 4), tick(T0 + 1000, 101, 4), tick(T0 + 2000, 102, 25));
        // 4 plus 4 plus 2 of the 25 fill the first bar, and the other 23 make 10, 10 and an open
        // 3.
        assertEquals(List.of(10L, 10L, 10L, 3L), bars.stream().map(Bar::getVolume).toList());
        assertEquals("100>102 102>102 102>102 102>102*", summary(bars));
    }

    @Test
    void ticksMoreThanFiveMinutesAheadMakeNoBar() {
        // A weekday at 10:00, at least two days ahead and inside the session hours, so only its
        // distance from the current time keeps it out.
        ZonedDateTime ahead = ZonedDateTime.now(CHICAGO).plusDays(2).withHour(10).withMinute(0);
        while (ahead.getDayOfWeek().getValue() > 5) ahead = ahead.plusDays(1);
        assertTrue(build("1m", tick(ahead.toInstant().toEpochMilli(), 100, 1)).isEmpty());
    }
}
