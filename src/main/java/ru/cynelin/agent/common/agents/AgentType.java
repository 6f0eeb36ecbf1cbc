/*
 * Lists the agent types, each with a bit-flag id, a short uppercase name and a longer description.
 */
package ru.cynelin.agent.common.agents;

public enum AgentType {
    BANK_PAY_AGENT(0x01, "БАНК. ПЛ. АГЕНТ", "Банковский платежный агент"),
    BANK_PAY_SUB_AGENT(0x02, "БАНК. ПЛ. СУБАГЕНТ", "Банковский платежный субагент"),
    PAY_AGENT(0x04, "ПЛ. АГЕНТ", "Платежный агент"),
    PAY_SUB_AGENT(0x08, "ПЛ. СУБАГЕНТ", "Платежный субагент"),
    ATTORNEY(0x10, "ПОВЕРЕННЫЙ", "Поверенный"),
    COMMISSIONAIRE(0x20, "КОМИССИОНЕР", "Комиссионер"),
    AGENT(0x40, "АГЕНТ", "Агент");

    private final int id;
    /**
     * getName returns this text, which differs from the constant identifier that Enum.name()
     * returns.
     */
    private final String name;
    private final String description;

    AgentType(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Looks up by constant identifier such as PAY_AGENT, not by the name field; an unknown string
     * throws IllegalArgumentException, and null returns null.
     */
    public static AgentType forName(String name) {
        return name != null ? AgentType.valueOf(name) : null;
    }
}
