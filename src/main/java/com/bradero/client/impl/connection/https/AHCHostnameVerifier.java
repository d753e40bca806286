package com.bradero.client.impl.connection.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host name verifier of the AsyncHttpClient used for remote web socket connections. It checks that
 * the host name matches the server certificate (subject alternative names, else the common name),
 * using HttpClient's {@link DefaultHostnameVerifier}.
 */
public class AHCHostnameVerifier implements HostnameVerifier {

    private static Logger logger = LoggerFactory.getLogger(AHCHostnameVerifier.class);

    private final HostnameVerifier delegate = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean verified = delegate.verify(hostname, session);
        if (!verified) {
            logger.warn("Host name {} does not match the server certificate", hostname);
        }
        return verified;
    }
}
