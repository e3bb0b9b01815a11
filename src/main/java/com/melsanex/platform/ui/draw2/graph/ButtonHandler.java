/*
 * The callback that a GraphButton runs on mouse release.
 */
package com.melsanex.platform.ui.draw2.graph;

import javafx.scene.input.MouseEvent;

/** The action of a GraphButton, run when the mouse is released over it. */
public interface ButtonHandler
{
  void onReleased(MouseEvent ev);
}
