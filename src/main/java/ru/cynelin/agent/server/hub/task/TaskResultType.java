/*
 * The three outcomes a TaskResult can report: success, error or warning.
 */
package ru.cynelin.agent.server.hub.task;

public enum TaskResultType {
    SUCCESS,
    ERROR,
    WARNING
}
