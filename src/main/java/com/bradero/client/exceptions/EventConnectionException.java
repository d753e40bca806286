package com.bradero.client.exceptions;

/**
 * Occurs when there was a failure during notification processing via websocket
 * connection
 */
public class EventConnectionException extends ClientBaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves message, cause and all inherited error fields at their defaults.
     */
    public EventConnectionException() {
    }

    /**
     * The string is passed on as the exception message.
     */
    public EventConnectionException(String message) {
        super(message);
    }

    public EventConnectionException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public EventConnectionException(Throwable throwable) {
        super(throwable);
    }

}
