/*
 * Contract for handling a batch of same-type hub tasks, returning their results.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.List;

import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

public interface TaskProcessor {
    List<TaskResult> process(List<Task> tasks);
}
