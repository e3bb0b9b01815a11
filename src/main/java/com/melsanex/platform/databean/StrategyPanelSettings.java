package com.melsanex.platform.databean;

/** The settings of the panel a study shows in; a study starts with the defaults. */
public class StrategyPanelSettings
{
}
