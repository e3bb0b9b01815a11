package com.melsanex.platform.common;

/** The program-wide objects that the charts reach. */
public class Globals
{
  /** The user's preferences; the same object as AppContext.getPreferences() */
  public static AppContext.Preferences getPreferences() { return AppContext.getPreferences(); }
}
