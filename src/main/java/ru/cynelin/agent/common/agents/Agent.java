/*
 * Holds an agent's requisites as a map whose keys are the fields its type must fill, each starting
 * as null. Subclass constructors set the type and add keys after this one runs, of() builds the
 * subclass for an AgentType, and isValid() checks that each key has text.
 */
package ru.cynelin.agent.common.agents;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Agent {
    /**
     * EnumMap iterates in OfdRequisite declaration order, not insertion order.
     */
    protected Map<OfdRequisite, String> requisites;
    protected AgentType type = AgentType.AGENT;

    public Agent(){
        this.requisites = new EnumMap<>(OfdRequisite.class);
        this.requisites.put(OfdRequisite.SUPPLIER_PHONE, null);
    }

    public AgentType getType() {
        return type;
    }

    public Map<OfdRequisite, String> getRequisites() {
        return requisites;
    }

    /**
     * isEmpty is true for null and empty strings, so a new agent is invalid until every key is
     * set.
     */
    public boolean isValid(){
        return requisites.values().stream().noneMatch(StringUtils::isEmpty);
    }

    public static Agent of(AgentType agent) {
        if (agent == null) {
            return null;
        }
        Agent result;
        switch (agent) {
            case AGENT:
                result = new Agent();
                break;
            case ATTORNEY:
                result = new Attorney();
                break;
            case COMMISSIONAIRE:
                result = new Commissionaire();
                break;
            case PAY_AGENT:
                result = new PayAgent();
                break;
            case PAY_SUB_AGENT:
                result = new PaySubAgent();
                break;
            case BANK_PAY_AGENT:
                result = new BankPayAgent();
                break;
            case BANK_PAY_SUB_AGENT:
                result = new BankPaySubAgent();
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Compares only class and type; requisite values are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Agent baseAgent = (Agent) o;

        return type == baseAgent.type;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }
}
