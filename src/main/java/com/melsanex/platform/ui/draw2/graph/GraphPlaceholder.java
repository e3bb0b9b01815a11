/*
 * Empty class with no fields or methods, holding no state.
 */
package com.melsanex.platform.ui.draw2.graph;

public class GraphPlaceholder {
}
