/*
 * An immutable description of a time-axis overlay, with an optional time where null means the
 * overlay keeps its current time.
 */
package com.melsanex.platform.ui.draw.component.graph;

import style.OverlayStyle;

/** Describes an overlay of the time axis: its name, style and time (null to leave it where it is). */
public class AxisOverlayDescriptor
{
  private final String name;
  private final OverlayStyle style;
  private final Long time;

  public AxisOverlayDescriptor(String name, OverlayStyle style, Long time)
  {
    this.name = name;
    this.style = style;
    this.time = time;
  }

  public String getName() { return name; }
  public OverlayStyle getStyle() { return style; }
  public Long getTime() { return time; }
}
