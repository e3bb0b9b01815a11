/*
 * Immutable reference to a stored analysis by instrument and name, without its data; these are the
 * two values AnalysisDirectory.load takes.
 */
package com.melsanex.platform.databean;

/** Names a stored analysis: its instrument and name. */
public class AnalysisInfo
{
  private final MWInstrument instrument;
  private final String name;

  public AnalysisInfo(MWInstrument instrument, String name)
  {
    this.instrument = instrument;
    this.name = name;
  }

  public MWInstrument getInstrument() { return instrument; }
  public String getName() { return name; }
}
