/*
 * Task kinds, each with a JSON name, a version number and the TaskProcessor class that handles it.
 * A type-to-version map is built once from all constants and shared by every caller.
 */
package ru.cynelin.agent.server.hub.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import ru.cynelin.agent.server.hub.taskprocessor.KeyActivationTaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.RegistrationTaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.TaskProcessor;
import ru.cynelin.agent.server.hub.taskprocessor.UpdateSoftwareTaskProcessor;

public enum TaskType {
    @JsonProperty("registration")
    REGISTRATION(5, RegistrationTaskProcessor.class),
    @JsonProperty("update_software")
    UPDATE_SOFTWARE(1, UpdateSoftwareTaskProcessor.class),
    @JsonProperty("key_activation")
    KEY_ACTIVATION(1, KeyActivationTaskProcessor.class);

    private final Integer version;
    private final Class<? extends TaskProcessor> taskProcessor;

    TaskType(int version, Class<? extends TaskProcessor> taskProcessor) {
        this.version = version;
        this.taskProcessor = taskProcessor;
    }

    public Integer getVersion() {
        return version;
    }

    public Class<? extends TaskProcessor> getProcessorClass() {
        return taskProcessor;
    }

    /**
     * Keys are lowercased constant names, so UPDATE_SOFTWARE becomes update_software with value 1,
     * matching the JsonProperty names here. toMap throws on duplicate keys, which distinct
     * constant names rule out.
     */
    private static final Map<String, Integer> typeVersionMap = Arrays.stream(TaskType.values())
            .collect(Collectors.toMap(t -> t.name().toLowerCase(), TaskType::getVersion));

    /**
     * Возвращает map вида type - version. Map строится один раз при загрузке класса,
     * все обращения возвращают один и тот же экземпляр
     */
    public static Map<String, Integer> toTypeVersionMap() {
        return typeVersionMap;
    }
}
