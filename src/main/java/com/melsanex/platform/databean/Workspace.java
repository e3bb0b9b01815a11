/*
 * Resolves the working folder anew on each call. It uses the melsanex.workdir property when that
 * is set, and otherwise a melsanex folder under the user's home; getWorkspaceDir returns the same
 * folder.
 */
package com.melsanex.platform.databean;

import java.io.File;

/**
 * The working folder of the program: analyses, historical data, settings files and the data feed's
 * folder live under it. The system property "melsanex.workdir" sets it.
 */
public class Workspace
{
  public static File getWorkingDir()
  {
    return new File(System.getProperty("melsanex.workdir", System.getProperty("user.home") + File.separator + "melsanex"));
  }

  public static File getWorkspaceDir() { return getWorkingDir(); }
}
