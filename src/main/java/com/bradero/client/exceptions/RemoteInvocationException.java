package com.bradero.client.exceptions;

import com.bradero.client.types.GenericError;

/**
 * Occurs when any remote procedure invocation method fails. The super class
 * contains the error message as returned from JSON server response.
 */
public class RemoteInvocationException extends ClientBaseException {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor, so the exception message stays null, and the code and text come from
     * the error.
     */
    public RemoteInvocationException(GenericError error) {
        super(error);
    }
}
