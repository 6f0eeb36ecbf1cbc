/*
 * Each registration kind pairs a fixed command number with a multi-line description. Three kinds
 * share command 1, while CHANGE_PARAMETERS uses 0, so the command alone does not identify the
 * kind.
 */
package ru.cynelin.agent.common.registration;

public enum RegistrationType {
    REGISTRATION(1, "ККТ зарегистрирована из Кабинета Дримкас"),
    CHANGE_PARAMETERS(0, "Параметры регистрации ККТ изменены\nиз Кабинета Дримкас"),
    CHANGE_PARAMETERS_AND_FN(1, "Параметры регистрации ККТ изменены\nиз Кабинета Дримкас"),
    CLOSE_FN(1, "ФН закрыт из Кабинета Дримкас\n1. Выключите ККТ\n2. Замените ФН\n3. Включите ККТ");

    private final int command;
    private final String description;

    RegistrationType(int command, String description) {
        this.command = command;
        this.description = description;
    }

    public int getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }
}
