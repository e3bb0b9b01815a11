/*
 * A price bar item whose open comes from the caller rather than from the bar.
 */
package figures;

import com.melsanex.platform.ui.draw2.graph.Graph;

import app.ui.CandleBarItem;
import bars.DataBar;

/** A price bar drawn as an OHLC or HLC bar whose open tick sits at the given open. */
public class OhlcBarItem extends CandleBarItem
{
  private final double open;

  public OhlcBarItem(Graph graph, DataBar bar, double open, double x)
  {
    super(graph, bar.getBar(), null, x);
    this.open = open;
    // Runs after open is assigned; a getOpen call made inside CandleBarItem's constructor would
    // still see 0.0.
    update();
  }

  @Override
  public double getOpen() { return open; }
}
