/*
 * Immutable pairing of a font with a switch that says whether it applies.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Font;

/** A font setting: a font that is used only when enabled. */
public class FontInfo
{
  private final Font font;
  private final boolean enabled;

  public FontInfo(Font font, boolean enabled)
  {
    this.font = font;
    this.enabled = enabled;
  }

  public boolean isEnabled() { return enabled; }
  public Font getFont() { return font; }
}
