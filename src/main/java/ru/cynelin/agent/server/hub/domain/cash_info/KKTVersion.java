/*
 * KKT device version whose project comes from FM16_FIRMWARE but whose product name the caller
 * passes in.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

public class KKTVersion extends DeviceVersion
{
  public KKTVersion(Version version, String product)
  {
    super(DeviceType.KKT, UpdateProduct.FM16_FIRMWARE.getProject(), product, version, true);
  }

}
