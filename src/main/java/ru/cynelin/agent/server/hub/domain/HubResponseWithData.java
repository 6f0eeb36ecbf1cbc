/*
 * Hub response that adds a typed data payload to the result and message, with a chainable setter.
 */
package ru.cynelin.agent.server.hub.domain;

public class HubResponseWithData<T, H extends HubResponseWithData<T, H>> extends HubBaseResponse {

    private T data;

    public T getData() {
        return data;
    }

    public HubResponseWithData<T, H> setData(T data) {
        this.data = data;
        return this;
    }
}
