/*
 * WIFI_MODULE device version taking project and product from UpdateProduct.WIFI_FIRMWARE and the
 * version from the caller.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

public class WiFiModuleVersion extends DeviceVersion
{
  public WiFiModuleVersion(Version version)
  {
    super(DeviceType.WIFI_MODULE, UpdateProduct.WIFI_FIRMWARE.getProject(), UpdateProduct.WIFI_FIRMWARE.getProduct(), version, true);
  }

}
