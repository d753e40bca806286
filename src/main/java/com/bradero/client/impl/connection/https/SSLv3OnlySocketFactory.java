package com.bradero.client.impl.connection.https;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized Socket Factory that uses SSLv3 protocol only.
 *
 * 
 */
public class SSLv3OnlySocketFactory extends SSLSocketFactory
{
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Ctor.
	 *
	 * @param pathToCertificates
	 *            path of the certificate/trust chain
	 * @throws GeneralSecurityException
	 *             if initialization of the SSLContext fails or the
	 *             certificate cannot be created
	 * @throws IOException
	 *             if the certificate cannot be read
	 */
	public SSLv3OnlySocketFactory(final URL[] pathToCertificates) throws GeneralSecurityException, IOException
	{
		super(new BraderoTrustStrategy(pathToCertificates), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	protected void prepareSocket(final SSLSocket socket) throws IOException
	{
		log.debug("Configuring SSLSocket for SSLv3 protocol only");

		socket.setEnabledProtocols(new String[] { "SSLv3" });
		socket.setUseClientMode(true);
	}
}
