/*
 * Agent subtype adding AGENT_PHONE and OPERATOR_PAY_PHONE; re-putting SUPPLIER_PHONE, already
 * added by Agent, just keeps it null.
 */
package ru.cynelin.agent.common.agents;

public class PayAgent extends Agent {
    public PayAgent()
    {
        this.type = AgentType.PAY_AGENT;
        this.requisites.put(OfdRequisite.AGENT_PHONE, null);
        this.requisites.put(OfdRequisite.OPERATOR_PAY_PHONE, null);
        this.requisites.put(OfdRequisite.SUPPLIER_PHONE, null);
    }
}
