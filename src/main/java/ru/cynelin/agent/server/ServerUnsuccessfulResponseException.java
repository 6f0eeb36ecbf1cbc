/*
 * Thrown for a non-200 reply. The real code is in getStatus, while the inherited getHttpStatus
 * reports 200.
 */
package ru.cynelin.agent.server;

public class ServerUnsuccessfulResponseException extends BaseServerException {

    private final int status;

    public ServerUnsuccessfulResponseException(final int status) {
        super("Unsuccessful response status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
