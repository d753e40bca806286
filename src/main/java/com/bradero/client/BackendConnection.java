package com.bradero.client;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.ServiceGateway;

import java.util.List;

/**
 * Interface for connection to the bradero backend
 * 
 */
public interface BackendConnection extends AuthorizedConnection {

    /**
     * Get all Service Gateways that are associated with this user.
     * 
     * @return list of service Gateways
     */
    List<ServiceGateway> getUserGateways() throws ConnectorException, AuthException, RemoteInvocationException;

}
