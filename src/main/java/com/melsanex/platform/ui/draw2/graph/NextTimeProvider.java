/*
 * Each call maps a time to the next one in its series, with -1 marking the end.
 */
package com.melsanex.platform.ui.draw2.graph;

/** Steps from a time to the next time of a series (the next year, month, session ...); -1 ends the series. */
interface NextTimeProvider
{
  long getNextTime(long time);
}
