package com.bradero.client;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.bradero.client.exceptions.EventConnectionException;
import com.bradero.client.impl.connection.https.AHCHostnameVerifier;
import com.bradero.client.impl.connection.https.X509TrustManagerImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for the web socket connection
 */
public final class AHCConnectionManager {

    private static AHCConnectionManager mgr;

    private static Logger logger = LoggerFactory.getLogger(AHCConnectionManager.class);

    private AsyncHttpClient localAsyncHttpClient;
    private AsyncHttpClient remoteAsyncHttpClient;

    /**
     * Creation of instance only by getInstance.
     */
    private AHCConnectionManager() {
    }

    /**
     * Get the singleton instance of the connection manager (synchronized lazy creation).
     * 
     * @return connection manager instance
     */
    public static synchronized AHCConnectionManager getInstance() {
        if (mgr == null) {
            mgr = new AHCConnectionManager();
        }
        return mgr;
    }

    /**
     * Get the client used for local connections, trusting the bundled certificates.
     * 
     * @return the async HTTP client
     * @throws EventConnectionException
     *             if https is not available
     */
    public synchronized AsyncHttpClient getLocalAsyncHttpClient() throws EventConnectionException, IOException {
        if (localAsyncHttpClient == null) {
            logger.debug("Create AsyncHttpClient for local connections");

            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null,
                        new X509TrustManagerImpl[] { new X509TrustManagerImpl(HttpClientConnectionManager.getInstance().getCertURLs()) },
                        null);
            }
            catch (GeneralSecurityException e) {
                throw new EventConnectionException("Creation of AsyncHttpClient failed", e);
            }

            localAsyncHttpClient = new AsyncHttpClient(
                    new AsyncHttpClientConfig.Builder().setSSLContext(context).build());
        }
        return localAsyncHttpClient;
    }

    /**
     * Get the client used for remote connections.
     * 
     * @return the async HTTP client
     * @throws EventConnectionException
     *             if https is not available
     */
    public synchronized AsyncHttpClient getRemoteAsyncHttpClient() throws EventConnectionException {
        if (remoteAsyncHttpClient == null) {
            logger.debug("Create AsyncHttpClient for remote connections");

            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
            }
            catch (GeneralSecurityException e) {
                throw new EventConnectionException("Creation of AsyncHttpClient failed", e);
            }

            remoteAsyncHttpClient = new AsyncHttpClient(
                    new AsyncHttpClientConfig.Builder().setSSLContext(context).setHostnameVerifier(new AHCHostnameVerifier()).build());
        }
        return remoteAsyncHttpClient;
    }
}
