/*
 * Holds one analysis in memory, together with the file state that AnalysisDirectory keeps on it:
 * the file, its last known modification time, and a flag set while a write runs. The name can
 * change, but the instrument never does.
 */
package com.melsanex.platform.databean;

import java.io.File;

/**
 * A saved chart layout of an instrument: its name and its data (the JSON text of its panes), with
 * the file it is stored in. An analysis without a name is untitled and is never written.
 */
public class Analysis
{
  private String name;
  private final MWInstrument instrument;
  private String data;
  private File srcFile;
  private long srcLastUpdated = 0;
  /**
   * Package-private and volatile: AnalysisDirectory sets it around a write, and other threads read
   * it through isWriteInProgress.
   */
  volatile boolean writeInProgress = false;

  public Analysis(String name, MWInstrument instrument)
  {
    this.name = name;
    this.instrument = instrument;
  }

  /** An untitled analysis */
  public Analysis(MWInstrument instrument)
  {
    this(null, instrument);
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public MWInstrument getInstrument() { return instrument; }
  public String getData() { return data; }
  public void setData(String data) { this.data = data; }
  public boolean isUntitled() { return name == null; }

  /** The key of the analysis among all: instrument and name */
  public String getKey() { return instrument.getKey() + ":" + name; }

  /** Is the analysis' file there but not writable */
  public boolean isReadOnly() { return srcFile != null && srcFile.exists() && !srcFile.canWrite(); }

  public File getSrcFile() { return srcFile; }
  public void setSrcFile(File srcFile) { this.srcFile = srcFile; }
  public void clearSrcFile() { srcFile = null; }

  /** The analysis' file when it now exists at another place than the one held, else null */
  public File checkNewSrcFile()
  {
    if (isUntitled()) return null;
    File f = AnalysisDirectory.fileOf(instrument, name);
    // Null when the analysis is untitled, when no file is at the expected place, or when the held
    // file is already that one.
    return f.exists() && !f.equals(srcFile) ? f : null;
  }

  /** Is the program writing the file right now */
  public boolean isWriteInProgress() { return writeInProgress; }

  /** The modification time of the file the data was last read from or written to */
  public long getSrcLastUpdated() { return srcLastUpdated; }
  public void setSrcLastUpdated(long srcLastUpdated) { this.srcLastUpdated = srcLastUpdated; }

  /** The data now matches the file as it is */
  public void updateTimestamp()
  {
    // Without a file, the current clock time is used, so srcLastUpdated is then the time the data
    // was set rather than a file time.
    srcLastUpdated = srcFile != null ? srcFile.lastModified() : System.currentTimeMillis();
  }

  @Override
  public String toString() { return getKey(); }
}
