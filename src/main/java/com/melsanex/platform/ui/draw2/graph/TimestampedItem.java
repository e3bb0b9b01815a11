package com.melsanex.platform.ui.draw2.graph;

import lines.ChartItem;

/**
 * Natural order is ascending by time. Items with equal times compare as 0, so a sort leaves their
 * relative order to the sort used.
 */
class TimestampedItem implements Comparable {
	ChartItem item;
	int index;
	long time;

	TimestampedItem(ChartItem item, int index, long time) {
		this.item = item;
		this.index = index;
		this.time = time;
	}

	/**
	 * NOTE: If the passed in TimestampedItem is null the comparison will always be 1 which means the passed in TimestampedItem will always go first
	 *
	 * @return -1 if other.time > time, 0 if they are the same, and 1 if other.time < time
	 */
	public int compareTime(TimestampedItem other) {
		if(other == null) return 1;
		if (other.time > time) return -1;
		if (other.time < time) return 1;
		return 0; //other.time == time
	}

	@Override
	public int compareTo(Object arg0) {
		// Any argument that is not a TimestampedItem throws ClassCastException.
		return compareTime((TimestampedItem) arg0);
	}

}
