package com.bradero.client.exceptions;

/**
 * Thrown when the discovery of local Service Gateways fails, e.g. because of an I/O error or because
 * the requested Service Gateway was not found.
 */
public class DiscoveryException extends ClientBaseException {

    private static final long serialVersionUID = 1L;

    public DiscoveryException() {
        super();
    }

    public DiscoveryException(String message) {
        super(message);
    }

    public DiscoveryException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DiscoveryException(Throwable throwable) {
        super(throwable);
    }
}
