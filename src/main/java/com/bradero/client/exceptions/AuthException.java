/*
 * Signals a failed authentication by passing every constructor's arguments straight to
 * ClientBaseException, so the HTTP status code and the server JSON error code and message are read
 * through the same getters as for any other client exception.
 */
package com.bradero.client.exceptions;

import com.bradero.client.types.GenericError;

/**
 * Thrown when the authentication fails.
 */
public class AuthException extends ClientBaseException {

    private static final long serialVersionUID = 1L;
    private static final String NOT_AUTHORIZED = "Not authorized";

    /**
     * The no-argument form supplies the fixed message "Not authorized" rather than leaving the
     * message null.
     */
    public AuthException() {
        super(NOT_AUTHORIZED);
    }

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AuthException(Throwable throwable) {
        super(throwable);
    }

    public AuthException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

    public AuthException(GenericError jsonError) {
        super(jsonError);
    }

    public AuthException(String message, GenericError jsonError) {
        super(message, jsonError);
    }

    public AuthException(String message, GenericError jsonError,
            int httpStatusCode) {
        super(message, jsonError, httpStatusCode);
    }
}
