/*
 * Version entry for a COMPROXY device; project and product come from UpdateProduct.COMPROXY, while
 * the caller supplies the version.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

public class ComProxyVersion extends DeviceVersion
{
  public ComProxyVersion(Version version)
  {
    super(DeviceType.COMPROXY, UpdateProduct.COMPROXY.getProject(), UpdateProduct.COMPROXY.getProduct(), version, true);
  }
}
