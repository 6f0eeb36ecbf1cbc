/*
 * Common part of hub responses: a result code and a message, exposed through getters only.
 */
package ru.cynelin.agent.server.hub.domain;

public class HubBaseResponse {

    private String message;
    private HubResponseResult result;

    public String getMessage() {
        return message;
    }

    public HubResponseResult getResult() {
        return result;
    }
}
