/*
 * Runtime exception for server calls that carries an HTTP status. Message-only constructors
 * default the status to 200, and the constructor that wraps an exception uses 404.
 */
package ru.cynelin.agent.server;

public class BaseServerException extends RuntimeException {

    private final int httpStatus;

    public BaseServerException(final String message) {
        this(message, 200);
    }

    public BaseServerException(final String message, final Throwable cause) {
        this(message, 200, cause);
    }

    public BaseServerException(final String message, final int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public BaseServerException(final String message, final int httpStatus, final Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
    }

    /**
     * The message comes from the wrapped exception's toString, as Throwable(Throwable) does.
     */
    public BaseServerException(final Exception e) {
        super(e);
        httpStatus = 404;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

}
