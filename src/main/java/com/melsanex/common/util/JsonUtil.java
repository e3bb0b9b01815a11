/*
 * Turns JSON text into plain Maps and Lists through org.json, and writes such values back; isJson
 * simply tries parse and reports whether it failed.
 */
package com.melsanex.common.util;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON text to plain maps and lists, and back. */
public class JsonUtil
{
  /** Does the text hold one JSON object or array */
  public static boolean isJson(String text)
  {
    try
    {
      parse(text);
      return true;
    }
    catch (JSONException | ClassCastException e)
    {
      return false;
    }
  }

  /** A Map for an object, a List for an array */
  public static Object parse(String text)
  {
    // Surrounding whitespace is trimmed, and only the first value is read.
    Object o = new JSONTokener(text.trim()).nextValue();
    if (o instanceof JSONObject obj) return obj.toMap();
    return ((JSONArray)o).toList();
  }

  public static String toJson(Object value)
  {
    if (value instanceof Map map) return new JSONObject(map).toString();
    // Anything that is not a Map is handed to JSONArray, so it must be something JSONArray
    // accepts, such as an array or a collection.
    return new JSONArray(value).toString();
  }
}
