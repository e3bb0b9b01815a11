/*
 * Extends the SDK Plot with a settings key and a per-bar value function that getValue applies. The
 * overlay fields start as a full, non-overlaid plot until the setters change them.
 */
package plots;

import com.melsanex.platform.common.Enums.OverlayPosition;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.study.Plot;

import settings.PlotSettings;

import java.util.function.ToDoubleFunction;

/**
 * A plot of a study: the value it computes from each bar, and whether and where it is laid over the
 * price pane instead of a pane of its own.
 */
public class StudyPlot extends Plot
{
  private final String key;
  private final ToDoubleFunction<Bar> value;
  private OverlayPosition overlayPosition = OverlayPosition.FULL;
  private boolean overlay = false;

  public StudyPlot(String key, PlotSettings settings, Number minTick, boolean formatMK, ToDoubleFunction<Bar> value)
  {
    // Settings, min tick and formatMK go to Plot; this class keeps only the key and the function.
    super(settings, minTick, formatMK);
    this.key = key;
    this.value = value;
  }

  /** The key of the plot's settings in its study */
  public String getKey() { return key; }

  /**
   * The function is evaluated on every call with no caching, so a bar whose fields have changed
   * yields the new value.
   */
  public double getValue(Bar bar) { return value.applyAsDouble(bar); }

  public void setOverlayPosition(OverlayPosition overlayPosition) { this.overlayPosition = overlayPosition; }
  public void setOverlay(boolean overlay) { this.overlay = overlay; }
}
