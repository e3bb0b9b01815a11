/*
 * Computes when a continuous futures series rolls from each contract to the next, and the
 * close-price difference and ratio between the two contracts on that day. getRollDates2 looks up a
 * series for each instrument and settings pair in a shared synchronized map. It computes rolls
 * only for contracts not yet in the series, through computeRollDateFor. It then writes the whole
 * map to roll_dates.json under historical_data, which the static initializer reads back when the
 * class loads. computeRollDateFor turns the roll method into a reference date,
 * computeRollBeforeDate or computeRollAfterDate steps calendar or trading days from it, and
 * findRollFromBars prices the roll from daily bars of both contracts. Work for one instrument is
 * serialized on an interned string built from its key; iteration over the map's keys relies on its
 * monitor or on a copied key list.
 */
package com.melsanex.platform.service;

import com.melsanex.common.Util;
import com.melsanex.common.util.JSONWriter;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.Bar;
import app.bars.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RollDates {

  /**
   * Maps "instrumentKey:settingsKey" to a RollDateSeries. Single get and put calls are atomic, but
   * walking keySet needs the map's monitor, which saveRollDates takes. The clear and remove paths
   * copy the keys first instead.
   */
  private static Map rollDatesCache = Collections.synchronizedMap(new HashMap());
  // The cache starts from the file that getRollDates2 writes
  static { loadRollDates(); }

  /**
   * If the file is missing or blank, the cache is left as it is. The map is cleared only once the
   * whole text parses as a JSON array, so an unparsable file keeps the previous entries. Elements
   * without a "data" object are skipped.
   */
  static void loadRollDates() {
    File historicalDir = new File(Workspace.getWorkingDir(), "historical_data");
    File file = new File(historicalDir, "roll_dates.json");
    if (!file.exists()) return;
    String json = Util.readFile(file);
    if (Util.isBlank(json)) return;

    try {
      JSONArray arr = new JSONArray(json);
      rollDatesCache.clear();
      // The double cast lets the for-each loop treat every element as a JSONObject. A non-object
      // element throws a ClassCastException, which the catch below reports together with the raw
      // text.
      for (JSONObject obj : (Iterable<JSONObject>) (Iterable) arr) {
        String key = obj.optString("key");
        JSONObject data = obj.optJSONObject("data");
        if (data == null) continue;
        RollDateSeries series = new RollDateSeries();
        series.fromJSON(data);
        rollDatesCache.put(key, series);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.err.println(json);
    }
  }

  /**
   * Rewrites the whole cache on every call, in the same key/data shape that loadRollDates reads.
   * The entries are gathered while holding the map's monitor, so a concurrent put cannot break the
   * key iteration; the file is written after the lock is released.
   */
  static void saveRollDates() {
    JSONWriter json = new RollJsonCodec();
    List list = new ArrayList();
    synchronized (rollDatesCache) {
      for (Iterator itr = rollDatesCache.keySet().iterator(); itr.hasNext(); ) {
        String key = (String) itr.next();
        RollDateSeries series = (RollDateSeries) rollDatesCache.get(key);
        if (series == null) continue;
        list.add(json.object(new String[] { json.stringField("key", key), json.objectField("data", series) }));
      }
    }
    File historicalDir = new File(Workspace.getWorkingDir(), "historical_data");
    if (!historicalDir.exists()) historicalDir.mkdirs();

    File file = new File(historicalDir, "roll_dates.json");
    Util.writeFile(file, json.array(list));
  }

  /**
   * Returns null when the request has no roll method or NONE. A custom continuous instrument is
   * replaced by its active contract, so the cache key and contract list come from that contract.
   * Each distinct settings key gets its own series.
   */
  public static List getRollDates2(MWInstrument instrument, BarRequest req, long now) {
    if (instrument.isCustomContinuous()) instrument = instrument.getActiveContract();
    RollMethod rollMethod = req.getRollMethod();
    if (rollMethod == null || rollMethod == RollMethod.NONE) return null;

    RollDateSeries series = null;

    // Ensure we only have one thread computing or loading roll dates for the instrument at a time.
    synchronized ((instrument.getKey() + ":ROLL_DATES").intern()) {
      RollSettings rs = req.getSettings();
      String key = instrument.getKey() + ":" + rs.getKey();
      series = (RollDateSeries) rollDatesCache.get(key);
      // A non-stale cached series is returned as is when its last update is earlier than now, or
      // when it was forced, or when the instrument's daily (1440-minute) data has not been updated
      // after it. Only otherwise does the code fall through and extend the series.
      if (series != null && !series.isStale()) {
        if (series.getLastUpdate() < now) return series.getRollDates();
        if (series.isForced()) return series.getRollDates();
        long lastUpdate = BarLoader.getLastUpdate(req.getDataSource(), instrument, 1440, false);
        if (lastUpdate <= series.getLastUpdate()) return series.getRollDates();
      }

      // An existing stale series is kept and extended rather than replaced. Contracts it already
      // contains are skipped in the loop below.
      if (series == null) {
        series = new RollDateSeries();
        rollDatesCache.put(key, series);
      }

      List<RollContract> contracts = SymbolUtil.getContracts(instrument, now, instrument.getExpiryEOD());
      // With zero or one contract there is nothing to roll between. The current dates are returned
      // without sorting or saving.
      if (contracts.size() <= 1) return series.getRollDates();
      Util.log.info("RollDates::getRollDates() Computing roll dates: " + Util.formatDateTime(now) + " " + instrument);

      // errCount counts failed contracts. It is reset only when a contract is already in the
      // series, not after a successful computation.
      int errCount = 0;
      for (RollContract rc : contracts) {
        if (series.contains(rc)) {
          errCount = 0;
          continue;
        }
        MWInstrument instr = rc.getInstrument();
        // The back-fill flag is copied only when the continuous instrument has it explicitly set.
        // The trading hours are always copied, so each contract's day boundaries match the
        // parent's.
        if (instrument.isBackFillEnabledSet()) instr.setBackFillEnabled(instrument.isBackFillEnabled());
        instr.setTradingHoursID(instrument.getTradingHoursID());
        RollResult rr = computeRollDateFor(instr, rs, req.getDataSource());
        if (rr != null) {
          long expiry = instr.getExpiryEOD();
          // A positive end-of-day expiry caps the roll date. A roll computed for a day after the
          // contract expired is moved back to that expiry.
          if (expiry > 0 && rr.date > expiry) {
            Util.log.warning("RollDates::getRollDates() roll date is beyond expiry date: " + instrument.getKey() + " roll date: " + Util.formatDateTime(rr.date) + " expiry: " + Util.formatDateTime(expiry));
            rr.date = expiry;
          }

          System.err.println(rc.getName() + " roll date: " + Util.formatDate(rr.date) + " expires: " + Util.formatDate(instr.getExpiryTime()) + " days: " + rs.getDays() + " diff: " + rr.diff);
          series.add(new RollEvent(rc, rr.date, rr.diff, rr.ratio));
        }
        else {
          if (rc == contracts.get(0)) continue; // don't worry if we have no roll date for current contract
          // The first contract in the list fails without counting. After four counted failures,
          // the next failure stops the loop before logging, so at most four contracts are reported
          // as skipped.
          if (errCount >= 4) break;
          System.err.println("No roll date for: " + rc.getName() + " skipping");
          errCount++;
        }
      }
      // about two years
      if (errCount > 2 && series.getLastUpdate() < System.currentTimeMillis() - 63115200000L) {
        BarLoader.refresh(instrument, 1440, series.getLastUpdate(), false);
        series.setForced(true);
      }
      // Sorting happens before saving, so the file and the returned list keep events in series
      // order. The return happens while the instrument lock is still held.
      series.sort();
      saveRollDates();
      return series.getRollDates();
    }
  }

  /**
   * Prices one contract's roll without a data source, since null is passed down to every
   * BarRequest. It applies the same expiry cap as getRollDates2 and returns null when no method
   * applies.
   */
  public static RollResult computeRollDate2(MWInstrument contract, RollSettings rs) {
    RollResult ret = computeRollDateFor(contract, rs, null);
    long expiry = contract.getExpiryEOD();
    if (ret != null && expiry > 0 && ret.date > expiry) {
      Util.log.warning("RollDates::computeRollDate() roll date is beyond expiry date: " + contract.getKey() + " roll date: " + Util.formatDateTime(ret.date) + " expiry: " + Util.formatDateTime(expiry));
      ret.date = expiry;
    }
    return ret;
  }

  /**
   * Returns null for missing settings, instrument, roll method or next contract. Each branch below
   * builds a reference date in the variable named expiry and hands it to the before or after
   * stepping method. The VOLUME branch instead scans bars directly.
   */
  private static RollResult computeRollDateFor(MWInstrument instrument, RollSettings rs, DataSource ds) {
    if (rs == null || instrument == null) {
      return null;
    }
    RollMethod rollMethod = rs.getRollMethod();
    if (rollMethod == null || rollMethod == RollMethod.NONE) {
      return null;
    }
    MWInstrument nearExpiry = SymbolUtil.getNextContract(instrument, true);
    if (nearExpiry == null) return null;

    // historical follows only the current contract's swap. It is passed to every bar request for
    // both contracts, and swaps happen only for instruments outside the session calendar.
    boolean historical = false;
    if (!TradingCalendar.usesSessionCalendar(instrument)) {
      if (instrument.isExpiredStrict()) {
        instrument = SymbolUtil.getExpiredContract(instrument);
        historical = true;
      }
      if (nearExpiry.isExpiredStrict()) {
        nearExpiry = SymbolUtil.getExpiredContract(nearExpiry);
      }
    }

    if (rollMethod == RollMethod.VOLUME) {

      // Volume calcs
      long expiry = nearExpiry.getExpiryTime();
      // The lookback is half the gap between the two expiries, with a floor of 31 days, and the
      // window runs to 7 days after the current expiry. Expiries 90 days apart give a 45-day
      // lookback; 40 days apart gives 20, which is raised to 31.
      long period = (expiry - instrument.getExpiryTime()) / 2;
      if (period < (31 * 24 * 60 * 60 * 1000l)) period = (31 * 24 * 60 * 60 * 1000l);
      long startTime = instrument.getExpiryTime() - period;
      long endTime = instrument.getExpiryTime() + (7 * 24 * 60 * 60 * 1000l);
      List<Bar> currentData = BarLoader.load(new BarRequest(ds, instrument, 1440, false, historical, true), startTime, endTime, false);
      List<Bar> nextContractData = BarLoader.load(new BarRequest(ds, nearExpiry, 1440, false, historical, true), startTime, endTime, false);
      if (Util.isEmpty(currentData) || Util.isEmpty(nextContractData)) return null;

      // The next contract's bars are keyed by start of day in Util.timeZone so same-day bars of
      // both contracts pair up. A later bar on the same day replaces an earlier one.
      Map map = new HashMap();
      for (Iterator itr = nextContractData.iterator(); itr.hasNext(); ) {
        Bar bar = (Bar) itr.next();
        map.put(Util.getStartOfDay(bar.getStartTime(), Util.timeZone), bar);
      }

      // The first day in load order on which the next contract traded more volume sets the roll.
      // The roll time is the end of the previous trading day; diff is next close minus current
      // close, and ratio is next close over current close.
      for (Iterator itr = currentData.iterator(); itr.hasNext(); ) {
        Bar bar = (Bar) itr.next();
        Bar next = (Bar) map.get(Util.getStartOfDay(bar.getStartTime(), Util.timeZone));
        if (next != null && next.getVolume() > bar.getVolume()) {
          long time = instrument.getEndOfPreviousDay(bar.getStartTime(), true);
          return new RollResult(time, next.getClose() - bar.getClose(), next.getClose() / bar.getClose());
        }
      }
      // If volume never crossed and the contract has expired, the roll falls back to the latest
      // day on which both contracts have a bar.
      if (instrument.isExpired()) {
        Iterable<Bar> data = Util.reverse(currentData);
        for (Iterator itr = data.iterator(); itr.hasNext(); ) {
          Bar bar = (Bar) itr.next();
          Bar next = (Bar) map.get(Util.getStartOfDay(bar.getStartTime(), Util.timeZone));
          if (next != null) {
            long time = instrument.getEndOfPreviousDay(bar.getStartTime(), true);
            return new RollResult(time, next.getClose() - bar.getClose(), next.getClose() / bar.getClose());
          }
        }
      }
      return null;
    }

    // Only an expiry already in the past is checked against data. Daily bars 7 days either side
    // are loaded, and the end of day of the last kept bar becomes the expiry, which can move it
    // earlier or later than the listed date.
    if (rollMethod == RollMethod.EXP_DATE) {
      // Days before expiry calcs
      long expiry = instrument.getExpiryEOD();
      if (expiry < TradingCalendar.getNow()) {
        List<Bar> data = BarLoader.load(new BarRequest(ds, instrument, 1440, false, historical, true), expiry - (7 * 24 * 60 * 60 * 1000l), expiry + (7 * 24 * 60 * 60 * 1000l), false);
        if (!Util.isEmpty(data)) {
          Bar lastBar = data.get(data.size() - 1);
          // A bar after the expiry with high equal to low shows no price movement, so it is
          // dropped. The last remaining bar, if any, then sets the real expiry day.
          if (lastBar.getStartTime() > expiry && lastBar.getHigh() == lastBar.getLow()) {
            data.remove(data.size() - 1);
          }
          if (!data.isEmpty()) expiry = instrument.getEndOfDay(data.get(data.size() - 1).getStartTime(), true);
        }
      }

      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Targets the WOM-th DOW of the expiry's month. Months come from
    // Util.getMonth(getExpiryDate()), while the year comes from getExpiryTime().
    if (rollMethod == RollMethod.BEFORE_DOW) {
      // XX days before XX day-of-week-in-month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.clear();
      gc.set(Calendar.YEAR, Util.getYear(instrument.getExpiryTime()));
      int dow = rs.getDOW().toCalendar();

      if (rs.getWOM() == RollWeekOfMonth.LAST) {
        // Day 0 of the following month resolves, under lenient Calendar rules, to the last day of
        // the month Util.getMonth returned. From there the loop walks back to the requested
        // weekday.
        gc.set(Calendar.MONTH, Util.getMonth(instrument.getExpiryDate()) + 1); // add one month
        gc.set(Calendar.DAY_OF_MONTH, 0); // move back to last day of month
        // Now roll back to last day-of-week
        while (gc.get(Calendar.DAY_OF_WEEK) != dow) gc.roll(Calendar.DAY_OF_MONTH, false);
      }
      else {
        // After clear() the day defaults to 1. The loop walks forward, counting matching weekdays
        // until the week-th one; for the third Friday it stops on the third Friday it meets.
        // roll() keeps the day inside the month.
        gc.set(Calendar.MONTH, Util.getMonth(instrument.getExpiryDate()));
        int week = rs.getWOM().toCalendar();
        int weekcount = 0;
        for (int i = 0; i < 31; i++) {
          if (gc.get(Calendar.DAY_OF_WEEK) == dow) {
            weekcount++;
            if (weekcount == week) break;
          }
          gc.roll(Calendar.DAY_OF_MONTH, true);
        }
      }
      long expiry = gc.getTimeInMillis();
      // Adding 12 hours places the reference at midday of the chosen day, well inside it, before
      // later end-of-day lookups.
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Like BEFORE_DOW, but aimed at the month before the expiry month. LAST uses day 0 of the
    // expiry month, which is the last day of the prior month. Other weeks count from day 1 of
    // month minus one.
    if (rollMethod == RollMethod.DOW_BEFORE_SOM) {
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.clear();
      int dow = rs.getDOW().toCalendar();
      gc.set(Calendar.YEAR, Util.getYear(instrument.getExpiryTime()));

      if (rs.getWOM() == RollWeekOfMonth.LAST) {
        gc.set(Calendar.MONTH, Util.getMonth(instrument.getExpiryDate()));
        gc.set(Calendar.DAY_OF_MONTH, 0); // move back to last day of month
        // Now roll back to last day-of-week
        while (gc.get(Calendar.DAY_OF_WEEK) != dow) gc.roll(Calendar.DAY_OF_MONTH, false);
      }
      else {
        gc.set(Calendar.MONTH, Util.getMonth(instrument.getExpiryDate()) - 1);
        gc.set(Calendar.DAY_OF_MONTH, 1); // move to first day of month
        int week = rs.getWOM().toCalendar();
        int weekcount = 0;
        for (int i = 0; i < 31; i++) {
          if (gc.get(Calendar.DAY_OF_WEEK) == dow) {
            weekcount++;
            if (weekcount == week) break;
          }
          gc.roll(Calendar.DAY_OF_MONTH, true);
        }
      }
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // The reference is midday on the first day of the expiry's month.
    if (rollMethod == RollMethod.BEFORE_SOM) {
      // XX days before start of month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.DAY_OF_MONTH, 1);
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Month plus one with day 0 gives the last day of the expiry's month. For a March expiry this
    // is March 31 at midday.
    if (rollMethod == RollMethod.BEFORE_EOM) {
      // XX days before end of month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.MONTH, gc.get(Calendar.MONTH) + 1);
      gc.set(Calendar.DAY_OF_MONTH, 0);
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // The last calendar day is first moved to a trading day's end. If that end lies past midnight
    // that opens the next month, it steps back one trading day. The result is then reset to midday
    // of that day.
    if (rollMethod == RollMethod.BEFORE_LAST_BD) {
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.MONTH, gc.get(Calendar.MONTH) + 1);
      gc.set(Calendar.DAY_OF_MONTH, 0);
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      expiry = instrument.getEndOfDay(expiry, true);
      // Now if we roll forward and exceed end of month then roll back
      if (expiry > gc.getTimeInMillis() + 86400000L) expiry = instrument.getEndOfPreviousDay(expiry, true);
      expiry = Util.clearTime(expiry) + (12 * 60 * 60 * 1000l);
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Lenient Calendar lets a DOM past the month's length spill forward: 31 in a 30-day month
    // lands on the 1st of the next month.
    if (rollMethod == RollMethod.BEFORE_DOM) {
      // XX days before day of month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.DAY_OF_MONTH, rs.getDOM());
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Day DOM of the month before expiry; month minus one from January becomes December of the
    // previous year.
    if (rollMethod == RollMethod.DOM_BEFORE_SOM) {
      // XX day-of-month before start of next month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.MONTH, gc.get(Calendar.MONTH) - 1);
      gc.set(Calendar.DAY_OF_MONTH, rs.getDOM());
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // The reference starts at midday on the 1st of the expiry month, then moves to that day's
    // trading end. If that end lands before midnight of the 1st, it moves to the next day's end.
    // Finally it is reset to midday.
    if (rollMethod == RollMethod.BEFORE_BD_SOM) {
      // XX business days before start of next month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.MONTH, gc.get(Calendar.MONTH));
      gc.set(Calendar.DAY_OF_MONTH, 1);
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      expiry = instrument.getEndOfDay(expiry, true);
      // If the end of day falls before the start of month then roll forward
      if (expiry < gc.getTimeInMillis()) expiry = instrument.getEndOfNextDay(expiry, true);
      expiry = Util.clearTime(expiry) + (12 * 60 * 60 * 1000l);
      return computeRollBeforeDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Same first-of-month reference as BEFORE_BD_SOM, but days are counted forward by
    // computeRollAfterDate.
    if (rollMethod == RollMethod.AFTER_SOM) {
      // Day(s) after start of month
      GregorianCalendar gc = new GregorianCalendar(Util.timeZone);
      gc.setTimeInMillis(instrument.getExpiryTime());
      gc.set(Calendar.MONTH, gc.get(Calendar.MONTH));
      gc.set(Calendar.DAY_OF_MONTH, 1);
      gc.set(Calendar.HOUR_OF_DAY, 0);
      gc.set(Calendar.MINUTE, 0);
      gc.set(Calendar.SECOND, 0);
      gc.set(Calendar.MILLISECOND, 0);
      long expiry = gc.getTimeInMillis();
      expiry += 12 * 60 * 60 * 1000l; // add 12 hours
      return computeRollAfterDate(instrument, nearExpiry, historical, expiry, rs, ds);
    }

    // Any roll method without a branch above yields no roll.
    return null;
  }

  /**
   * Calendar days: days=5 with a reference at midday on the 20th gives the end of the trading day
   * for the 15th. A date after the start of today is returned without prices; a past one is priced
   * from bars running from 7 days before it to one day past the reference.
   */
  private static RollResult computeRollBeforeDate(MWInstrument current, MWInstrument next, boolean historical, long expiry, RollSettings rs, DataSource ds) {
    int days = rs.getDays();
    if (!rs.isBusinessDays()) {
      long adjustedDate = current.getEndOfDay(expiry - (days * (24 * 60 * 60 * 1000l)), true);
      long today = current.getStartOfDay(TradingCalendar.getNow(), false);
      if (adjustedDate > today) return new RollResult(adjustedDate);
      long startDate = adjustedDate - (7 * 24 * 60 * 60 * 1000l);
      long endDate = expiry + (1 * 24 * 60 * 60 * 1000l); // one day past the expiry
      List<Bar> data1 = BarLoader.load(new BarRequest(ds, current, 1440, false, historical, true), startDate, endDate, false);
      List<Bar> data2 = BarLoader.load(new BarRequest(ds, next, 1440, false, historical, true), startDate, endDate, false);
      return findRollFromBars(adjustedDate, data1, data2);
    }

    // Business days: each pass steps back to the previous trading day's end, so days=3 counts
    // three trading sessions back from the reference day.
    long adjustedDate = current.getEndOfDay(expiry, true);
    for (int i = 0; i < days; i++) adjustedDate = current.getEndOfPreviousDay(adjustedDate, true);
    long now = TradingCalendar.getNow();
    if (adjustedDate > now) return new RollResult(adjustedDate);

    long startTime = adjustedDate - (7 * 24 * 60 * 60 * 1000l);
    long endTime = expiry + (1 * 24 * 60 * 60 * 1000l); // one day past the expiry
    // The window is widened by 1.5 calendar days per business day, e.g. 15 extra days for days=10,
    // on top of the 7-day margin.
    if (days > 0) startTime -= (long) (1.5 * days * 24 * 60 * 60 * 1000l); // adjust start date back
    List<Bar> data1 = BarLoader.load(new BarRequest(ds, current, 1440, false, historical, true), startTime, endTime, false);
    List<Bar> data2 = BarLoader.load(new BarRequest(ds, next, 1440, false, historical, true), startTime, endTime, false);
    if (Util.isEmpty(data1)) return null;
    if (Util.isEmpty(data2)) return null;
    // i is never advanced. The loop pops bars from the end while they start after the reference
    // date, and stops at the first bar that does not, or when the list is empty.
    for (int i = 0; i < data1.size() && data1.size() > 0; ) {
      Bar bar = data1.get(data1.size() - 1);
      if (bar.getStartTime() > expiry) data1.remove(data1.size() - 1);
      else break;
    }
    for (int i = 0; i < data2.size() && data2.size() > 0; ) {
      Bar bar = data2.get(data2.size() - 1);
      if (bar.getStartTime() > expiry) data2.remove(data2.size() - 1);
      else break;
    }

    // When trimming empties either list, the date is returned without diff or ratio.
    if (Util.isEmpty(data1)) return new RollResult(adjustedDate);
    if (Util.isEmpty(data2)) return new RollResult(adjustedDate);

    if (days > 0) {

      // Step back 'days' days from the expiry, using the loaded bars once the expiry is within them
      Bar lastExpiryBar = data1.get(data1.size() - 1);
      // Each bar's midpoint time is used so the end-of-day lookup lands on that bar's own session.
      // expiryDay is the last day with data at or before the reference.
      long expiryDay = current.getEndOfDay((lastExpiryBar.getStartTime() + lastExpiryBar.getEndTime()) / 2, true);
      long seedDate = current.getEndOfDay(expiry, true);
      // seedDate steps back one trading day per pass until it reaches expiryDay; the remaining i
      // steps are then counted in real bars. With days=3 and bars ending two days early, two steps
      // are by calendar and then the bar one before the last is taken. If too few bars remain,
      // stepping continues by calendar.
      for (int i = days; i > 0; i--) {
        if (seedDate <= expiryDay && i < data1.size()) {
          lastExpiryBar = data1.get(data1.size() - i - 1);
          seedDate = current.getEndOfDay((lastExpiryBar.getStartTime() + lastExpiryBar.getEndTime()) / 2, true);
          break;
        }
        seedDate = current.getEndOfPreviousDay(seedDate, true);
      }

      adjustedDate = seedDate;
    }

    return findRollFromBars(adjustedDate, data1, data2);
  }

  /**
   * Calendar days are added to the reference, and prices come from bars 7 days either side of the
   * result. In the business-day branch, only a reference that is still in the future returns an
   * unpriced date.
   */
  private static RollResult computeRollAfterDate(MWInstrument current, MWInstrument next, boolean historical, long expiry, RollSettings rs, DataSource ds) {
    int days = rs.getDays();
    if (!rs.isBusinessDays()) {
      long adjustedDate = current.getEndOfDay(expiry + (days * (24 * 60 * 60 * 1000l)), true);
      long today = current.getStartOfDay(TradingCalendar.getNow(), false);
      if (adjustedDate > today) return new RollResult(adjustedDate);
      long startDate = adjustedDate - (7 * 24 * 60 * 60 * 1000l);
      long endDate = adjustedDate + (7 * 24 * 60 * 60 * 1000l);
      List<Bar> data1 = BarLoader.load(new BarRequest(ds, current, 1440, false, historical, true), startDate, endDate, false);
      List<Bar> data2 = BarLoader.load(new BarRequest(ds, next, 1440, false, historical, true), startDate, endDate, false);
      return findRollFromBars(adjustedDate, data1, data2);
    }

    long adjustedDate = current.getEndOfDay(expiry, true);
    for (int i = 0; i < days; i++) adjustedDate = current.getEndOfNextDay(adjustedDate, true);
    long now = TradingCalendar.getNow();
    if (expiry > now) return new RollResult(adjustedDate);

    long startTime = expiry - (7 * 24 * 60 * 60 * 1000l);
    long endTime = adjustedDate + (7 * 24 * 60 * 60 * 1000l);
    List<Bar> data1 = BarLoader.load(new BarRequest(ds, current, 1440, false, historical, true), startTime, endTime, false);
    List<Bar> data2 = BarLoader.load(new BarRequest(ds, next, 1440, false, historical, true), startTime, endTime, false);
    if (Util.isEmpty(data1)) return null;
    if (Util.isEmpty(data2)) return null;
    // Leading bars that end before the reference date are dropped, so index 0 is the first session
    // at or after it.
    for (int i = 0; i < data1.size() && data1.size() > 0; ) {
      Bar bar = data1.get(0);
      if (bar.getEndTime() < expiry) data1.remove(0);
      else break;
    }
    for (int i = 0; i < data2.size() && data2.size() > 0; ) {
      Bar bar = data2.get(0);
      if (bar.getEndTime() < expiry) data2.remove(0);
      else break;
    }

    if (Util.isEmpty(data1)) return new RollResult(adjustedDate);
    if (Util.isEmpty(data2)) return new RollResult(adjustedDate);

    if (days > 0) {
      // Move forward 'days' bars from the start date, extending by days past the last bar if needed
      if (data1.size() > days) {
        Bar expiryBar = data1.get(days);
        adjustedDate = current.getEndOfDay((expiryBar.getStartTime() + expiryBar.getEndTime()) / 2, true);
      }
      else {
        Bar expiryBar = data1.get(data1.size() - 1);
        adjustedDate = current.getEndOfDay((expiryBar.getStartTime() + expiryBar.getEndTime()) / 2, true);
        for (int i = 0; i < (days - data1.size() + 1); i++) adjustedDate = current.getEndOfNextDay(adjustedDate, true);
      }
    }

    return findRollFromBars(adjustedDate, data1, data2);
  }

  /**
   * Returns null if either list is empty. Each contract is looked up on the day of time and then,
   * independently, up to 5 earlier calendar days: a missing Monday tries Sunday, Saturday and
   * Friday. The two closes may therefore come from different days.
   */
  private static RollResult findRollFromBars(long time, List<Bar> data1, List<Bar> data2) {
    if (Util.isEmpty(data1)) return null;
    if (Util.isEmpty(data2)) return null;
    Map map1 = new HashMap();
    for (Iterator itr = data1.iterator(); itr.hasNext(); ) {
      Bar bar = (Bar) itr.next();
      map1.put(Util.getStartOfDay(bar.getStartTime(), Util.timeZone), bar);
    }
    Map map2 = new HashMap();
    for (Iterator itr = data2.iterator(); itr.hasNext(); ) {
      Bar bar = (Bar) itr.next();
      map2.put(Util.getStartOfDay(bar.getStartTime(), Util.timeZone), bar);
    }

    long date1 = Util.getStartOfDay(time, Util.timeZone);
    Bar bar1 = (Bar) map1.get(date1);
    int count = 0;
    while (bar1 == null && count < 5) {
      count++;
      date1 = Util.getPreviousDay(date1, Util.timeZone);
      bar1 = (Bar) map1.get(date1);
    }

    long date2 = Util.getStartOfDay(time, Util.timeZone);
    Bar bar2 = (Bar) map2.get(date2);
    count = 0;
    while (bar2 == null && count < 5) {
      count++;
      date2 = Util.getPreviousDay(date2, Util.timeZone);
      bar2 = (Bar) map2.get(date2);
    }

    // If either contract has no bar within the search, the roll keeps its date but carries no
    // price adjustment.
    if (bar1 == null || bar2 == null) {
      return new RollResult(time);
    }

    return new RollResult(time, bar2.getClose() - bar1.getClose(), bar2.getClose() / bar1.getClose());
  }

  /**
   * Removes the roll dates for the underlying instruments.
   */
  static void clearRollDates(MWInstrument instrument) {
    // A null instrument clears every entry in memory only; nothing here rewrites roll_dates.json.
    if (instrument == null) {
      synchronized (rollDatesCache) {
        rollDatesCache.clear();
      }
      return;
    }
    if (instrument.isCustomContinuous()) instrument = instrument.getActiveContract();
    RollDateSeries series = null;
    synchronized ((instrument.getKey() + ":ROLL_DATES").intern()) {
      // Iterates a copy of the keys so the map's monitor is not needed. series is left non-null
      // only when some entry exists under this instrument's prefix.
      for (Iterator itr = new ArrayList<String>(rollDatesCache.keySet()).iterator(); itr.hasNext(); ) {
        String key = (String) itr.next();
        if (key == null || !key.startsWith(instrument.getKey() + ":")) continue;
        series = (RollDateSeries) rollDatesCache.get(key);
        if (series != null) break;
      }
    }
    // Runs outside the block above; removeRollDates takes the same interned lock again.
    removeRollDates(instrument);

    // If roll dates were loaded for this instrument, also remove the roll dates of its contracts
    if (series != null) {
      // Contracts are listed from time 0 up to the instrument's end-of-day expiry. Each contract's
      // own entries are then removed.
      List<RollContract> contracts = SymbolUtil.getContracts(instrument, 0, instrument.getExpiryEOD());
      for (RollContract rc : contracts) {
        removeRollDates(rc.getInstrument());
      }
    }
  }

  /**
   * The prefix includes the colon, so clearing "ES" removes "ES:..." keys but not "ESX:..." keys.
   * The key list is copied before removal so removing entries cannot disturb the iteration.
   */
  private static void removeRollDates(MWInstrument instrument) {
    if (instrument.isCustomContinuous()) instrument = instrument.getActiveContract();
    synchronized ((instrument.getKey() + ":ROLL_DATES").intern()) {
      for (String key : new ArrayList<String>(rollDatesCache.keySet())) {
        if (key.startsWith(instrument.getKey() + ":")) rollDatesCache.remove(key);
      }
    }
  }

}
