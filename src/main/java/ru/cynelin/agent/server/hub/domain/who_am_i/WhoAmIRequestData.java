/*
 * Who-am-i payload: the same type and model pair as registration, wrapped in one CashModel, but
 * without a pin.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

import ru.cynelin.agent.server.domain.BaseRequestData;
import ru.cynelin.agent.server.hub.domain.CashModel;

public class WhoAmIRequestData implements BaseRequestData {
    private CashModel model;

    public WhoAmIRequestData(String type, String model) {
        this.model = new CashModel(type, model);
    }
}
