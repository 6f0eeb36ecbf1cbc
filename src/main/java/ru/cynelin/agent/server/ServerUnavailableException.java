package ru.cynelin.agent.server;

/**
 * The server could not be reached at all.
 */
public class ServerUnavailableException extends BaseServerException {

    public ServerUnavailableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
