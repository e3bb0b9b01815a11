/*
 * Tests the bar classes: which class BaseBar.createForInstrument and BarFactory choose, the
 * derived input prices, back-filling a bar from a ticker's stored ticks, volume-weighted merged
 * bars, time formatting, and order-flow bars that keep ticks and build a DataPoint. Every case
 * starts from the fixed time T0, and the tick helper gives each trade a quote a quarter point
 * either side of its price.
 */
package bars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bar.BasicBar;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.databean.ofa.DataPoint;
import com.melsanex.platform.databean.ofa.LegacyTimeBar;
import com.melsanex.platform.databean.ofa.OfaBar;
import com.melsanex.platform.databean.ofa.OfaModel;
import com.melsanex.platform.databean.ofa.TickCountBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.TradingCalendar;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import org.junit.jupiter.api.Test;

class BarsTest {
    static final MWInstrument ES = MWInstrument.get("ES");
    /**
     * A fixed weekday morning in Chicago, so no result depends on the current date except in the
     * formatting test.
     */
    static final long T0 = ZonedDateTime.of(2026, 3, 4, 10, 0, 0, 0, ZoneId.of("America/Chicago")).toInstant().toEpochMilli();

    /**
     * Puts the bid 0.25 below and the ask 0.25 above the trade price, so the trade sits strictly
     * inside the quote.
     */
    static TradeTick tick(long time, float price, float volume) {
        return new TradeTick(time, price, volume, price - .25f, price + .25f);
    }

    @Test
    void createForInstrumentPicksTheBarClass() {
        MWInstrument bidAsk = new MWInstrument("BA", "with bid/ask history", "STOCK", 0.01, 1, ES.getTradingHours(), true, false);
        MWInstrument custom = new MWInstrument("CU", "custom", "CUSTOM", 0.01, 1, ES.getTradingHours(), true, false);
        BarSize minute = BarSize.minute(1), renko = BarSize.of(BarSizeType.RENKO, 4, 0), ticks = BarSize.of(BarSizeType.TICK, 5, 0);
        // A null instrument, ES and a CUSTOM instrument all get a LinearBar for a time size.
        assertInstanceOf(LinearBar.class, BaseBar.createForInstrument(null, minute, T0, 100, 0, 0));
        assertInstanceOf(LinearBar.class, BaseBar.createForInstrument(ES, minute, T0, 100, 0, 0));
        assertInstanceOf(LinearBar.class, BaseBar.createForInstrument(custom, minute, T0, 100, 0, 0));
        // The STOCK instrument gets a BidAskBar that keeps the bid and ask given at creation.
        BaseBar quoted = BaseBar.createForInstrument(bidAsk, minute, T0, 100, 99.75f, 100.25f);
        assertInstanceOf(BidAskBar.class, quoted);
        assertEquals(99.75f, quoted.getBid());
        assertEquals(100.25f, quoted.getAsk());
        // After this tick the open reads 100.5, not the creation price of 100, and the ask follows
        // the tick's 100.75.
        quoted.addTick(new TradeTick(T0 + 1000, 100.5f, 3, 100.25f, 100.75f), bidAsk);
        assertEquals(100.5f, quoted.getOpen());
        assertEquals(100.75f, quoted.getAsk());
        // For non-time sizes the choice also depends on the instrument: a renko size gives
        // PointFigureBar, and a tick size gives TickBar only for the STOCK instrument.
        assertInstanceOf(PointFigureBar.class, BaseBar.createForInstrument(bidAsk, renko, T0, 100, 0, 0));
        assertInstanceOf(TickBar.class, BaseBar.createForInstrument(bidAsk, ticks, T0, 100, 0, 0));
        assertInstanceOf(PointFigureBar.class, BaseBar.createForInstrument(ES, ticks, T0, 100, 0, 0));
    }

    @Test
    void inputPricesAndCopy() {
        BaseBar bar = BaseBar.createForInstrument(ES, BarSize.minute(1), T0, 10, 0, 0);
        bar.addTick(tick(T0 + 1000, 6, 2), ES);
        bar.addTick(tick(T0 + 2000, 9, 3), ES);
        // Open 10, high 10, low 6 and close 9 give a midpoint of (10 + 6) / 2 = 8.
        assertEquals(8f, bar.getMidPrice(BarData.PRICE, null));
        assertEquals(8f, bar.getInputPrice(BarInput.MIDPOINT, BarData.PRICE, null));
        // The typical price is (10 + 6 + 9) / 3 = 25 / 3.
        assertEquals(25f/3, bar.getInputPrice(BarInput.TP, BarData.PRICE, null), 1e-6);
        // The weighted price counts the close twice: (10 + 6 + 2 * 9) / 4 = 8.5.
        assertEquals(8.5f, bar.getInputPrice(BarInput.WP, BarData.PRICE, null));
        assertEquals(10.0, bar.getInputPriceAsDouble(ES, BarInput.OPEN, BarData.PRICE, null));
        // Volume 5 is the two ticks' 2 + 3; the bar was created with volume 0.
        assertEquals(5f, bar.getInputPrice(BarInput.VOLUME, BarData.PRICE, null));
        // The copy is a separate object that keeps the close of 9.
        BaseBar copy = bar.copy();
        assertNotSame(bar, copy);
        assertEquals(9f, copy.getClose());
        // a bar chained to one with no direction yet has none either
        OhlcBar first = new OhlcBar(tick(T0, 10, 1), BarSize.minute(1), BarData.PRICE, null);
        assertEquals(null, new OhlcBar(tick(T0 + 60000, 11, 1), BarSize.minute(1), BarData.PRICE, first).getUp());
    }

    @Test
    void addTicksFromTickerBackFillsAnOpenBar() {
        LiveTicker ticker = LiveTicker.get(MWInstrument.get("ESM26"));
        // Ticks fall 1 s before, 1 s and 20 s into, and 70 s after the minute window from T0, so
        // only the middle two belong to the bar.
        ticker.onTick(tick(T0 - 1000, 90, 7));
        ticker.onTick(tick(T0 + 1000, 100, 2));
        ticker.onTick(tick(T0 + 20000, 101, 3));
        ticker.onTick(tick(T0 + 70000, 102, 4));
        BaseBar bar = BaseBar.createForInstrument(ES, BarSize.minute(1), T0, 100, 0, 0);
        // A newly created bar is not filled; only after setComplete(false) does the same call add
        // the ticks.
        assertFalse(bar.addTicksFromTicker(ticker, T0, T0 + 60000));
        bar.setComplete(false);
        assertTrue(bar.addTicksFromTicker(ticker, T0, T0 + 60000));
        // Only the two ticks inside the window count: volume 2 + 3 = 5, close 101.
        assertEquals(5, bar.getVolume());
        assertEquals(101f, bar.getClose());
        // A repeat call finds nothing new to add and returns false.
        assertFalse(bar.addTicksFromTicker(ticker, T0, T0 + 60000));
        // a 30-day bar whose last tick came 26 days in takes no older tick
        BaseBar month = BaseBar.createForInstrument(ES, BarSize.fromKey("30D"), T0, 100, 0, 0);
        month.setComplete(false);
        month.addTick(tick(T0 + 26 * 86400000L, 110, 1), ES);
        // The ticker's ticks all lie before the 26-day tick the bar already holds, so none are
        // added.
        assertFalse(month.addTicksFromTicker(ticker, T0, T0 + 30 * 86400000L));
    }

    @Test
    void barFactoryPicksTheTickType() {
        // With zeros in the first two arguments the factory builds a TimeBar, with zeros in the
        // last two a TickVolumeBar, and with all four set a RangeBar.
        assertInstanceOf(TimeBar.class, BarFactory.createBar(0, 0, 5, 7, T0));
        assertInstanceOf(TickVolumeBar.class, BarFactory.createBar(2, 3, 0, 0, T0));
        assertInstanceOf(RangeBar.class, BarFactory.createBar(2, 3, 5, 7, T0));
        // createHybridBar builds a ReversalBar when its first argument is 0 and a HybridBar when
        // it is 1.
        assertInstanceOf(ReversalBar.class, BarFactory.createHybridBar(0, 1, 2, 3, 4, 5, T0));
        assertInstanceOf(HybridBar.class, BarFactory.createHybridBar(1, 1, 2, 3, 4, 5, T0));
        // createFlagBar builds the same three classes as createBar with the flag variant set,
        // which createBar leaves unset.
        assertTrue(((TimeBar)BarFactory.createFlagBar(0, 0, 5, 7, T0)).isFlagVariant());
        assertTrue(((TickVolumeBar)BarFactory.createFlagBar(2, 3, 0, 0, T0)).isFlagVariant());
        assertTrue(((RangeBar)BarFactory.createFlagBar(2, 3, 5, 7, T0)).isFlagVariant());
        assertFalse(((RangeBar)BarFactory.createBar(2, 3, 5, 7, T0)).isFlagVariant());
        TradeTick t = BarFactory.createTickVolumeBar(100.5f, 4, T0);
        assertEquals(100.5f, t.getPrice());
        assertEquals(4f, t.getVolumeAsFloat());
        assertEquals(T0, t.getTime());
        AggregateTick a = (AggregateTick)BarFactory.createAggregateTick(100, 10, 3, 4, 6, 100.2f, T0);
        assertEquals(100.2f, a.getVwap());
        assertEquals(3f, a.getTradeCount());
    }

    @Test
    void mergedBarKeepsTheVolumeWeightedPrice() {
        // Two ticks of volume 2 at 10 and 12 give volume 4 and a high of (10 * 2 + 12 * 2) / 4 =
        // 11, the volume-weighted price.
        MergedBar m = new MergedBar(tick(T0, 10, 2), new TradeTick(T0 + 1, 12, 2, 11.75f, 12f));
        assertEquals(4f, m.getVolumeAsFloat());
        assertEquals(11f, m.getHigh());
        assertTrue(m.isComplete());
        MergedBar chained = new MergedBar(m, tick(T0 + 2, 14, 4));
        assertEquals(8f, chained.getVolumeAsFloat());
        // Chaining 4 more at 14 onto the weight of 4 at 11 gives (44 + 56) / 8 = 12.5.
        assertEquals(12.5f, chained.getHigh());
        assertFalse(chained.isComplete());
    }

    @Test
    void formatTimeOmitsTheDateOfToday() {
        // Both formats use the program's time zone, as formatTime must for the strings to match.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS"), dated = new SimpleDateFormat("MMM-dd HH:mm:ss.SSS");
        time.setTimeZone(AppSettings.getTimeZone());
        dated.setTimeZone(AppSettings.getTimeZone());
        long now = TradingCalendar.getCurrentTime();
        // A time from today prints without its date, while T0 on an earlier day gets month and
        // day.
        assertEquals(time.format(new Date(now)), BarFactory.formatTime(now));
        assertEquals(dated.format(new Date(T0)), BarFactory.formatTime(T0));
    }

    @Test
    void ofaBarsKeepTicksAndGiveADataPoint() {
        // The primary setting reads volume at a price and the secondary reads delta.
        OfaModel model = new OfaModel() {
            public Value getPrimarySetting() { return Value.VOLUME; }
            public Value getSecondarySetting() { return Value.DELTA; }
        };
        BarSize size = new BarSize(BarSizeType.OFA_LINEAR, IntervalType.MINUTE, 1, 0);
        BarConfig cfg = new BarConfig(true, 5);
        TradeTick first = tick(T0, 100, 2);
        // The later ticks each trade at the bid or the ask, so each is plainly sold or bought.
        TradeTick[] more = {new TradeTick(T0 + 1000, 100.25f, 5, 100, 100.25f), new TradeTick(T0 + 2000, 100, 3, 100, 100.25f),
            new TradeTick(T0 + 3000, 100.25f, 1, 100, 100.25f)};
        com.melsanex.platform.databean.ofa.TimeBar bar = new com.melsanex.platform.databean.ofa.TimeBar(ES, size, T0, first, BarData.PRICE, cfg);
        TickCountBar probe = new TickCountBar(ES, first, BarSize.of(BarSizeType.OFA, 4, 2), BarData.PRICE, cfg);
        LegacyTimeBar legacy = new LegacyTimeBar(ES, size, T0, first, BarData.PRICE, cfg);
        // The same four ticks go into all three order-flow bar classes, which must agree on every
        // check below.
        for (TradeTick t : more) {
            bar.addTick(ES, t, BarData.PRICE);
            probe.addTick(ES, t, BarData.PRICE);
            legacy.addTick(ES, t, BarData.PRICE);
        }
        for (OfaBar b : new OfaBar[] {bar, probe, legacy}) {
            assertEquals(4, b.getTickBuffer().getTicks().size());
            DataPoint dp = b.getDataPoint(ES, model);
            // the first tick trades inside the quote and counts as bought: 100 has 2 bought and 3 sold, 100.25 has 6 bought
            assertEquals(6f, dp.getPrimary(100.25f));
            assertEquals(-1f, dp.getSecondary(100f));
        }
        bar.setComplete(true);
        // Once the bar is complete, repeated calls return the same DataPoint object.
        assertSame(bar.getDataPoint(ES, model), bar.getDataPoint(ES, model));
        assertEquals(100.25f, bar.getClose());
        // Copying the legacy bar gives a BasicBar.
        assertInstanceOf(BasicBar.class, legacy.copy());
    }
}
