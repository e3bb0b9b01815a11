/*
 * Immutable key of a time span and a color with a hash computed once. equals compares both times
 * exactly and the colors through Util.isEqual.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;

import java.awt.Color;

public class TimeColorKey {
	private final long startTime;
	private final long endTime;
	private final Color color;
	private final int keyHash;

	public TimeColorKey(long startTime, long endTime, Color color) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.color = color;
		// Keys built from the same three values give the same string and so the same hash.
		this.keyHash = (startTime+":"+endTime+":"+color).hashCode();
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Color getColor() {
		return color;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (this == other) return true;
		try {
			final TimeColorKey colorKey = (TimeColorKey) other;
			return startTime == colorKey.startTime && endTime == colorKey.endTime && Util.isEqual(color, colorKey.color);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return keyHash;
	}

}
