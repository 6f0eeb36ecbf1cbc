/*
 * Empty marker interface; RegistrationTaskData and UpdateTaskData implement it as task payloads.
 */
package ru.cynelin.agent.server.hub.task;

public interface BaseTaskData {
}
