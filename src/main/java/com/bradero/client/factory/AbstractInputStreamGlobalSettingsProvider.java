package com.bradero.client.factory;

import com.bradero.client.GlobalSettings;
import com.bradero.client.GlobalSettingsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class can be used as a base class for all {@link GlobalSettingsProvider}
 * based on input stream data such as from a file or an HTTP response.
 */
public abstract class AbstractInputStreamGlobalSettingsProvider implements
        GlobalSettingsProvider {

    private static Logger logger = LoggerFactory
            .getLogger(SystemPropertiesGlobalSettingsProvider.class);

    /**
     * The inputstream must contain a Java properties format like:
     * <p>
     * <code>
     * endpoint.oauth=a<br/>
     * endpoint.oauth.token=b<br/>
     * endpoint.remote=c<br/>
     * endpoint.backend=d<br/>
     * app.url=e<br/>
     * scope=f<br/>
     * client.id=g<br/>
     * client.secret=h<br/>
     * </code>
     * </p>
     * 
     * @param inputStream
     *            the input stream containing a valid property file.
     * @return the loaded global settings if successful, null on errors
     */
    protected GlobalSettings readGlobalSettings(InputStream inputStream) {
        // The stream is always closed by this method, whether loading succeeds or fails, so
        // callers must not reuse it. A null stream is logged and yields null.
        if (inputStream == null) {
            logger.error("Input stream must not be null.");
        } else {
            try {
                Properties properties = new Properties();
                // Missing keys come back as null and are passed to GlobalSettings unchanged. Only
                // useProxy and the proxy port get defaults.
                properties.load(inputStream);

                String endpointOAuth = properties.getProperty("endpoint.oauth");
                String endpointOAuthToken = properties.getProperty("endpoint.oauth.token");
                String endpointRemote = properties.getProperty("endpoint.remote");
                String endpointBackend = properties.getProperty("endpoint.backend");
                String endpointWebsockets = properties.getProperty("endpoint.websockets");
                String appUrl = properties.getProperty("app.url");
                String scope = properties.getProperty("scope");
                String clientId = properties.getProperty("client.id");
                String clientSecret = properties.getProperty("client.secret");
                // Only the exact lowercase value "true" enables the proxy. A missing key, "TRUE"
                // or "yes" leaves it off.
                boolean useProxy = "true".equals(properties.getProperty("useProxy"));
                String proxyHost = properties.getProperty("proxy.host");
                int proxyPort = 0;
                try {
                    // A missing key means parseInt(null), which also throws NumberFormatException,
                    // so a missing port and a malformed port both leave 0.
                    proxyPort = Integer.parseInt(properties.getProperty("proxy.port"));
                } catch (NumberFormatException e) {
                    // proxy port not set. Not an error.
                }

                return new GlobalSettings(endpointOAuth, endpointOAuthToken,
                        endpointRemote, endpointBackend, endpointWebsockets, appUrl, scope, clientId,
                        clientSecret, useProxy, proxyHost, proxyPort);
            } catch (IOException e) {
                // Read errors are logged, and after the stream is closed the method returns null.
                logger.warn(
                        "Error while loading settings from input stream: " + e.getMessage(),
                        e);
            } finally {
                // Close failures are ignored, so they cannot replace the returned settings or the
                // logged read error.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // quietly close
                }
            }
        }
        return null;
    }
}
