/*
 * Read-only view of what a builder needs for one series: the instrument, bar size, which tick
 * price to read, session mode, order-flow settings and box size.
 */
package app.bar.builder;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.BarConfig;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

public interface BarContext {
  public boolean isExtendedHours();
  public MWInstrument getInstrument();
  public BarSize getBarSize();
  public long getTime();
  public BarData getBarData();
  public BarType getBarType();
  public BarConfig getOfaSettings();
  public float getBoxSize();
}
