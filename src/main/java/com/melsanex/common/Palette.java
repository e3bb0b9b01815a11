/*
 * Shared constant colors that parts of the interface refer to by name.
 */
package com.melsanex.common;

import java.awt.Color;

/** Named colors of the user interface. */
public class Palette
{
  public static final Color LIGHT_BLUE = new Color(102, 178, 255);
}
