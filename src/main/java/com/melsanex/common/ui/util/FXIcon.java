package com.melsanex.common.ui.util;

/** A vector icon, drawn at the origin into a box of the given width and height. */
public interface FXIcon
{
  /** size is the icon's design size; the drawing is scaled from it to fit w by h */
  void draw(FXGraphics2D g, double w, double h, int size);
}
