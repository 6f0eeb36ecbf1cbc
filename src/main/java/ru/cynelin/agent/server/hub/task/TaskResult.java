/*
 * Outcome of one task: the task id, a result type and an optional message. The static factories
 * copy the id from a Task. The exception variant formats the exception's class name, message and
 * first stack frame into the message. Setters return this for chaining, and equality covers all
 * three fields.
 */
package ru.cynelin.agent.server.hub.task;

public class TaskResult {
    private long taskId;
    private TaskResultType result;
    private String message;

    private static final String MESSAGE_TEMPLATE = "Exception: %s; Message: %s; Details: %s";

    public static TaskResult success(Task task) {
        return new TaskResult(task.getTaskId(), TaskResultType.SUCCESS, null);
    }

    public static TaskResult success(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.SUCCESS, message);
    }

    public static TaskResult warning(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.WARNING, message);
    }

    public static TaskResult error(Task task, String message) {
        return new TaskResult(task.getTaskId(), TaskResultType.ERROR, message);
    }

    /**
     * Fills MESSAGE_TEMPLATE. For example, an IllegalStateException with message "bad" yields
     * "Exception: IllegalStateException; Message: bad; Details: " followed by the top stack frame.
     * getStackTrace()[0] throws when the trace is empty, and a null message prints as null.
     */
    public static TaskResult error(Task t, Exception e) {
        return error(
                t,
                String.format(
                        MESSAGE_TEMPLATE,
                        e.getClass().getSimpleName(),
                        e.getMessage(),
                        e.getStackTrace()[0]
                )
        );
    }

    /**
     * The no-arg constructor leaves taskId at 0 and both result and message null.
     */
    public TaskResult() {
    }

    public TaskResult(long taskId, TaskResultType result) {
        this(taskId, result, null);
    }

    public TaskResult(long taskId, TaskResultType result, String message) {
        this.taskId = taskId;
        this.result = result;
        this.message = message;
    }

    public long getTaskId() {
        return taskId;
    }

    public TaskResult setTaskId(long taskId) {
        this.taskId = taskId;
        return this;
    }

    public TaskResultType getResult() {
        return result;
    }

    public TaskResult setResult(TaskResultType result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public TaskResult setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskResult that = (TaskResult) o;

        if (taskId != that.taskId) return false;
        if (result != that.result) return false;
        return message != null ? message.equals(that.message) : that.message == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, then mixes in result and message
        // with factor 31, using 0 for nulls.
        int hash = (int) (taskId ^ (taskId >>> 32));
        hash = 31 * hash + (result != null ? result.hashCode() : 0);
        hash = 31 * hash + (message != null ? message.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // The message part is omitted when null, giving for example TaskResult{taskId='7',
        // result=SUCCESS}.
        return "TaskResult{" +
                "taskId='" + taskId + '\'' +
                ", result=" + result +
                (message != null ? ", message=" + message : "") +
                '}';
    }
}
