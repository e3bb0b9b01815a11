/*
 * Declares one operation: setting a range from a minimum and a maximum.
 */
package com.melsanex.platform.ui.draw2.graph;

public interface ScaleRange {
	public void setRange(double min, double max);
}
