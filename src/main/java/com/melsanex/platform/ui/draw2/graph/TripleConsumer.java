/*
 * A callback that takes three arguments and returns nothing.
 */
package com.melsanex.platform.ui.draw2.graph;

public interface TripleConsumer<U,V,W> {
    void accept(U u, V v, W w);
}
