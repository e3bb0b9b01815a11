/*
 * Callbacks that TradingCalendar fires to every registered listener when a service connects or
 * disconnects.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.service.srvc.Service;

/** Told when a service connects or loses its connection. */
public interface ConnectionListener
{
  void connected(Service srvc);
  void disconnected(Service srvc, String reason);
}
