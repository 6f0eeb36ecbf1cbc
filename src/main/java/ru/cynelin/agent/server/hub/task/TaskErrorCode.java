/*
 * Enum with no constants, so no value of it can exist.
 */
package ru.cynelin.agent.server.hub.task;

public enum TaskErrorCode {
    ;
}
