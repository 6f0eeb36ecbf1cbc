/*
 * Defines work modes as bit flags, each with a label, a short label, a visibility flag, an
 * optional agent type and an FFD version it is checked against. Static helpers convert between a
 * numeric mask and a set of modes, and split a set into visible agent and non-agent modes in
 * declaration order. Others map an agent type back to its mode and choose the modes offered for an
 * FFD version.
 */
package ru.cynelin.agent.common;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cynelin.agent.common.agents.AgentType;

public enum WorkMode {
    /**
     * Numbers are distinct powers of two, so modes OR together into a mask; the three-argument
     * constructor makes a visible mode with no agent type and FFD_v1_0.
     */
    CIPHER(1, "Использовать шифрование", "Шифрование"),
    /**
     * Built with visible false, so available() rejects this mode and AUTOMATIC on both the agent
     * and the non-agent side.
     */
    AUTONOMIC(2, "Автономный режим", "Автоном", null, false, FFDVersion.FFD_v1_0),
    AUTOMATIC(4, "Автоматические режим", "Автомат", null, false, FFDVersion.FFD_v1_0),
    SERVICES(8, "Применение в сфере услуг", "Услуги"),
    BSO(16, "Печать БСО вместо чеков", "Печать БСО", null, true, FFDVersion.FFD_v1_05),
    INTERNET(32, "Применение в Интернет", "Интернет"),
    EXCISE(64, "Продажа подакцизного товара", "Акцизный товар", null, true, FFDVersion.FFD_v1_05),
    GAMBLING(128, "Проведение азартных игр", "Азартные игры", null, true, FFDVersion.FFD_v1_05),
    BANK_PAY_AGENT(256, "Банковский платежный агент", "Банковский платежный агент", AgentType.BANK_PAY_AGENT, true, FFDVersion.FFD_v1_05),
    BANK_PAY_SUB_AGENT(512, "Банковский платежный субагент", "Банковский платежный субагент", AgentType.BANK_PAY_SUB_AGENT, true, FFDVersion.FFD_v1_05),
    PAY_AGENT(1024, "Платежный агент", "Платежный агент", AgentType.PAY_AGENT, true, FFDVersion.FFD_v1_05),
    PAY_SUB_AGENT(2048, "Платежный субагент", "Платежный субагент", AgentType.PAY_SUB_AGENT, true, FFDVersion.FFD_v1_05),
    ATTORNEY(4096, "Поверенный", "Поверенный", AgentType.ATTORNEY, true, FFDVersion.FFD_v1_05),
    COMMISSIONAIRE(8192, "Комиссионер", "Комиссионер", AgentType.COMMISSIONAIRE, true, FFDVersion.FFD_v1_05),
    AGENT(16384, "Агент", "Агент", AgentType.AGENT, true, FFDVersion.FFD_v1_05),
    LOTTERY(32768, "Проведение лотереи", "Лотерея", null, true, FFDVersion.FFD_v1_05);

    private final int number;
    private final String label;
    private final String shortLabel;
    private final FFDVersion ffdVersion;
    private boolean visible;
    private AgentType agentType;

    WorkMode(int number, String label, String shortLabel) {
        this(number, label, shortLabel, null);
    }

    WorkMode(int number, String label, String shortLabel, AgentType agentType) {
        this(number, label, shortLabel, agentType, true, FFDVersion.FFD_v1_0);
    }

    WorkMode(int number, String label, String shortLabel, AgentType agentType, boolean visible, FFDVersion ffdVersion) {
        this.number = number;
        this.label = label;
        this.shortLabel = shortLabel;
        this.visible = visible;
        this.agentType = agentType;
        this.ffdVersion = ffdVersion;
    }

    public int getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public boolean isVisible() {
        return visible;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public boolean available(boolean agent) {
        return agent ? availableAgent() : availableNonAgent();
    }

    public boolean availableNonAgent() {
        return isVisible() && agentType == null;
    }

    public boolean availableAgent() {
        return isVisible() && agentType != null;
    }

    /**
     * Mask 5 (1|4) yields CIPHER and AUTOMATIC; bits that match no mode are dropped, and 0 gives
     * an empty set.
     */
    public static Set<WorkMode> forMask(long mask) {
        return Stream.of(WorkMode.values())
                .filter(mode -> (mask & mode.getNumber()) != 0)
                .collect(Collectors.toSet());
    }

    /**
     * ORs the numbers together, so an empty set yields 0.
     */
    public static long toMask(Set<WorkMode> workModes) {
        return workModes.stream()
                .map(WorkMode::getNumber)
                .reduce((a, b) -> a | b)
                .orElse(0);
    }

    /**
     * Sorting by ordinal gives declaration order, since the input set may be a hash set with no
     * fixed order.
     */
    public static Stream<WorkMode> toAvailableAgents(Set<WorkMode> workModes) {
        return workModes
                .stream()
                .filter(WorkMode::availableAgent)
                .sorted(Comparator.comparingInt(Enum::ordinal));
    }

    public static Stream<WorkMode> toAvailableNonAgents(Set<WorkMode> workModes) {
        return workModes
                .stream()
                .filter(WorkMode::availableNonAgent)
                .sorted(Comparator.comparingInt(Enum::ordinal));
    }

    /**
     * Each AgentType belongs to exactly one mode here, so the match is unique; a null type instead
     * matches some mode without an agent type.
     */
    public static WorkMode fromAgentType(AgentType type) {
        return Stream
                .of(WorkMode.values())
                .filter(m -> m.getAgentType() == type)
                .findAny()
                .orElse(null);
    }

    /**
     * A mode passes if it is available for the chosen side and, when isFiscal, the given version
     * compares at or above the mode's; ffdVersion must be non-null even when not fiscal, since
     * compareTo runs before the isFiscal test.
     */
    public static Set<WorkMode> availableValues(FFDVersion ffdVersion, boolean isAgents, boolean isFiscal) {
        return Stream.of(WorkMode.values())
                .filter(workMode -> (ffdVersion.compareTo(workMode.getFfdVersion()) >=0 || !isFiscal) && workMode.available(isAgents))
                .collect(Collectors.toSet());
    }

    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }
}
