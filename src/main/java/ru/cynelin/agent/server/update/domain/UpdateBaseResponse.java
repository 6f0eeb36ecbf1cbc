package ru.cynelin.agent.server.update.domain;

/**
 * Common part of the update server's replies: status 0 is success.
 */
public class UpdateBaseResponse {
    private int status;

    public int getStatus() {
        return status;
    }
}
