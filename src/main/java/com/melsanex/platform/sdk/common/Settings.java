/*
 * Reads a study's inputs from the inherited values map. It picks out the inputs whose values are
 * bar sizes or instruments by their runtime type.
 */
package com.melsanex.platform.sdk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The settings of a study: its inputs, among them the bar sizes and instruments it reads. */
public class Settings extends SettingsBase
{
  /** The keys of the inputs that are bar sizes */
  public Collection<String> getBarSizes() { return keysOf(BarSize.class); }
  /**
   * Null both when the key is absent and when its value is of another type.
   */
  public BarSize getBarSize(String key) { return values.get(key) instanceof BarSize b ? b : null; }

  /** The keys of the inputs that are instruments */
  public Collection<String> getInstruments() { return keysOf(Instrument.class); }
  public Instrument getInstrument(String key) { return values.get(key) instanceof Instrument i ? i : null; }

  public Collection<String> getInputs() { return values.keySet(); }
  public Object getInput(String key) { return get(key); }

  private List<String> keysOf(Class<?> type)
  {
    List<String> keys = new ArrayList<>();
    // isInstance also accepts subtypes; the keys come back in the map's order, in a new list on
    // each call.
    for (var e : values.entrySet()) if (type.isInstance(e.getValue())) keys.add(e.getKey());
    return keys;
  }
}
