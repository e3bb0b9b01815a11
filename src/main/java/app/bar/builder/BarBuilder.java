package app.bar.builder;

import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.Tick;

/**
 * Interface for classes which can build bars from ticks.
 */
public interface BarBuilder {
  /**
   * Incorporates tick into the current bar and possibly completes current bar and starts new one.
   * Additional bars may be returned. 
   * 
   * @return null if no new bar was started, otherwise array containing at least one bar
   */
  public Bar[] build(Tick tick, Bar bar, BarContext ctx);  
}
