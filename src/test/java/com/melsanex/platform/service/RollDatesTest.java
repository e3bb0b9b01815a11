/*
 * Checks how the roll dates of a futures root are found from the daily bars that the feed builds
 * out of tick files written into a temporary work directory. Each test first writes the contracts'
 * ticks. It then asks RollDates either for all rolls of ES or for one contract's roll under given
 * RollSettings, and compares the roll time, price difference and ratio with what the close formula
 * gives. The roll-date cache is emptied before each test and saved to
 * historical_data/roll_dates.json under the work directory; the last two tests reload it and clear
 * it per instrument.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Daily bars of ES contracts built by the feed from tick files. A contract's close is 5000 +
 * k * dayOfYear / 4 (k = 0, 1, 2 for ESH26, ESM26, ESU26), so the close difference of two contracts
 * tells the day it was taken on; each contract trades more than the one before it from 8 days
 * before that one's expiry.
 */
class RollDatesTest {
    private static final ZoneId CT = ZoneId.of("America/Chicago");
    /**
     * The time zone held in Util.timeZone before this class ran, which restore() puts back.
     */
    private static TimeZone zone;
    @TempDir Path dir;

    /**
     * Util.timeZone is a static shared by all code, so it is swapped once for the class. Daily
     * bars and 16:00 closes then fall on Chicago days, the zone the ticks are written in.
     */
    @BeforeAll static void zone() { zone = Util.timeZone; Util.timeZone = TimeZone.getTimeZone(CT); }
    /**
     * Clearing the work-directory property stops it from pointing at a temporary directory that
     * JUnit removes after the tests.
     */
    @AfterAll static void restore() { Util.timeZone = zone; System.clearProperty("melsanex.workdir"); }
    /**
     * Resets the roll-date cache so that each test's results come from the ticks it writes, not
     * from rolls cached by an earlier test.
     */
    @BeforeEach void clear() { RollDates.clearRollDates(null); }

    /**
     * For example, k = 1 on day of year 100 closes at 5000 + 25 = 5025; two neighbouring contracts
     * differ by dayOfYear / 4 on any day.
     */
    static float price(int k, LocalDate d) { return 5000 + k * d.getDayOfYear() * 0.25f; }
    /**
     * The instant of 16:00 Chicago time on the date, which is the time a roll is expected to
     * carry.
     */
    static long endOfDay(String day) { return LocalDate.parse(day).atTime(16, 0).atZone(CT).toInstant().toEpochMilli(); }

    /** A tick at noon each weekday from..to; volume 1000 from hi until hiEnd, else 100 */
    void ticks(String symbol, int k, String from, String to, String hi, String hiEnd) throws IOException {
        // The feed reads data/<symbol>.csv under this directory, so the property is set on every
        // call, before any file is written.
        System.setProperty("melsanex.workdir", dir.toString());
        StringBuilder sb = new StringBuilder();
        // Weekends get no tick. Each line holds epoch millis, price and volume, with volume 1000
        // on days from hi up to but not including hiEnd.
        for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)); d = d.plusDays(1))
            if (d.getDayOfWeek().getValue() <= 5)
                sb.append(d.atTime(12, 0).atZone(CT).toInstant().toEpochMilli()).append(',').append(price(k, d)).append(',')
                    .append(d.isBefore(LocalDate.parse(hi)) || !d.isBefore(LocalDate.parse(hiEnd)) ? 100 : 1000).append('\n');
        Files.createDirectories(dir.resolve("data"));
        // APPEND lets a second call for the same symbol add a later stretch of ticks to its file
        // instead of replacing the first, as fewBarsLeft needs.
        Files.writeString(dir.resolve("data/" + symbol + ".csv"), sb.toString(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    void contracts() throws IOException {
        // Volume leadership passes from ESH26 to ESM26 on 12 March and from ESM26 to ESU26 on 11
        // June, eight days before the older contract's ticks end on 20 March and 19 June.
        ticks("ESH26", 0, "2025-10-01", "2026-03-20", "2025-01-01", "2026-03-12");
        ticks("ESM26", 1, "2025-12-01", "2026-06-19", "2026-03-12", "2026-06-11");
        ticks("ESU26", 2, "2026-03-01", "2026-09-18", "2026-06-11", "2026-09-10");
    }

    /**
     * day is the expected roll day, closesDay the day whose closes give the spread, and k the
     * older contract's index. With k = 0 and closesDay 12 March (day 71), diff must be 71 / 4 =
     * 17.75 and ratio 5017.75 / 5000.
     */
    static void assertRoll(String day, String closesDay, int k, long date, float diff, float ratio) {
        LocalDate d = LocalDate.parse(closesDay);
        // The formatted actual time is the failure message, so a wrong roll reads as a date rather
        // than a millisecond count.
        assertEquals(endOfDay(day), date, Util.formatDateTime(date));
        // The tolerances allow for float rounding in the five-digit prices.
        assertEquals(price(k + 1, d) - price(k, d), diff, 1e-3);
        assertEquals(price(k + 1, d) / price(k, d), ratio, 1e-6);
    }

    List<RollEvent> rollDatesOfES() {
        MWInstrument es = MWInstrument.get("ES");
        return RollDates.getRollDates2(es, new BarRequest(null, es, 1440, false, false, false), endOfDay("2026-06-01"));
    }

    @Test
    void rollsEachContractEightDaysBeforeItsExpiry() throws IOException {
        contracts();
        List<RollEvent> rolls = rollDatesOfES();
        // There are only two rolls because ESU26 has no later contract to pass its volume to.
        assertEquals(2, rolls.size());
        assertEquals("ESH26", rolls.get(0).getName());
        // Both rolls are stamped at 16:00 on the crossover day and priced with that day's closes.
        assertRoll("2026-03-12", "2026-03-12", 0, rolls.get(0).getDate(), rolls.get(0).getDiff(), rolls.get(0).getRatio());
        assertRoll("2026-06-11", "2026-06-11", 1, rolls.get(1).getDate(), rolls.get(1).getDiff(), rolls.get(1).getRatio());
    }

    /**
     * Each row gives method, days, business-day flag, day of week, week of month, day of month,
     * the expected roll day and the day of the closes; every row rolls ESM26 into ESU26. In the
     * third row, five business days before Friday 19 June count back over 18, 17, 16, 15 and 12
     * June. In the VOLUME row the roll is dated 10 June, while the spread comes from the 11 June
     * closes.
     */
    @ParameterizedTest
    @CsvSource({
        "VOLUME, 3, false, FRIDAY, THIRD, 1, 2026-06-10, 2026-06-11",
        "EXP_DATE, 5, false, FRIDAY, THIRD, 1, 2026-06-15, 2026-06-15",
        "EXP_DATE, 5, true, FRIDAY, THIRD, 1, 2026-06-12, 2026-06-12",
        "BEFORE_DOW, 2, false, FRIDAY, THIRD, 1, 2026-06-17, 2026-06-17",
        "BEFORE_DOW, 10, false, FRIDAY, LAST, 1, 2026-06-16, 2026-06-16",
        "BEFORE_EOM, 15, false, FRIDAY, THIRD, 1, 2026-06-15, 2026-06-15",
        "BEFORE_LAST_BD, 10, true, FRIDAY, THIRD, 1, 2026-06-16, 2026-06-16",
        "DOW_BEFORE_SOM, 0, false, THURSDAY, LAST, 1, 2026-05-28, 2026-05-28",
        "DOW_BEFORE_SOM, 1, true, MONDAY, SECOND, 1, 2026-05-08, 2026-05-08",
        "BEFORE_SOM, 3, true, FRIDAY, THIRD, 1, 2026-05-27, 2026-05-27",
        "BEFORE_DOM, 3, false, FRIDAY, THIRD, 10, 2026-06-08, 2026-06-08",
        "DOM_BEFORE_SOM, 0, false, FRIDAY, THIRD, 20, 2026-05-20, 2026-05-20",
        "AFTER_SOM, 3, true, FRIDAY, THIRD, 1, 2026-06-04, 2026-06-04"})
    void rollMethods(RollMethod method, int days, boolean business, DayOfWeek dow, RollWeekOfMonth wom, int dom, String day,
        String closesDay) throws IOException {
        contracts();
        // Unlike getRollDates2, this asks for a single contract's roll under explicit settings.
        RollResult r = RollDates.computeRollDate2(MWInstrument.get("ESM26"), new RollSettings(method, days, business, dow, wom, dom));
        assertRoll(day, closesDay, 1, r.date, r.diff, r.ratio);
    }

    @Test
    void firstBusinessDayOfAMonthThatStartsOnASunday() throws IOException {
        contracts();
        // March 2026 starts on Sunday 1 March. Its first business day is Monday 2 March, and one
        // business day before that is Friday 27 February.
        RollResult r = RollDates.computeRollDate2(MWInstrument.get("ESH26"),
            new RollSettings(RollMethod.BEFORE_BD_SOM, 1, true, DayOfWeek.FRIDAY, RollWeekOfMonth.THIRD, 1));
        assertRoll("2026-02-27", "2026-02-27", 0, r.date, r.diff, r.ratio);
    }

    @Test
    void fewBarsLeft() throws IOException {
        // ESH26 ends a week before its expiry but for one flat bar after it; ESM26 ends on 2 June
        ticks("ESH26", 0, "2026-02-02", "2026-03-12", "2026-01-01", "2026-03-12");
        // A lone tick on 23 March, after ESH26's regular ticks stop. Because k = 0 its price is
        // the flat 5000, and its volume is 100.
        ticks("ESH26", 0, "2026-03-23", "2026-03-23", "2026-01-01", "2026-03-12");
        ticks("ESM26", 1, "2026-02-02", "2026-06-02", "2026-03-12", "2026-06-11");
        ticks("ESU26", 2, "2026-05-01", "2026-06-30", "2026-06-11", "2026-09-10");
        // Eight calendar days before 20 March give 12 March, the last day with a regular ESH26
        // bar.
        RollResult r = RollDates.computeRollDate2(MWInstrument.get("ESH26"),
            new RollSettings(RollMethod.EXP_DATE, 8, false, DayOfWeek.FRIDAY, RollWeekOfMonth.THIRD, 1));
        assertRoll("2026-03-12", "2026-03-12", 0, r.date, r.diff, r.ratio);
        // three business days after 1 June, past the last bar (2 June)
        r = RollDates.computeRollDate2(MWInstrument.get("ESM26"),
            new RollSettings(RollMethod.AFTER_SOM, 3, true, DayOfWeek.FRIDAY, RollWeekOfMonth.THIRD, 1));
        // Only the time is checked, because ESM26 has no bar on 4 June to take closes from.
        assertEquals(endOfDay("2026-06-04"), r.date, Util.formatDateTime(r.date));
    }

    @Test
    void cacheRoundTripAndClear() throws IOException {
        contracts();
        // This first lookup computes the rolls from the tick files.
        List<RollEvent> rolls = rollDatesOfES();
        // getRollDates2 wrote the roll dates it computed
        File file = dir.resolve("historical_data/roll_dates.json").toFile();
        // another instrument whose key starts with ES
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceFirst("\\[", "[{\"key\":\"ESX:1\",\"data\":{}},"));
        // After the ESX entry is spliced in before the file's first array element, emptying and
        // reloading the cache makes the later lookup depend on the file alone.
        RollDates.clearRollDates(null);
        RollDates.loadRollDates();
        // With the tick files gone nothing can be recomputed, so matching rolls must come from the
        // reloaded cache.
        for (File f : dir.resolve("data").toFile().listFiles()) f.delete();
        List<RollEvent> cached = rollDatesOfES();
        assertEquals(rolls.size(), cached.size());
        for (int i = 0; i < rolls.size(); i++) {
            assertEquals(rolls.get(i).getDate(), cached.get(i).getDate());
            assertEquals(rolls.get(i).getDiff(), cached.get(i).getDiff());
        }
        // Clearing ES must drop its "ES:" keys but keep "ESX:1", which only shares the prefix;
        // saving writes that state back to the file.
        RollDates.clearRollDates(MWInstrument.get("ES"));
        RollDates.saveRollDates();
        String json = Files.readString(file.toPath());
        assertTrue(json.contains("\"ESX:1\""), json);
        assertFalse(json.contains("\"ES:"), json);
    }

    @Test
    void clearingOneInstrumentWhileTheCacheIsReloaded() throws Exception {
        System.setProperty("melsanex.workdir", dir.toString());
        StringBuilder sb = new StringBuilder("[");
        // Five thousand entries make each load long enough for the clears below to run while it is
        // in progress.
        for (int i = 0; i < 5000; i++) sb.append(i == 0 ? "" : ",").append("{\"key\":\"NQ:").append(i).append("\",\"data\":{}}");
        Files.createDirectories(dir.resolve("historical_data"));
        Files.writeString(dir.resolve("historical_data/roll_dates.json"), sb.append(']'));
        // The test makes no assertions. It passes when the loader finishes its 50 loads and no
        // exception leaves the clearing loop on the test thread.
        Thread loader = new Thread(() -> { for (int i = 0; i < 50; i++) RollDates.loadRollDates(); });
        loader.start();
        while (loader.isAlive()) RollDates.clearRollDates(MWInstrument.get("ES"));
        loader.join();
    }
}
