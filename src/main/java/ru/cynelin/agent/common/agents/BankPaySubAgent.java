/*
 * Same requisite keys as BankPayAgent; only the type differs.
 */
package ru.cynelin.agent.common.agents;

public class BankPaySubAgent extends BankPayAgent {
    public BankPaySubAgent()
    {
        this.type = AgentType.BANK_PAY_SUB_AGENT;
    }
}
