/*
 * Tells the hub which methods this side calls, under "out", and which task types it accepts, under
 * "in". Each instance fills both maps when it is created.
 */
package ru.cynelin.agent.server.hub.domain.handshake;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.task.TaskType;

class CashMethods {

    @JsonProperty("out")
    private Map<String, Integer> outMethods = HubMethodMapping.toMap();

    @JsonProperty("in")
    private Map<String, Integer> inTasks = TaskType.toTypeVersionMap();

}
