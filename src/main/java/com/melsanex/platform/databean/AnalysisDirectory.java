/*
 * Maps each titled analysis to one file under the working folder and keeps the analysis' file
 * fields in step: write, load and rename set the held file, and write and load refresh its
 * timestamp.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.MWException;
import com.melsanex.common.Tasks;
import com.melsanex.common.Util;

import java.io.File;

/** Stores analyses as JSON files: analyses/<instrument>/<name>.json under the working folder. */
public class AnalysisDirectory
{
  public static File fileOf(MWInstrument inst, String name)
  {
    // For instrument key X and name Daily this gives <working folder>/analyses/X/Daily.json; the
    // name is used as it stands.
    return new File(new File(new File(Workspace.getWorkingDir(), "analyses"), inst.getKey()), name + ".json");
  }

  public static void write(Analysis analysis, boolean async)
  {
    write(analysis, async, false);
  }

  /**
   * Writes the data of a titled analysis, on the task thread when async. The file is left as it is
   * when it already holds the same text, unless force is set.
   */
  public static void write(Analysis analysis, boolean async, boolean force)
  {
    if (analysis.isUntitled()) return;
    if (async)
    {
      // The task reruns this method with async false, so the steps below run on the task thread.
      Tasks.runLater(() -> write(analysis, false, force));
      return;
    }
    File f = fileOf(analysis.getInstrument(), analysis.getName());
    // Null data is written as an empty file.
    String data = analysis.getData() == null ? "" : analysis.getData();
    // Returning here leaves the file's modification time, and the analysis' held file and
    // timestamp, as they were.
    if (!force && data.equals(Util.readFile(f))) return;
    analysis.writeInProgress = true;
    try
    {
      Util.writeFile(f, data);
    }
    finally
    {
      analysis.writeInProgress = false;
    }
    // These steps run only after writeFile returns; if it throws, the held file and timestamp stay
    // unchanged.
    analysis.setSrcFile(f);
    analysis.updateTimestamp();
  }

  /** The stored analysis, or null when there is none */
  public static Analysis load(MWInstrument inst, String name)
  {
    File f = fileOf(inst, name);
    String data = Util.readFile(f);
    // A null read means there is no stored analysis.
    if (data == null) return null;
    Analysis analysis = new Analysis(name, inst);
    analysis.setData(data);
    analysis.setSrcFile(f);
    analysis.updateTimestamp();
    return analysis;
  }

  /** Moves the analysis' file to the new name; the caller renames the analysis itself */
  public static void rename(Analysis analysis, String newName) throws MWException
  {
    if (Util.isBlank(newName)) throw new MWException("An analysis needs a name");
    File to = fileOf(analysis.getInstrument(), newName);
    // The checks on the new name come first, so they apply even to an untitled analysis, which
    // then has no file to move.
    if (to.exists()) throw new MWException("An analysis named " + newName + " exists already");
    if (analysis.isUntitled()) return;
    File from = fileOf(analysis.getInstrument(), analysis.getName());
    // With no file under the old name there is nothing to move, and the held file stays as it was.
    if (!from.exists()) return;
    if (!from.renameTo(to)) throw new MWException("Cannot rename " + from + " to " + to);
    analysis.setSrcFile(to);
  }

  public static void delete(Analysis analysis)
  {
    if (!analysis.isUntitled()) fileOf(analysis.getInstrument(), analysis.getName()).delete();
    // The held file is cleared even for an untitled analysis.
    analysis.clearSrcFile();
  }
}
