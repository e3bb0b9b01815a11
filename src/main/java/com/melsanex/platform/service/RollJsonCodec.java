/*
 * Extends the generic JSON writer so that a RollDateSeries value becomes an object with
 * lastUpdate, forced and an events array, the keys RollDateSeries.fromJSON reads back. Every other
 * value is written by the parent.
 */
package com.melsanex.platform.service;

import com.melsanex.common.util.JSONWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Writes the roll-date cache: a RollDateSeries as its update time, forced flag and events. */
public class RollJsonCodec extends JSONWriter
{
  @Override
  protected String value(Object value)
  {
    // Values of any other type pass to the parent writer unchanged.
    if (!(value instanceof RollDateSeries series)) return super.value(value);
    List<String> events = new ArrayList<>();
    // Works on the copy that getRollDates returns, so the live list is not iterated while another
    // thread adds to it.
    for (RollEvent e : series.getRollDates())
      events.add(object(new String[] { stringField("contract", e.getName()), objectField("date", e.getDate()),
        objectField("diff", e.getDiff()), objectField("ratio", e.getRatio()) }));
    // The events key is quoted by hand and joined to the array text, because array returns a
    // string, not a field.
    return object(new String[] { objectField("lastUpdate", series.getLastUpdate()), objectField("forced", series.isForced()),
      JSONObject.quote("events") + ":" + array(events) });
  }
}
