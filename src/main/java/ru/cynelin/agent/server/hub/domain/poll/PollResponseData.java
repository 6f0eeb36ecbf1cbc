/*
 * Holds the tasks returned by a poll; tasks starts as an empty list rather than null, and setTasks
 * returns this for chaining.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import java.util.Collections;
import java.util.List;

import ru.cynelin.agent.server.hub.task.Task;

public class PollResponseData {

    private List<Task> tasks = Collections.emptyList();

    public List<Task> getTasks() {
        return tasks;
    }

    /**
     * Stores the list as given, so passing null makes getTasks return null.
     */
    public PollResponseData setTasks(List<Task> tasks) {
        this.tasks = tasks;
        return this;
    }
}
