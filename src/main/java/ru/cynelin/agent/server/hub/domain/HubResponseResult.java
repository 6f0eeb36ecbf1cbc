/*
 * Result codes a hub response can carry, each with a display message, which is empty for some
 * codes.
 */
package ru.cynelin.agent.server.hub.domain;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum HubResponseResult {
    OK(""),
    NEED_UPDATE("Обновите ККТ, чтобы использовать «Кабинет Дримкас»"),
    NEED_HANDSHAKE(""),
    NEED_REGISTERED("ККТ не\u00a0подключена к\u00a0«Кабинету Дримкас»"),
    USER_FAILURE("Ошибка при\u00a0работе с\u00a0«Кабинетом Дримкас»"),
    REQUEST_FAILURE(""),
    CONNECTION_FAILURE("Ошибка связи при\u00a0работе с\u00a0«Кабинетом Дримкас»"),
    UNKNOWN("Неизвестная ошибка при\u00a0работе с\u00a0«Кабинетом Дримкас»");

    /**
     * Maps each constant's lower-cased name to the constant, for case-insensitive lookup.
     */
    private static Map<String, HubResponseResult> cached = Arrays.stream(values())
            .collect(Collectors.toMap(k -> k.name().toLowerCase(), k -> k));

    private String message;

    HubResponseResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return this == OK;
    }

    public boolean isUnresolvableFailure() {
        return this == NEED_UPDATE;
    }

    /**
     * Used by Jackson to read results: "need_update" or "NEED_Update" both give NEED_UPDATE, while
     * null or unknown names give UNKNOWN.
     */
    @JsonCreator
    public static HubResponseResult toValue(String name) {
        return name != null ? cached.getOrDefault(name.toLowerCase(), HubResponseResult.UNKNOWN) : UNKNOWN;
    }

}
