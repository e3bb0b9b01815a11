package style;

import com.melsanex.platform.sdk.common.TextStyle;

import fonts.Fonts;

/** Text styles of the chart, in the fonts of fonts.Fonts. */
public class Styles
{
  /** Labels drawn inside the chart, such as a study pane's name */
  public static TextStyle getLabelStyle() { return new TextStyle(Fonts.getLabelFont()); }
}
