/*
 * Update task payload naming which SoftwareType to update; the setter returns this for chaining.
 */
package ru.cynelin.agent.server.hub.task;

public class UpdateTaskData implements BaseTaskData {
    private SoftwareType type;

    public SoftwareType getType() {
        return type;
    }

    public UpdateTaskData setType(SoftwareType type) {
        this.type = type;
        return this;
    }
}
