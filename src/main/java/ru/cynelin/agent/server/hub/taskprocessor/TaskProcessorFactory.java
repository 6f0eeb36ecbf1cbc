/*
 * Routes hub tasks to a processor chosen by task type. Each TaskType gets one processor instance,
 * built reflectively at class load and shared by all later calls. processTasks splits the incoming
 * list into runs of consecutive tasks with the same type, so order is preserved. Each run is
 * handed to its processor, and an exception escaping a processor becomes one error result per task
 * in that run.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskType;
import ru.cynelin.utils.time.StopTimer;

public class TaskProcessorFactory {

    private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);

    private static final Map<TaskType, TaskProcessor> PROCESSORS = new EnumMap<>(TaskType.class);
    /**
     * Used for types whose processor could not be instantiated; it fails each task with a "not
     * implemented" message.
     */
    private static final TaskProcessor DEFAULT_PROCESSOR = tasks -> tasks.stream()
            .map(t -> TaskResult.error(t, "Processor for task " + t.getType().name() + " is not implemented"))
            .collect(Collectors.toList());

    static {
        for (TaskType t : TaskType.values()) {
            try {
                // A type whose instantiation fails is left out of the map, so later lookups fall
                // back to DEFAULT_PROCESSOR.
                PROCESSORS.put(t, t.getProcessorClass().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                log.error("Cannot instantiate {}", t.getProcessorClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Only adjacent tasks are grouped: types A, A, B, A give the batches [A, A], [B] and [A], and
     * results come back in that order.
     */
    public static List<TaskResult> processTasks(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();
        log.debug("Start processing {} tasks", tasks.size());
        //group and process tasks by type
        List<Task> toProcess = new ArrayList<>();
        TaskType previousType = null;
        StopTimer timer = new StopTimer();
        for (Task task : tasks) {
            if (previousType != null) {
                if (task.getType() != previousType) {
                    result.addAll(process(previousType, toProcess));
                    toProcess = new ArrayList<>();
                }
            }
            toProcess.add(task);
            previousType = task.getType();
        }
        // Flushes the last run; for an empty input nothing is processed and an empty list is
        // returned.
        if (!toProcess.isEmpty()) {
            result.addAll(process(previousType, toProcess));
        }
        log.debug("{} tasks processed in {}", result.size(), timer.getElapsedTimeAsString());
        return result;
    }

    private static List<TaskResult> process(TaskType type, List<Task> tasks) {
        try {
            return PROCESSORS.getOrDefault(type, DEFAULT_PROCESSOR).process(tasks);
        } catch (Exception e) {
            log.error("Cannot process {} because of", tasks, e);
            return tasks.stream().map(t -> TaskResult.error(t, e)).collect(Collectors.toList());
        }
    }
}
