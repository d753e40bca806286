/*
 * Socket factory whose server checks go through AndroidBraderoTrustStrategy, so construction reads
 * the bundled certificates and fails with their IOException or CertificateException. prepareSocket
 * restricts every created socket to the SSLv3 protocol in client mode.
 */
package com.bradero.client.android.http;

import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSSLv3OnlySocketFactory extends SSLSocketFactory {

	private final Logger log = LoggerFactory.getLogger(getClass());

	public AndroidSSLv3OnlySocketFactory() throws GeneralSecurityException, IOException {

		super(new AndroidBraderoTrustStrategy(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	protected void prepareSocket(SSLSocket socket) throws IOException {
		log.debug("Configuring SSLSocket for SSLv3 protocol only");
		socket.setEnabledProtocols(new String[] { "SSLv3" });
		socket.setUseClientMode(true);
	}
}
