/*
 * Registration payload: the type and model strings are combined into one CashModel and kept next
 * to the pin.
 */
package ru.cynelin.agent.server.hub.domain.register;

import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.domain.CashModel;

public class RegisterRequestData implements BaseRequestData {
    private CashModel model;
    private String pin;

    public RegisterRequestData(String type, String model, String pin) {
        this.model = new CashModel(type, model);
        this.pin = pin;
    }
}
