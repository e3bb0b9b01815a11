/*
 * Lets a class write its own JSON through a fresh plain JSONWriter on each call, so no subclass's
 * value() is used.
 */
package com.melsanex.common.util;

/** JSON writing for classes that save themselves: the pieces of a JSONWriter. */
public interface JsonSupport
{
  default String jsonObject(String[] fields) { return new JSONWriter().object(fields); }
  default String jsonField(String name, Object value) { return new JSONWriter().objectField(name, value); }
}
