/*
 * Lists the requisites an agent can be asked for, each with a numeric tag, a short uppercase name,
 * a description and a maximum length.
 */
package ru.cynelin.agent.common.agents;

public enum OfdRequisite {
    /**
     * This constant has an empty name and a maximum length of 0, unlike the others.
     */
    AGENT(1057, "", "Признак агента", 0),
    AGENT_PHONE(1073, "ТЛФ. ПЛ. АГЕНТА", "Телефон платежного агента", 19),
    OPERATOR_PAY_PHONE(1074, "ТЛФ. ОП. ПР. ПЛАТЕЖА", "Телефон оператора по приему платежей", 19),
    OPERATOR_PHONE(1075, "ТЛФ. ОП. ПЕРЕВОДА", "Телефон оператора перевода", 19),
    SUPPLIER_PHONE(1171, "ТЛФ. ПОСТ.", "Телефон поставщика", 19),
    AGENT_OPERATION(1044, "ОП. АГЕНТА", "Операция платежного агента", 24),
    OPERATOR_NAME(1026, "ОПЕРАТОР ПЕРЕВОДА", "Наименование оператора перевода", 64),
    OPERATOR_ADDRESS(1005, "АДР. ОП. ПЕРЕВОДА", "Адрес оператора перевода", 256),
    OPERATOR_INN(1016, "ИНН ОП. ПЕРЕВОДА", "ИНН оператора перевода", 12);

    private final int tag;
    /**
     * getName returns this text, not the constant identifier from Enum.name().
     */
    private final String name;
    private final String description;
    private final int maxLength;

    OfdRequisite(int tag, String name, String description, int maxLength) {
        this.tag = tag;
        this.name = name;
        this.description = description;
        this.maxLength = maxLength;
    }

    public int getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * True for OPERATOR_INN alone.
     */
    public boolean isINN(){
        return this == OPERATOR_INN;
    }
}
