/*
 * Bar that builders grow from ticks, clone, and flag complete when done.
 */
package app.bar;

import com.melsanex.platform.sdk.common.Bar;

/** A bar that a bar builder makes and extends from ticks: it can be copied and marked complete. */
public interface BuiltBar extends Bar, Cloneable
{
  void setComplete(boolean complete);
}
