/*
 * Request data holding a model identifier and its readable name; setters return this so calls can
 * be chained.
 */
package ru.cynelin.agent.server.hub.domain;

import ru.cynelin.agent.server.domain.BaseRequestData;

public class CashModel implements BaseRequestData {

    private String model;
    private String readableModel;

    public CashModel(String model, String readableModel) {
        this.model = model;
        this.readableModel = readableModel;
    }

    public String getModel() {
        return model;
    }

    public String getReadableModel() {
        return readableModel;
    }

    public CashModel setModel(String model) {
        this.model = model;
        return this;
    }

    public CashModel setReadableModel(String readableModel) {
        this.readableModel = readableModel;
        return this;
    }
}
