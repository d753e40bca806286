package com.bradero.client.exceptions;

/**
 * Thrown if a library user wants to use methods that aren't implemented, yet.
 * For example when invoking a remote method via proxy, because no proxy
 * implementation was written via code generator.
 */
public class MethodNotImplementedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it. This form carries no message and no cause.
     */
    public MethodNotImplementedException() {
    }

    public MethodNotImplementedException(String message) {
        super(message);
    }

    public MethodNotImplementedException(Throwable throwable) {
        super(throwable);
    }

    public MethodNotImplementedException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
