package com.bradero.client.exceptions;

import com.bradero.client.types.GenericError;

/**
 * Thrown when an HTTP request could not be performed or was answered with an error status (other
 * than an authorization error, see {@link AuthException}).
 */
public class ConnectorException extends ClientBaseException {

    private static final long serialVersionUID = 1L;

    /**
     * For local failures such as I/O or protocol errors. The HTTP status keeps the default 0.
     */
    public ConnectorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Stores the HTTP status for getHttpStatusCode. The JSON fields keep their defaults.
     */
    public ConnectorException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    /**
     * Stores the JSON error of the response (null keeps the defaults) and the HTTP status.
     */
    public ConnectorException(String message, GenericError jsonError, int httpStatusCode) {
        super(message, jsonError, httpStatusCode);
    }
}
