/*
 * Kinds of software a task can update, each fixed to the UpdateType used for it and read through
 * getUpdateType; for example, WIFI_MODULE maps to UPDATE_WIFI.
 */
package ru.cynelin.agent.server.hub.task;

import ru.cynelin.agent.server.data_transfer.UpdateType;

public enum SoftwareType {
    KKT(UpdateType.UPDATE_KKT), COMPROXY(UpdateType.UPDATE_COMPROXY),
    AGENT(UpdateType.UPDATE_AGENT), WIFI_MODULE(UpdateType.UPDATE_WIFI);

    private final UpdateType updateType;

    SoftwareType(UpdateType updateType) {
        this.updateType = updateType;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }
}
