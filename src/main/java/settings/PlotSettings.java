/*
 * Mutable pixel margins, both zero until set.
 */
package settings;

/** The settings of one plot of a study: the space kept free above and below it, in pixels. */
public class PlotSettings
{
  /**
   * The setters accept any int, negative values included, without a check.
   */
  private int topMargin = 0;
  private int bottomMargin = 0;

  public int getTopMargin() { return topMargin; }
  public void setTopMargin(int topMargin) { this.topMargin = topMargin; }
  public int getBottomMargin() { return bottomMargin; }
  public void setBottomMargin(int bottomMargin) { this.bottomMargin = bottomMargin; }
}
