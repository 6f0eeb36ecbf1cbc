/*
 * Device kinds that the DeviceVersion subclasses in this package tag themselves with.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

public enum DeviceType
{
  AGENT,
  KKT,
  COMPROXY,
  WIFI_MODULE
}
