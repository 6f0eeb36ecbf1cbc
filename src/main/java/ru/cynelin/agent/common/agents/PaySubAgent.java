/*
 * Same requisite keys as PayAgent; only the type value differs.
 */
package ru.cynelin.agent.common.agents;

public class PaySubAgent extends PayAgent {
    public PaySubAgent()
    {
        this.type = AgentType.PAY_SUB_AGENT;
    }
}
