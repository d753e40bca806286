/*
 * Carries an ordinary exception message and cause plus two optional error sources: an HTTP status
 * code, and a JSON error code and message copied from a GenericError. Each constructor fills only
 * the fields its arguments supply, and the rest keep their defaults, which the getters return
 * unchanged.
 */
package com.bradero.client.exceptions;

import com.bradero.client.types.GenericError;

/**
 * Base class for all client exceptions. It could contain server JSON
 * errors as well as local HTTP errors.
 */
public class ClientBaseException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * These defaults stay in place unless a constructor receives a non-null GenericError; passing
     * null leaves the code at GenericError.NO_ERROR_CODE and keeps the placeholder message.
     */
    private int jsonErrorCode = GenericError.NO_ERROR_CODE;
    private String jsonErrorMessage = "No error message available.";
    /**
     * Zero means no HTTP status was given; only the two constructors taking an int status set it.
     */
    private int httpStatusCode = 0;

    public ClientBaseException() {
        super();
    }

    public ClientBaseException(String message) {
        super(message);
    }

    public ClientBaseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ClientBaseException(Throwable throwable) {
        super(throwable);
    }

    public ClientBaseException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public ClientBaseException(GenericError jsonError) {
        super();
        if (jsonError != null) {
            this.jsonErrorCode = jsonError.getCode();
            this.jsonErrorMessage = jsonError.getMessage();
        }
    }

    public ClientBaseException(String message, GenericError jsonError) {
        super(message);
        if (jsonError != null) {
            this.jsonErrorCode = jsonError.getCode();
            this.jsonErrorMessage = jsonError.getMessage();
        }
    }

    public ClientBaseException(String message, GenericError jsonError, int httpStatusCode) {
        super(message);
        if (jsonError != null) {
            this.jsonErrorCode = jsonError.getCode();
            this.jsonErrorMessage = jsonError.getMessage();
        }
        this.httpStatusCode = httpStatusCode;
    }

    public int getJsonErrorCode() {
        return jsonErrorCode;
    }

    public String getJsonErrorMessage() {
        return jsonErrorMessage;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
