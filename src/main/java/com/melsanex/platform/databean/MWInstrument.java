package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.Instrument;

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

  private static Map<String, MWInstrument> instruments;

  private final String symbol;
  private final String description;
  private final String type;
  private final double minTick;
  private final double pointSize;
  private final TradingHours tradingHours;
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

  private static void register(MWInstrument inst)
  {
    instruments.put(inst.getKey(), inst);
    for (MWInstrument c : inst.contracts) register(c);
  }

  static MWInstrument fromJSON(JSONObject o, MWInstrument parent)
  {
    JSONObject h = o.optJSONObject("hours");
    TradingHours hours = parent!=null ? parent.tradingHours : new TradingHours(TimeZone.getTimeZone(o.getString("timeZone")),
      LocalTime.parse(h.getString("start")), LocalTime.parse(h.getString("end")),
      h.has("rthStart") ? LocalTime.parse(h.getString("rthStart")) : null, h.has("rthEnd") ? LocalTime.parse(h.getString("rthEnd")) : null);
    MWInstrument inst = parent!=null
      ? new MWInstrument(o.getString("symbol"), parent.description, TYPE_FUTURE, parent.minTick, parent.pointSize, hours, parent.bidAskHistory, parent.continuesFromClose)
      : new MWInstrument(o.getString("symbol"), o.optString("description", o.getString("symbol")), o.optString("type", "STOCK"),
        o.getDouble("minTick"), o.optDouble("pointValue", 1), hours, o.optBoolean("bidAskHistory"), o.optBoolean("continuesFromClose"));
    if (o.has("expiry")) inst.expiryDate = LocalDate.parse(o.getString("expiry"));
    inst.underlying = parent;
    JSONArray cs = o.optJSONArray("contracts");
    for (int i = 0; cs!=null && i < cs.length(); i++) inst.contracts.add(fromJSON(cs.getJSONObject(i), inst));
    return inst;
  }

  public String getKey() { return symbol; }
  public String getSymbol() { return symbol; }
  public String getSymbolDisplay() { return symbol; }
  public String getDescription() { return description; }
  public String getTitle() { return symbol + " - " + description; }
  public String getType() { return type; }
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

  /** The price rounded to the nearest tick */
  public double round(double price)
  {
    if (minTick<=0) return price;
    return Math.round(price/minTick)*minTick;
  }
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
}
