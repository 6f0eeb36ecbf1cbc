/*
 * Agent subtype whose constructor adds six more requisite keys, all null until filled.
 */
package ru.cynelin.agent.common.agents;

public class BankPayAgent extends Agent {
    public BankPayAgent() {
        this.type = AgentType.BANK_PAY_AGENT;
        this.requisites.put(OfdRequisite.OPERATOR_PHONE, null);
        this.requisites.put(OfdRequisite.AGENT_OPERATION, null);
        this.requisites.put(OfdRequisite.AGENT_PHONE, null);
        this.requisites.put(OfdRequisite.OPERATOR_NAME, null);
        this.requisites.put(OfdRequisite.OPERATOR_ADDRESS, null);
        this.requisites.put(OfdRequisite.OPERATOR_INN, null);
        // SUPPLIER_PHONE is already present from Agent, so this put only resets it to null.
        this.requisites.put(OfdRequisite.SUPPLIER_PHONE, null);
    }
}
