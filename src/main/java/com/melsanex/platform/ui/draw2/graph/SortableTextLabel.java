/*
 * A numeric value with its text layout built once, whose height is cached. Labels sort by value
 * through Double.compare.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.platform.common.TextBlockFactory;
import com.melsanex.platform.sdk.common.TextStyle;

import text.TextBlock;

class SortableTextLabel implements Comparable {
  double value;
  double height;
  String text;
    TextBlock layout;

  SortableTextLabel(double value, String text, TextStyle style) {
    this.value = value;
    this.text = text;
      layout = TextBlockFactory.create(text, style);
    this.height = layout.getHeight();
  }

  /**
   * @return negative if value < other.value, 0 if they are the same, and positive if value > other.value
   */
  public int compareValue(SortableTextLabel other) {
    // Double.compare orders NaN after all other values and -0.0 before 0.0.
    return Double.compare(value, other.value);
  }

  @Override
  public int compareTo(Object arg0) {
    // An argument that is not a SortableTextLabel throws ClassCastException here.
    return compareValue((SortableTextLabel) arg0);
  }

}
