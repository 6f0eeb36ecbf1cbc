package ru.cynelin.agent.server.hub.task;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A task handed out by the hub's poll; its data is read by the processor of its type.
 */
public class Task {
    private long taskId;
    private TaskType type;
    private JsonNode data;

    public long getTaskId() {
        return taskId;
    }

    public Task setTaskId(long taskId) {
        this.taskId = taskId;
        return this;
    }

    public TaskType getType() {
        return type;
    }

    public Task setType(TaskType type) {
        this.type = type;
        return this;
    }

    public JsonNode getData() {
        return data;
    }

    public Task setData(JsonNode data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return "Task{" +
                "taskId=" + taskId +
                ", type=" + type +
                ", data=" + data +
                '}';
    }
}
