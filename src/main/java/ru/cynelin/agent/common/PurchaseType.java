/*
 * Lists purchase document kinds, each with a fixed Russian display description returned by
 * getDescription.
 */
package ru.cynelin.agent.common;

public enum PurchaseType {
    INFLOW("Приход"), OUTFLOW("Расход"), TARE_OPENING("Вскрытие тары"), CORRECTION("Чек коррекции"), CURRENT_REPORT("Отчет о состоянии расчетов");

    private String description;

    PurchaseType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
