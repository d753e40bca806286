/*
 * Creates an HttpClientConnectionContext for the HttpConnectionContextFactory interface, giving
 * each new context the passed global settings; every call returns a fresh instance.
 */
package com.bradero.client.impl.connection;

import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpConnectionContextFactory;

/**
 * Factory implementation for a HttpClient based HttpConnectionContext
 * instance.
 *
 */
public class HttpClientConnectionContextFactory implements HttpConnectionContextFactory
{
    @Override
    public HttpClientConnectionContext createConnectionContext(final GlobalSettings globalSettings)
    {
        return new HttpClientConnectionContext(globalSettings);
    }
}
