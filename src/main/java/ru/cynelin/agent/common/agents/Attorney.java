/*
 * Agent subtype that changes only the type, keeping the base requisite keys.
 */
package ru.cynelin.agent.common.agents;

public class Attorney extends Agent {
    public Attorney(){
        this.type = AgentType.ATTORNEY;
    }
}
