package com.melsanex.platform.common;

/** Defaults of new studies, from settings.json. */
public class PlatformDefaults
{
  /** Do studies update with each tick rather than at each bar's close */
  public static boolean isRealTime() { return AppSettings.is("studyRealTime", true); }
  /** Do study panes scale to the visible values */
  public static boolean isAutoScale() { return AppSettings.is("studyAutoScale", true); }
}
