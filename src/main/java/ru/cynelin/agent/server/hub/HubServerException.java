/*
 * Unchecked exception carrying the hub's result code, so callers can log or react to it. Its
 * message comes from the caller, or from the result's own message.
 */
package ru.cynelin.agent.server.hub;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.server.hub.domain.HubResponseResult;

public class HubServerException extends RuntimeException {

    private final HubResponseResult result;

    public HubServerException(HubResponseResult result, String errorMessage) {
        // A null or blank message falls back to result.getMessage().
        super(StringUtils.defaultIfBlank(errorMessage, result.getMessage()));
        this.result = result;
    }

    public HubServerException(HubResponseResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public HubServerException(HubResponseResult result, Throwable cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public HubResponseResult getResult() {
        return result;
    }
}
