/*
 * Translates between the common WorkMode values and the hub's modes. Nine constants wrap one
 * WorkMode each, while PAY_AGENTS wraps none and stands for whatever WorkMode.toAvailableAgents
 * reports. fromWorkModes folds those agent modes into PAY_AGENTS and maps the rest one by one.
 * toWorkModes drops PAY_AGENTS, so a round trip loses the individual agent modes.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cynelin.agent.common.WorkMode;

public enum HubWorkMode
{
  CIPHER(WorkMode.CIPHER),
  AUTONOMIC(WorkMode.AUTONOMIC),
  AUTOMATIC(WorkMode.AUTOMATIC),
  SERVICES(WorkMode.SERVICES),
  BSO(WorkMode.BSO),
  INTERNET(WorkMode.INTERNET),
  EXCISE(WorkMode.EXCISE),
  GAMBLING(WorkMode.GAMBLING),
  /**
   * Null here makes toWorkModes filter this constant out.
   */
  PAY_AGENTS(null),
  LOTTERY(WorkMode.LOTTERY);

  private final WorkMode workMode;

  HubWorkMode(WorkMode workMode)
  {
    this.workMode = workMode;
  }

  public static Set<HubWorkMode> fromWorkModes(Set<WorkMode> workModes)
  {
    Set<HubWorkMode> result = EnumSet.noneOf(HubWorkMode.class);

    if (WorkMode.toAvailableAgents(workModes).count() > 0)
      result.add(PAY_AGENTS);

    WorkMode.toAvailableNonAgents(workModes)
        .map(HubWorkMode::fromWorkMode)
        .filter(Objects::nonNull)
        .forEach(result::add);

    return result;
  }

  public static Set<WorkMode> toWorkModes(Set<HubWorkMode> hubWorkModes)
  {
    return hubWorkModes.stream()
        .map(w -> w.workMode)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  /**
   * Linear scan comparing by identity; a null argument matches PAY_AGENTS, and a WorkMode with no
   * wrapper yields null, which fromWorkModes filters out.
   */
  public static HubWorkMode fromWorkMode(WorkMode workMode)
  {
    return Stream.of(values())
        .filter(w -> w.workMode == workMode)
        .findAny()
        .orElse(null);
  }
}
