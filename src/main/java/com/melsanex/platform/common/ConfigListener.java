/*
 * Callback for configuration changes, called with the option that changed.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.common.Enums.ConfigOption;

/** Told when a part of the configuration changes. */
public interface ConfigListener
{
  void updated(ConfigOption option);
}
