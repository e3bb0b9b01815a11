/*
 * Holds the chart's fonts as static SansSerif constants, and each getter hands every caller the
 * same Font. The symbol style is the exception: each call builds a new TextStyle in white.
 */
package fonts;

import com.melsanex.platform.sdk.common.TextStyle;

import java.awt.Color;
import java.awt.Font;

/** The fonts of the chart. */
public class Fonts
{
  /**
   * Point sizes are 11 plain for the axis, 12 plain for labels, 12 bold for the watermark, 14 bold
   * for the symbol and 16 bold for the loading note; deriveFont makes other sizes without changing
   * these.
   */
  private static final Font axisFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
  private static final Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  private static final Font symbolFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
  private static final Font loadingFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
  private static final Font watermarkFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);

  /** The labels of the time and price axes */
  public static Font getAxisFont() { return axisFont; }
  /** Labels drawn inside the chart */
  public static Font getLabelFont() { return labelFont; }
  /** The chart's symbol label, in a color the caller picks */
  public static TextStyle getSymbolFont() { return new TextStyle(symbolFont, Color.WHITE); }
  /** The note shown while bars load */
  public static Font getLoadingFont() { return loadingFont; }
  /** The watermark drawn across the chart */
  public static Font getWatermarkFont() { return watermarkFont; }
}
