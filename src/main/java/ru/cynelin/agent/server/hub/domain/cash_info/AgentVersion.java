/*
 * Version entry for the agent itself, typed AGENT, taking project and product from
 * UpdateProduct.AGENT and the version from AgentServiceVersion.VERSION.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.server.update.UpdateProduct;

public class AgentVersion extends DeviceVersion
{
  public AgentVersion()
  {
    super(DeviceType.AGENT, UpdateProduct.AGENT.getProject(), UpdateProduct.AGENT.getProduct(), AgentServiceVersion.VERSION, true);
  }

}
