/*
 * Immutable pair of x and y values, together with a pixel index.
 */
package com.melsanex.platform.ui.draw2.graph;

class ValuePoint {
  final double valueX, valueY;
  final int pixelIndex;

  ValuePoint(double valueX, double valueY, int pixelIndex) {
    this.valueX = valueX;
    this.valueY = valueY;
    this.pixelIndex = pixelIndex;
  }
}
