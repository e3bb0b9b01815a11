package com.melsanex.platform.ui.draw2.graph;

class TimeLabel implements Comparable {
	long time;
	int centerX, left, right;
	int width;
	String text;

	public TimeLabel(long time, String text, int centerX, int width, TimeAxis2 axis) {
		this.time = time;
		this.centerX = centerX;
		this.text = text;
		this.width = width;
		int spacing = axis.settings.getAxisSpacing();
		// The text box is widened by half the axis spacing on each side. For example, centerX 100,
		// width 40 and spacing 10 give l=80, r=120, left=75 and right=125.
		int l = centerX - width / 2, r = l + width;
		left = l - spacing / 2;
		right = r + spacing / 2;
	}

	public void updatePosition(TimeAxis2 axis) {
		// Only the x position is recomputed from the time; the text and width stay as built.
		centerX = (int) axis.pixelForTime(time);
		int spacing = axis.settings.getAxisSpacing();
		int l = centerX - width / 2, r = l + width;
		left = l - spacing / 2;
		right = r + spacing / 2;
	}

	/**
	 * NOTE: If the passed in TimeLabel is null the comparison will always be 1 which means the passed in TimeLabel will always go first
	 *
	 * @return -1 if other.time > time, 0 if they are the same, and 1 if other.time < time
	 */
	public int compareTime(TimeLabel other) {
		if(other == null) return 1;
		if (other.time > time) return -1;
		if (other.time < time) return 1;
		return 0; //other.time == time
	}

	@Override
	public int compareTo(Object arg0) {
		// Any argument that is not a TimeLabel throws ClassCastException.
		return compareTime((TimeLabel) arg0);
	}

}
