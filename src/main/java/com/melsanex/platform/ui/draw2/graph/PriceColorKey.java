/*
 * Immutable key of a price range and a color with a hash computed once. equals compares both
 * prices with == and the colors through Util.isEqual.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;

import java.awt.Color;

public class PriceColorKey {
	private final double minPrice;
	private final double maxPrice;
	private final Color color;
	private final int keyHash;

	public PriceColorKey(double minPrice, double maxPrice, Color color) {
		this.minPrice = minPrice;
		this.maxPrice = maxPrice;
		this.color = color;
		// Keys built from the same three values produce the same string and so the same hash.
		this.keyHash = (minPrice+":"+maxPrice+":"+color).hashCode();
	}

	public double getMinPrice() {
		return minPrice;
	}

	public double getMaxPrice() {
		return maxPrice;
	}

	public Color getColor() {
		return color;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (this == other) return true;
		try {
			final PriceColorKey colorKey = (PriceColorKey) other;
			return minPrice == colorKey.minPrice && maxPrice == colorKey.maxPrice && Util.isEqual(color, colorKey.color);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return keyHash;
	}

}
