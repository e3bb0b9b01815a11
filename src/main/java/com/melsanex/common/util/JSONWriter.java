/*
 * Builds JSON text by joining strings: callers write each field with stringField or objectField,
 * then wrap the finished pieces with object or array. Nesting works by passing text that is
 * already written back in.
 */
package com.melsanex.common.util;

import java.util.List;

import org.json.JSONObject;

/**
 * Writes JSON text piece by piece: fields, objects made of written fields, and arrays of written
 * items. A value is written by value(), which subclasses extend for their own types.
 */
public class JSONWriter
{
  public String object(String[] fields) { return "{" + String.join(",", fields) + "}"; }
  /**
   * Items must already be JSON text and are joined as they are, so an empty list gives "[]".
   */
  public String array(List items) { return "[" + String.join(",", items) + "]"; }
  public String stringField(String name, String value) { return JSONObject.quote(name) + ":" + JSONObject.quote(value); }
  /**
   * The value goes through value(), so a subclass's override decides how its own types are
   * written.
   */
  public String objectField(String name, Object value) { return JSONObject.quote(name) + ":" + value(value); }

  /** Numbers, booleans, strings, collections, maps and org.json.JSONString objects as JSON text */
  protected String value(Object value) { return JSONObject.valueToString(value); }
}
