/*
 * Agent subtype that sets only its type, keeping the base SUPPLIER_PHONE key.
 */
package ru.cynelin.agent.common.agents;

public class Commissionaire extends Agent {
    public Commissionaire()
    {
        this.type = AgentType.COMMISSIONAIRE;
    }
}
