/*
 * Exposes only the start time by which a bar in the chain is placed.
 */
package bars;

/** A bar in a linked chain of bars. */
public interface Candle
{
  long getStartTime();
}
