package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.agents.AgentType;

/**
 * Payment agent type as the hub knows it.
 */
public class HubAgent
{
  private AgentType type;

  public HubAgent()
  {
  }

  public HubAgent(AgentType type)
  {
    this.type = type;
  }

  public AgentType getType()
  {
    return type;
  }

  /**
   * One entry for each available agent mode of the set; other modes are left out.
   */
  public static Set<HubAgent> fromWorkModes(Set<WorkMode> workModes)
  {
    return WorkMode.toAvailableAgents(workModes)
        .map(w -> new HubAgent(w.getAgentType()))
        .collect(Collectors.toSet());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return type == ((HubAgent) o).type;
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(type);
  }
}
