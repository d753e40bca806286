/*
 * Reports a failure while parsing a UPnP device definition as a kind of DiscoveryException, so
 * code that catches DiscoveryException receives it too; its constructors only pass their arguments
 * on.
 */
package com.bradero.client.exceptions;

/**
 * When an error occurred during parsing the UPnP device definition.
 */
public class UpnpParseException extends DiscoveryException {

    private static final long serialVersionUID = 1L;

    public UpnpParseException() {
        super();
    }

    public UpnpParseException(String message) {
        super(message);
    }

    public UpnpParseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public UpnpParseException(Throwable throwable) {
        super(throwable);
    }
}
