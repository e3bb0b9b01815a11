/*
 * Looks up user interface texts in a fixed, immutable map; an unknown key such as "SAVE" comes
 * back unchanged as its own text.
 */
package com.melsanex.platform.common;

import java.util.Map;

/** The texts the user interface shows, by key. */
public class Resources
{
  private static final Map<String, String> strings = Map.of("UNTITLED", "Untitled");

  /** The text of the key; the key itself when there is none */
  public static String getString(String key)
  {
    return strings.getOrDefault(key, key);
  }
}
