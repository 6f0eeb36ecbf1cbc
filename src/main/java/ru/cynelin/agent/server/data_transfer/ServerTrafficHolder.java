/*
 * Holds one process-wide unbounded queue of task results: producers add without blocking, and a
 * consumer polls and gets null when nothing is waiting.
 */
package ru.cynelin.agent.server.data_transfer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.cynelin.agent.server.hub.task.TaskResult;

public enum ServerTrafficHolder {

    INSTANCE;

    private final BlockingQueue<TaskResult> pollResultQueue = new LinkedBlockingQueue<>();

    public void addResult(TaskResult data) {
        pollResultQueue.add(data);
    }

    public TaskResult getResult() {
        return pollResultQueue.poll();
    }

    public int getResultQueueSize() {
        return pollResultQueue.size();
    }

}
