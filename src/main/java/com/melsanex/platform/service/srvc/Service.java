/*
 * The name and connection state that connection listeners receive for each service.
 */
package com.melsanex.platform.service.srvc;

/** A service of the platform that connects to the outside, such as the data service. */
public interface Service
{
  String getName();
  boolean isConnected();
}
