/*
 * Immutable message that is built once and passed to each pane; every field is set in the
 * constructor and only read afterwards. The bar list is kept as passed rather than copied, so the
 * event reflects later changes to that list.
 */
package app.bars;

import com.melsanex.platform.common.Enums.DataOp;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

/**
 * Tells the panes of a chart about the bars of one request: what happened (loaded, new bar, the
 * visible window moved), the bars, and the indexes of the first and last visible bar in them.
 */
public class UserEvent
{
  private final DataOp op;
  private final boolean primary;
  private final List<Bar> bars;
  private final MWInstrument instrument;
  private final BarSize barSize;
  /**
   * Inclusive indexes into bars: with 100 bars and the last 20 visible, they are 80 and 99.
   */
  private final int startIndex, endIndex;

  public UserEvent(DataOp op, boolean primary, List bars, MWInstrument instrument, BarSize barSize, int startIndex, int endIndex)
  {
    this.op = op;
    this.primary = primary;
    this.bars = bars;
    this.instrument = instrument;
    this.barSize = barSize;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public DataOp getDataOperation() { return op; }
  /** Are these the bars of the chart's primary request */
  public boolean isPrimary() { return primary; }
  public List<Bar> getBars() { return bars; }
  public MWInstrument getInstrument() { return instrument; }
  public BarSize getBarSize() { return barSize; }
  public int getStartIndex() { return startIndex; }
  public int getEndIndex() { return endIndex; }
}
