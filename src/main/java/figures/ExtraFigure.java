/*
 * A base for FigureBase figures on a DrawableArea that adds only a constructor to its parent.
 */
package figures;

import com.melsanex.platform.ui.draw2.graph.DrawableArea;

import app.ui.FigureBase;

/** A figure the price pane shows besides the analysis' own figures; clearExtras removes them all. */
public abstract class ExtraFigure extends FigureBase
{
  protected ExtraFigure(DrawableArea area)
  {
    super(area);
  }
}
