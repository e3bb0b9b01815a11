package com.melsanex.platform.ui.draw2.graph;

/** The data a chart shows. */
public interface DataModel
{
  /** A series of the chart, such as the one the user selected */
  interface Series {}
}
