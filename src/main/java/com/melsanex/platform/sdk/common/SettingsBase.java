/*
 * Keeps named values in insertion order. It gives typed reads with defaults, and a clone whose map
 * is separate from the original's.
 */
package com.melsanex.platform.sdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named setting values of a figure. */
public class SettingsBase implements Cloneable
{
  protected Map<String, Object> values = new LinkedHashMap<>();

  /** The setting's value; null when it is not set */
  public Object get(String key)
  {
    return values.get(key);
  }

  /** The yes-or-no setting; def when it is not set */
  public boolean is(String key, boolean def)
  {
    return values.get(key) instanceof Boolean b ? b : def;
  }

  /** A copy with its own values */
  @Override
  public SettingsBase clone()
  {
    try
    {
      SettingsBase s = (SettingsBase)super.clone();
      // super.clone would share the map; a new map lets each copy add or remove keys on its own,
      // while the values in it stay shared.
      s.values = new LinkedHashMap<>(values);
      return s;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
