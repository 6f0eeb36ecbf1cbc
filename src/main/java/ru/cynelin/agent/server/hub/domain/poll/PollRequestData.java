/*
 * Holds the task results sent with a poll; the constructor stores the given list itself rather
 * than a copy.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import java.util.List;

import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.task.TaskResult;

public class PollRequestData implements BaseRequestData {

    private List<TaskResult> taskResults;

    public PollRequestData(final List<TaskResult> taskResults) {
        this.taskResults = taskResults;
    }
}
