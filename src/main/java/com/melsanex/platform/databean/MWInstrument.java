/*
 * Loads the instrument definitions once into a symbol-keyed registry and answers what the platform
 * asks of an instrument: tick rounding and formatting, session times, expiry and the active
 * futures contract. all() parses the JSON resource on its first call; fromJSON builds each
 * definition and, recursively, its contracts, which take most of their settings from their future
 * and link back to it through underlying. Session and calendar questions go to the TradingHours
 * object, so replacing it through setTradingHoursID changes every time answer of that instrument.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.service.TradingCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instrument of the platform: symbol, tick size, point value, time zone and trading hours. The
 * definitions ship as the resource instruments.json; a future lists its contracts with their expiries,
 * and each contract is an instrument of its own.
 */
public class MWInstrument implements Instrument
{
  public static final String TYPE_FUTURE = "FUTURE";

  /**
   * Null until the first all() call; then filled in definition order, each future followed
   * directly by its contracts.
   */
  private static Map<String, MWInstrument> instruments;

  private final String symbol;
  private final String description;
  private final String type;
  private final double minTick;
  /** The price distance of one point, the unit of point-based bar sizes */
  private final double pointSize;
  /** The money value of one point */
  private double pointValue;
  private TradingHours tradingHours;
  private final boolean bidAskHistory;
  private final boolean continuesFromClose;
  private LocalDate expiryDate;
  private MWInstrument underlying;
  private final List<MWInstrument> contracts = new ArrayList<>();

  public MWInstrument(String symbol, String description, String type, double minTick, double pointSize, TradingHours tradingHours,
    boolean bidAskHistory, boolean continuesFromClose)
  {
    this.symbol = symbol;
    this.description = description;
    this.type = type;
    this.minTick = minTick;
    this.pointSize = pointSize;
    this.tradingHours = tradingHours;
    this.bidAskHistory = bidAskHistory;
    this.continuesFromClose = continuesFromClose;
  }

  /** The instrument with the given key (its symbol), or null */
  public static MWInstrument get(String key) { return all().get(key); }

  /**
   * Runs under the class lock, so concurrent first calls parse the resource once; later calls
   * return the same map. An IOException while reading becomes an IllegalStateException.
   */
  public static synchronized Map<String, MWInstrument> all()
  {
    if (instruments==null)
    {
      instruments = new LinkedHashMap<>();
      try (InputStream in = MWInstrument.class.getResourceAsStream("/instruments.json")) {
        JSONArray arr = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("instruments");
        for (int i = 0; i < arr.length(); i++) register(fromJSON(arr.getJSONObject(i), null));
      } catch (IOException e) {
        throw new IllegalStateException("cannot read instruments.json", e);
      }
    }
    return instruments;
  }

  /**
   * Registers depth first, so a future is keyed before its contracts; a repeated symbol replaces
   * the earlier entry under that key.
   */
  private static void register(MWInstrument inst)
  {
    instruments.put(inst.getKey(), inst);
    for (MWInstrument c : inst.contracts) register(c);
  }

  /**
   * parent is null for a top-level entry and the owning future for a contract. A top-level entry
   * defaults description to the symbol, type to STOCK, pointSize and pointValue to 1 and both
   * flags to false. A contract reads only symbol, expiry, roll and contracts from its own object,
   * takes the rest from the parent and is always typed FUTURE.
   */
  static MWInstrument fromJSON(JSONObject o, MWInstrument parent)
  {
    JSONObject h = o.optJSONObject("hours");
    // A contract shares its future's TradingHours object, so hours are parsed only for top-level
    // entries; rthStart and rthEnd may be left out.
    TradingHours hours = parent!=null ? parent.tradingHours : new TradingHours(TimeZone.getTimeZone(o.getString("timeZone")),
      LocalTime.parse(h.getString("start")), LocalTime.parse(h.getString("end")),
      h.has("rthStart") ? LocalTime.parse(h.getString("rthStart")) : null, h.has("rthEnd") ? LocalTime.parse(h.getString("rthEnd")) : null);
    MWInstrument inst = parent!=null
      ? new MWInstrument(o.getString("symbol"), parent.description, TYPE_FUTURE, parent.minTick, parent.pointSize, hours, parent.bidAskHistory, parent.continuesFromClose)
      : new MWInstrument(o.getString("symbol"), o.optString("description", o.getString("symbol")), o.optString("type", "STOCK"),
        o.getDouble("minTick"), o.optDouble("pointSize", 1), hours, o.optBoolean("bidAskHistory"), o.optBoolean("continuesFromClose"));
    inst.pointValue = parent!=null ? parent.pointValue : o.optDouble("pointValue", 1);
    if (o.has("expiry")) inst.expiryDate = LocalDate.parse(o.getString("expiry"));
    // A contract's own roll object wins over the inherited settings; a top-level entry without one
    // has none.
    inst.rollSettings = o.has("roll") ? RollSettings.fromJSON(o.getJSONObject("roll")) : parent!=null ? parent.rollSettings : null;
    inst.underlying = parent;
    JSONArray cs = o.optJSONArray("contracts");
    // Contracts keep the order in which the JSON lists them.
    for (int i = 0; cs!=null && i < cs.length(); i++) inst.contracts.add(fromJSON(cs.getJSONObject(i), inst));
    return inst;
  }

  public String getKey() { return symbol; }
  public String getSymbol() { return symbol; }
  public String getSymbolDisplay() { return symbol; }
  public String getDescription() { return description; }
  public String getTitle() { return symbol + " - " + description; }
  public String getType() { return type; }
  /**
   * Types are compared as exact strings, so a type written in other letter case matches none of
   * these tests.
   */
  public boolean isFuture() { return TYPE_FUTURE.equals(type); }
  public boolean isCash() { return "CASH".equals(type); }
  public boolean isCustom() { return "CUSTOM".equals(type); }
  public boolean hasHistoricalBidAskData() { return bidAskHistory; }
  public boolean isContinuesFromClose() { return continuesFromClose; }
  public MWInstrument getUnderlying() { return underlying; }
  /** The contracts of a future, nearest expiry first */
  public List<MWInstrument> getContracts() { return contracts; }
  public LocalDate getExpiryDate() { return expiryDate; }

  public double getMinTick() { return minTick; }
  public float getMinTickFloat() { return (float)minTick; }
  public double getPointSize() { return pointSize; }
  public double getPointValue() { return pointValue; }

  /** The price rounded to the nearest tick */
  public double round(double price)
  {
    // A non-positive tick returns the price unchanged, which also keeps the division below away
    // from zero.
    if (minTick<=0) return price;
    // Example with a tick of 0.25: 4512.3 is 18049.2 ticks, rounds to 18049 and gives 4512.25.
    return Math.round(price/minTick)*minTick;
  }
  /**
   * Rounds in double precision, then narrows back to float.
   */
  public float round(float price) { return (float)round((double)price); }

  public TradingHours getTradingHours() { return tradingHours; }
  public TimeZone getTimeZone() { return tradingHours.getTimeZone(); }
  public long getStartOfDay(long time, boolean ext) { return tradingHours.getStartOfDay(time, ext); }
  public long getEndOfDay(long time, boolean ext) { return tradingHours.getEndOfDay(time, ext); }
  public long getStartOfNextDay(long time, boolean ext) { return tradingHours.getStartOfNextDay(time, ext); }
  public long getEndOfNextDay(long time, boolean ext) { return tradingHours.getEndOfNextDay(time, ext); }
  public long getStartOfPreviousDay(long time, boolean ext) { return tradingHours.getStartOfPreviousDay(time, ext); }
  public long getEndOfPreviousDay(long time, boolean ext) { return tradingHours.getEndOfPreviousDay(time, ext); }
  public boolean isInsideTradingHours(long time, boolean ext) { return tradingHours.isInsideTradingHours(time, ext); }

  public static Collection<MWInstrument> getInstruments() { return all().values(); }

  @Override
  public String toString() { return symbol; }

  // ---- futures: expiry, contracts and roll

  private RollSettings rollSettings;
  /** Does the instrument back-fill its history; null when not set */
  private Boolean backFill;

  /** The roll settings of a future from its definition, or null */
  public RollSettings getRollSettings() { return rollSettings; }
  /** The roll method of the given settings, or of the instrument's own when none are given */
  public RollMethod getRollMethod(RollSettings rs)
  {
    // Settings passed in take precedence; with none at all the method is NONE, never null.
    if (rs==null) rs = rollSettings;
    return rs==null ? RollMethod.NONE : rs.getRollMethod();
  }

  /** The end of the extended session of the expiry day; 0 when no expiry is known */
  public long getExpiryEOD() { return expiryDate==null ? 0 : tradingHours.sessionEnd(expiryDate, true); }
  /** The last trade: the end of the regular session of the expiry day; 0 when no expiry is known */
  public long getExpiryTime() { return expiryDate==null ? 0 : tradingHours.sessionEnd(expiryDate, false); }
  /** Has the last trade passed */
  public boolean isExpired() { return expiryDate!=null && TradingCalendar.getNow() >= getExpiryTime(); }
  /** Has the expiry day ended */
  public boolean isExpiredStrict() { return expiryDate!=null && TradingCalendar.getNow() > getExpiryEOD(); }

  /** A custom instrument that lists contracts is a continuous series of them */
  public boolean isCustomContinuous() { return isCustom() && !contracts.isEmpty(); }
  /** The first contract (of this future, or of the future of this contract) whose expiry day has not ended */
  public MWInstrument getActiveContract()
  {
    // A contract reads its future's list, so every contract of one future gives the same answer.
    List<MWInstrument> cs = underlying!=null ? underlying.contracts : contracts;
    // The list is walked in stored order, and the first entry whose expiry day has not ended wins;
    // a contract without an expiry never counts as expired and stops the walk.
    for (MWInstrument c : cs) if (!c.isExpiredStrict()) return c;
    // When every contract has ended, the last listed one is returned; an instrument without
    // contracts is its own active contract.
    return cs.isEmpty() ? this : cs.getLast();
  }

  public boolean isBackFillEnabledSet() { return backFill!=null; }
  /**
   * Unset counts as enabled, and only an explicit false turns back-fill off; isBackFillEnabledSet
   * tells an explicit true from that default.
   */
  public boolean isBackFillEnabled() { return !Boolean.FALSE.equals(backFill); }
  public void setBackFillEnabled(boolean b) { backFill = b; }
  /** The trading hours stand for their own id: a contract takes over those of its series */
  public TradingHours getTradingHoursID() { return tradingHours; }
  /**
   * Replaces the hours of this instrument only; contracts built earlier keep the object they took
   * from their future.
   */
  public void setTradingHoursID(TradingHours hours) { tradingHours = hours; }

  private final com.melsanex.common.util.ListenerList<InstrumentListener> listeners = new com.melsanex.common.util.ListenerList<>();

  public void addListener(InstrumentListener l) { listeners.add(l); }
  public void removeListener(InstrumentListener l) { listeners.remove(l); }

  // ---- prices on the axes

  /** The factor prices are shown at (1: as traded) */
  public double getDisplayMultiplier() { return 1; }
  /** The price with the decimals of the tick, e.g. "4512.25" */
  public String formatShort(float price) { return com.melsanex.common.Util.format(round((double)price), com.melsanex.common.Util.getDecimalPlaces(minTick)); }
  /** The price to a tenth of the tick: one decimal more than the tick's */
  public String formatTenth(double price) { return com.melsanex.common.Util.format(roundTenth(price), com.melsanex.common.Util.getDecimalPlaces(minTick) + 1); }
  /** The price rounded to the nearest tenth of a tick */
  public double roundTenth(double price)
  {
    if (minTick<=0) return price;
    // Example with a tick of 0.25: 4512.33 is 180493.2 tenths of a tick, rounds to 180493 and
    // gives 4512.325, which is then rounded to one decimal more than the tick has.
    return com.melsanex.common.Util.round(Math.round(price*10/minTick)*minTick/10, com.melsanex.common.Util.getDecimalPlaces(minTick) + 1);
  }

  // ---- the first sessions of a month and a year

  /** The start of the session of the first trading day of the month that holds the time */
  public long getStartOfMonth(long time, boolean ext) { return startOfFirstDay(tradingHours.getTradingDay(time, ext).withDayOfMonth(1), ext); }
  /** The start of the session of the first trading day of the year that holds the time */
  public long getStartOfYear(long time, boolean ext) { return startOfFirstDay(tradingHours.getTradingDay(time, ext).withDayOfYear(1), ext); }
  /**
   * Walks forward from the first calendar day past weekend days, so a month whose 1st is a
   * Saturday starts with the session of the 3rd. The base is the trading day, not the calendar
   * date, so with overnight hours an evening time on a month's last day already counts toward the
   * next month.
   */
  private long startOfFirstDay(java.time.LocalDate day, boolean ext)
  {
    while (!tradingHours.isTradingDay(day)) day = day.plusDays(1);
    return tradingHours.sessionStart(day, ext);
  }
}
